/*
 * Opens the log screen through the external connector, switches file logging on and writes one
 * line. It then goes to the help screen and back. On return, the switch must still show logging on
 * and the file list must hold exactly as many rows as FileLogger reports files.
 */
package de.norlalin.htd.android.lib.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import de.norlalin.htd.android.lib.CoreJobTestBase;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.logging.FileLogger;

/** The log screen an external app opens (start function 101; the manifest sets saveLogs). */
public class LogFilesFragmentTest extends CoreJobTestBase {

	@Test
	public void startFunction101SwitchesFileLoggingOnAndListsTheLog() throws Exception {
		startInTalbach();
		// The connector intent is handled by a new activity once the first one is destroyed.
		controller.pause().stop().destroy();
		launch(connectorIntent(connector(ExternalConnector.FUNKTION_LOGS)));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof LogFilesFragment);
		((Switch) controller.get().findViewById(R.id.logging_switch)).setChecked(true);
		// Checking the switch stores the file-logging preference at once.
		assertTrue(AppPrefs.isLogToFile());
		// Writing a line with file logging on gives the list at least one file to show.
		LogHelper.info("LogFilesTest", "a line for the log file");
		// away to the help and back: the screen lists the files anew
		((HTDActivity) controller.get()).navigateToId(R.id.btn_Hilfe, null);
		settle();
		back();
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof LogFilesFragment);
		assertTrue(((Switch) controller.get().findViewById(R.id.logging_switch)).isChecked());
		RecyclerView list = controller.get().findViewById(R.id.files_list);
		assertTrue(list.getAdapter().getItemCount() > 0);
		// Equal counts show the list was rebuilt from the current files on return.
		assertEquals(FileLogger.INSTANCE.getLogFiles().size(), list.getAdapter().getItemCount());
	}
}
