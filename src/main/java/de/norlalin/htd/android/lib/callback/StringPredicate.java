/*
 * Single-method test that answers true or false for a String.
 */
package de.norlalin.htd.android.lib.callback;

public interface StringPredicate {

	boolean test(String string);
}
