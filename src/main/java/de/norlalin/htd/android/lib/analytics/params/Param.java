/*
 * Holds one immutable key-value pair of any value type. Equality and hashing use only the key, so
 * a set sees two entries with the same key as the same element.
 */
package de.norlalin.htd.android.lib.analytics.params;

public class Param<Value> {
    private final String key;
    private final Value value;

    public Param(String key, Value value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact Param class, so an instance of a subclass is never equal to a Param.
        if (o == null || Param.class != o.getClass()) return false;

        Param param = (Param) o;

        // The value is ignored: ("origin", "A") equals ("origin", "B"). Two null keys count as
        // equal.
        return getKey() != null ? getKey().equals(param.getKey()) : param.getKey() == null;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the key, with 0 for a null key.
        return getKey() != null ? getKey().hashCode() : 0;
    }
}
