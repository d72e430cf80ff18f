/*
 * Common contract for the table wrappers, which store items of type T and list and fetch them by
 * integer id.
 */
package de.zentanor.android.mecaremote.models.database;

import java.util.List;

public interface EpgTable<T> {

    List<Integer> getAll();

    int getCount();

    void truncate();

    boolean contains(T item);

    T get(int id);

    void remove(T item);

    int insert(T item);

    boolean insert(List<T> items);
}
