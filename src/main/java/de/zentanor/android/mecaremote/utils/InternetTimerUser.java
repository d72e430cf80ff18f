package de.zentanor.android.mecaremote.utils;

/**
 * Holds the login credentials and TV details for a timer API account; the constructor takes the
 * password before the name.
 */
public class InternetTimerUser {
    public InternetTimerUser (String password, String name, String tvName, String email) {
        this.name = name;
        this.password = password;
        this.tvName = tvName;
        this.email = email;
    }

    String name;
    String password;
    String tvName;
    String email;
}
