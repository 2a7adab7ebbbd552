package de.norlalin.htd.android.lib.system;

import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import de.norlalin.htd.android.lib.AccountJobsBase;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.LogHelper;

public class LogFilesFragmentTest extends AccountJobsBase {

	@Test
	public void startFunction101ShowsTheLogSwitchAndTheWrittenLog() throws Exception {
		ExternalConnector connector = new ExternalConnector();
		connector.setInitialKvp(54);
		connector.setStartFunction(ExternalConnector.FUNKTION_LOGS);
		launch(launcherIntent().putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector));
		assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof LogFilesFragment);
		((Switch) controller.get().findViewById(R.id.logging_switch)).setChecked(true);
		assertTrue(AppPrefs.isLogToFile());
		LogHelper.info("LogFilesTest", "a line for the log file");
		controller.recreate();
		settle();
		RecyclerView list = controller.get().findViewById(R.id.files_list);
		assertTrue(list.getAdapter().getItemCount() > 0);
	}
}
