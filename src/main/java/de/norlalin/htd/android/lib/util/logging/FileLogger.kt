/*
 * Appends timestamped text lines to a log file in a Logs folder under the app cache, but only
 * while both a manifest setting and a stored preference allow it. The initializer reads both flags
 * once, builds the folder and file paths and creates the folder, so every write in a process goes
 * to the same file. writeLine reopens that file in append mode on each call, and logFiles lists
 * the folder.
 */
package de.norlalin.htd.android.lib.util.logging

import de.norlalin.htd.android.lib.config.ManifestConfig
import de.norlalin.htd.android.lib.util.AppContext
import de.norlalin.htd.android.lib.util.AppPrefs
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.Date

object FileLogger {
    var logFolderPath: String
    var logFilePath: String
    @JvmField
    var debugEnabled = false
    var configEnabled = false

    init {
        val context = AppContext.getApplication()
        configEnabled = ManifestConfig.getInstance(context).isSaveLogs
        debugEnabled = AppPrefs.isLogToFile()
        logFolderPath = context.cacheDir.absolutePath + File.separator + "Logs"
        // The file name is the default Date string taken when the object is first used, so each
        // process start begins a new file.
        logFilePath = logFolderPath + File.separator + Date() + ".log"

        val logFolder = File(logFolderPath)

        // Create folder if not exist
        if (!logFolder.exists()) {
            logFolder.mkdirs()
        }
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    /**
     * Both flags must be true, so setDebugEnabled cannot turn logging on when the manifest
     * disables saving logs.
     */
    val isLoggingEnabled: Boolean
        get() = debugEnabled && configEnabled

    fun writeLine(data: String) {
        if (this.isLoggingEnabled) {
            try {
                val file = File(logFilePath)
                val fileOutputStream = FileOutputStream(file, true)
                // use closes the writer and, with it, the append-mode stream after every line.
                OutputStreamWriter(fileOutputStream).use { outputStreamWriter ->
                    outputStreamWriter.write(Date().toString() + " " + data + " \n")
                    outputStreamWriter.flush()
                }
            } catch (e: FileNotFoundException) {
                // I/O failures are only printed, so a failed write never reaches the caller.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    val logFiles: ArrayList<File>
        get() {
            // Every file in the folder is returned, including files from earlier process starts.
            val files = File(logFolderPath).listFiles()
            return ArrayList(listOf(*files))
        }
}
