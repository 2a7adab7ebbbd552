/*
 * Keeps insertion order, but re-adding an element moves it to the end, so iteration runs from
 * least to most recently added and add returns true for a duplicate.
 */
package de.norlalin.htd.android.lib.structure;

import java.util.LinkedHashSet;

public final class RecentOrderSet<E> extends LinkedHashSet<E> {

    @Override
    public boolean add(E object) {
        if (contains(object)) {
            remove(object);
            return super.add(object);
        }
        return super.add(object);
    }

}
