/*
 * Abstract base that requires every subclass to supply a title string.
 */
package de.norlalin.htd.android.lib.util;

public abstract class KeyedValue {
    public abstract String getTitle();
}
