package de.norlalin.htd.android.lib.api.oauth

interface ResultCallback<T> {
    /**
     * The result can be null.
     */
    fun onResult(result: T?)
}
