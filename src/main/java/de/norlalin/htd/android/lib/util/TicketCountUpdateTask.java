/*
 * Timer task that logs and makes the assigned fragment reload its ticket data on each run.
 */
package de.norlalin.htd.android.lib.util;

import java.util.TimerTask;

import de.norlalin.htd.android.lib.TicketDetailFragment;

public class TicketCountUpdateTask extends TimerTask {

    public TicketDetailFragment listener = null;

    public void setListener(final TicketDetailFragment listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        LogHelper.info("TicketCountUpdateTimerTask", "run()");
        // setListener must be called before scheduling; with a null listener, run throws.
        listener.loadTicketData();
    }

}
