/*
 * Shows a login dialog for an email and password. On confirmation it stores the pair in
 * preferences and starts a login through InternetTimerAPIHelper. Both the send action of the
 * password field and the OK button call sendLoginData with the current field texts.
 */
package de.zentanor.android.mecaremote.fragments.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.preferences.Preferences;
import de.zentanor.android.mecaremote.utils.InternetTimerAPIHelper;
import de.zentanor.android.mecaremote.utils.InternetTimerUser;

public class RemoteTimerLoginDialogFragment extends DialogFragment {

    /**
     * Saves the credentials before contacting the helper, so they are stored whatever the login
     * outcome. The InternetTimerUser receives the password first, the mail second and two fixed
     * strings. The helper is built with the context and a fixed string before loginUser is called.
     */
    private void sendLoginData(String mailText, String passwordText) {
        Context c = getContext();
        Preferences.setLoginUserAccount(c, mailText, passwordText);

        InternetTimerUser user = new InternetTimerUser(
                passwordText,
                mailText,
                "someTv",
                "someMail");
        InternetTimerAPIHelper helper = new InternetTimerAPIHelper(getContext(), "udn");
        helper.loginUser(user);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getContext();
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View v = inflater.inflate(R.layout.dialog_acc_login, null);

        final EditText mail = v.findViewById(R.id.acc_mail_login);
        final EditText password = v.findViewById(R.id.acc_password_login);

        // The send key on the password field submits and dismisses. Any other action returns false
        // and is left to the default handling.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    String mailText = mail.getText().toString();
                    String passwordText = password.getText().toString();
                    sendLoginData(mailText, passwordText);
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        b.setTitle(R.string.action_title_sendText)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The texts are passed unchecked, so empty fields are still saved and
                        // sent.
                        String mailText = mail.getText().toString();
                        String passwordText = password.getText().toString();
                        sendLoginData(mailText, passwordText);
                    }
                }).setNegativeButton(android.R.string.cancel, null);

        Dialog d = b.create();
        // Shows the soft keyboard as soon as the dialog opens, so the mail can be typed at once.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return d;
    }
}
