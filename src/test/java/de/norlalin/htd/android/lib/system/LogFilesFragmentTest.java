package de.norlalin.htd.android.lib.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import de.norlalin.htd.android.lib.AccountJobsBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.logging.FileLogger;

public class LogFilesFragmentTest extends AccountJobsBase {

	/** An external app opens the log screen (start function 101) of the set-up app. */
	private void openLogs() throws Exception {
		controller.pause().stop().destroy();
		ExternalConnector connector = new ExternalConnector();
		connector.setInitialKvp(54);
		connector.setStartFunction(ExternalConnector.FUNKTION_LOGS);
		launch(launcherIntent().putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof LogFilesFragment);
	}

	@Test
	public void startFunction101SwitchesFileLoggingOnAndListsTheLog() throws Exception {
		startInRegion();
		openLogs();
		((Switch) controller.get().findViewById(R.id.logging_switch)).setChecked(true);
		assertTrue(AppPrefs.isLogToFile());
		LogHelper.info("LogFilesTest", "a line for the log file");
		// away to the help and back: the screen lists the files anew
		navigator().navigateToId(R.id.btn_Hilfe, null);
		settle();
		controller.get().onBackPressed();
		settle();
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof LogFilesFragment);
		assertTrue(((Switch) controller.get().findViewById(R.id.logging_switch)).isChecked());
		RecyclerView list = controller.get().findViewById(R.id.files_list);
		assertEquals(FileLogger.INSTANCE.getLogFiles().size(), list.getAdapter().getItemCount());
		assertTrue(list.getAdapter().getItemCount() > 0);
	}
}
