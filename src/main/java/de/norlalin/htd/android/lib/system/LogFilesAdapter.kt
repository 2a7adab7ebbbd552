/*
 * Shows a list of log files in a RecyclerView, one row per File, with a delete and a share button
 * on each row. The adapter reads and changes the same list it is given, so a deletion here also
 * changes that list for its owner. onBindViewHolder hands each row's buttons a click closure that
 * captures the bound File and calls deleteFile or shareFile.
 */
package de.norlalin.htd.android.lib.system

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.util.FileUtils
import java.io.File

/**
 *  The adapter which responsible for list of logs.
 *
 * @property context provided context
 */
class LogFilesAdapter(private val files: ArrayList<File>, private val context: Context) :
    RecyclerView.Adapter<LogFilesAdapter.LogFileViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogFileViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val root = layoutInflater.inflate(R.layout.fragment_log_item, parent, false)
        return LogFileViewHolder(root)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    /**
     * The listeners are set again on every bind, so a recycled row always acts on the file it
     * currently shows.
     */
    override fun onBindViewHolder(holder: LogFileViewHolder, position: Int) {
        val file = files[position]

        holder.nameView.text = file.name
        holder.deleteButton.setOnClickListener { deleteFile(file, this, it) }
        holder.shareButton.setOnClickListener { shareFile(file, this, it) }
    }

    /**
     * Deletes the file from disk and removes it from the shared list, then rebinds every row so
     * that positions match the shorter list.
     */
    private fun deleteFile(item: File, adapter: LogFilesAdapter, view: View) {
        item.delete()
        adapter.files.remove(item)
        adapter.notifyDataSetChanged()
    }

    /**
     * Passes the absolute path and the adapter's context to FileUtils.shareFile.
     */
    private fun shareFile(item: File, adapter: LogFilesAdapter, view: View) {
        FileUtils.shareFile(item.absolutePath, adapter.context)
    }

    inner class LogFileViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(R.id.item_name)
        val deleteButton: ImageView = root.findViewById(R.id.item_btn_delete)
        val shareButton: ImageView = root.findViewById(R.id.item_btn_share)
    }
}
