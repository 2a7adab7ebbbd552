package de.norlalin.htd.android.lib.ui.listener

/**
 * This trait is responsible for returning the selected path to the calling Activity.
 */
interface PathListener {
    /**
     * onPathChanged notification that the path has been changed by the user.
     *
     * @param path new path
     */
    fun onPathChanged(path: String)

    /**
     * onPathSelected returns selected path to calling activity after user stop selecting paths.
     *
     * @param path new path
     *
     * @return a [Boolean] if the external file dialogue should be closed.
     */
    fun onPathSelected(path: String): Boolean
}
