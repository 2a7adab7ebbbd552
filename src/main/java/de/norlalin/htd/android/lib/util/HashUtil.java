/*
 * Combines any number of values into one hash through Objects.hash.
 */
package de.norlalin.htd.android.lib.util;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class HashUtil {
    public static int hashAll(@Nullable Object...objects) {
        // Order matters, and a null array yields 0.
        return Objects.hash(objects);
    }
}
