/*
 * Returns a new int array holding the source elements, in order, minus any element equal to one of
 * the given values.
 */
package de.norlalin.htd.android.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IntArrayUtils {

    public static int[] excludeValues(final int[] sourceArray, Integer... valuesToRemove) {
        final List<Integer> asList = Arrays.asList(valuesToRemove);
        final List<Integer> result = new ArrayList<Integer>();
        for (final int i : sourceArray) {
            // i is boxed to an Integer, so contains compares by value.
            if (!asList.contains(i)) {
                result.add(i);
            }
        }
        return ListUtils.toIntArray(result);
    }
}
