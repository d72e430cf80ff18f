package de.zentanor.android.mecaremote.models.database;

import java.util.List;

/**
 * Whatever T is, getAll returns integer ids, and get(int) maps such an id back to a T.
 */
public interface EpgTable<T> {

    List<Integer> getAll();

    int getCount();

    void truncate();

    boolean contains(T channel);

    T get(int id);

    void remove(T channel);

    int insert(T channel);

    boolean insert(List<T> channels);
}
