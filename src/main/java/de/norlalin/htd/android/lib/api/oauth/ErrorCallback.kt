/*
 * Adds an optional onError to ResultCallback; its default does nothing, so implementers override
 * it only when they handle failures.
 */
package de.norlalin.htd.android.lib.api.oauth

interface ErrorCallback<T> : ResultCallback<T> {
    fun onError(error: ErrorResponse?) {
        // Do nothing
    }
}
