/*
 * Timer job that moves the shared query time forward by 30 seconds and asks the attached result
 * screen to re-run its station query without a spinner.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.Calendar;
import java.util.TimerTask;

/**
 * Advances the query time by 30 seconds and refreshes the result screen without progress display.
 */

public class HsmRefreshTask extends TimerTask {

    public HsmResultScreen screen = null;

    public void setScreen(HsmResultScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        LogHelper.info("HSMUpdateTimerTask", "run()");
        Calendar aktuell = AuskunftManager.getCalendar();
        aktuell.setTimeInMillis(aktuell.getTimeInMillis() + (30 * 1000));
        AuskunftManager.setCalendar(aktuell);
        // setScreen must be called before the timer fires. Passing false as the last argument
        // stops the screen from showing progress messages.
        screen.queryTimetableWithProgress(AuskunftManager.getStartPointCopy(), AuskunftManager.isArrival(), AuskunftManager.getCalendar(), false);
    }
}
