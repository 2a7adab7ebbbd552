/*
 * This screen lets the user turn logging to files on or off and browse the log files that exist.
 * On creation it shows an info dialog when the manifest config does not enable saving logs. Once
 * the view exists, the switch takes its initial state from AppPrefs. Each later change of the
 * switch is written to both AppPrefs and FileLogger. The list is backed by FileLogger.logFiles
 * through LogFilesAdapter.
 */
package de.norlalin.htd.android.lib.system

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.BaseFragment
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.ManifestConfig
import de.norlalin.htd.android.lib.dialog.InfoDialogs
import de.norlalin.htd.android.lib.util.AppPrefs
import de.norlalin.htd.android.lib.util.logging.FileLogger

/**
 * Log files representation screen.
 */
class LogFilesFragment : BaseFragment() {

    override fun getScreenName() = "LogFilesFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs in every onCreate, so the dialog appears again each time the fragment is
        // created while the flag is missing.
        if (!ManifestConfig.getInstance(context).isSaveLogs)
            InfoDialogs.showInfoWithAction(
                context,
                "Please add meta flag 'saveLogs' in Manifest file to start writing logs",
                null
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_log_files_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The checked state is set before the listener is attached, so loading it from preferences
        // does not call onLoggingSwitchChanged.
        requireView()
            .findViewById<Switch>(R.id.logging_switch)
            .isChecked = AppPrefs.isLogToFile()
        requireView()
            .findViewById<Switch>(R.id.logging_switch)
            .setOnCheckedChangeListener { button, value ->
                onLoggingSwitchChanged(button, value)
            }
        requireView()
            .findViewById<RecyclerView>(R.id.files_list).apply {
                layoutManager = LinearLayoutManager(this@LogFilesFragment.context)
                addItemDecoration(
                    DividerItemDecoration(
                        this@LogFilesFragment.context,
                        DividerItemDecoration.VERTICAL
                    )
                )
                // The adapter receives FileLogger.logFiles itself, so a deletion in the list also
                // shrinks that list. If the fragment has no context, no adapter is set and the
                // list shows nothing.
                adapter = this@LogFilesFragment.context?.let { LogFilesAdapter(FileLogger.logFiles, it) }
            }
    }

    /**
     * Applies the new state of logging.
     *
     * @param button switch
     * @param isChecked meaning of state: [Boolean]
     */
    private fun onLoggingSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        // The choice is saved for later sessions and is also applied to the running logger at
        // once.
        AppPrefs.setLogToFile(isChecked)
        FileLogger.debugEnabled = isChecked
    }
}
