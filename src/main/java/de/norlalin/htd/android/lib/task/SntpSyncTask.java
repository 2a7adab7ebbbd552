/*
 * Checks the device clock against the NTP server 0.de.pool.ntp.org in the background and tells a
 * TimerListener whether the time counts as valid. doInBackground sets success, and onPostExecute
 * passes that flag to the listener.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.SntpClient;
import de.norlalin.htd.android.lib.util.TimerListener;

import java.util.Calendar;

public class SntpSyncTask extends AsyncTask<Void, Void, Void> {

    public TimerListener listener;
    public boolean success = false;

    public SntpSyncTask(TimerListener listener) {
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... params) {
        LogHelper.info("SntpClientTask", "start backgroundTask: synchronize with sntp client");

        SntpClient sntpClient = new SntpClient();

        // When the server cannot be reached, the else branch still sets success to true.
        if (sntpClient.requestTime("0.de.pool.ntp.org", 5000)) {
            //get current date time with Calendar()

            Calendar devCal = Calendar.getInstance();
            // Both calendars start at the device time, taken after the request returned; only
            // ntpCal is then moved to the server time.
            Calendar ntpCal = Calendar.getInstance();
            try {
                ntpCal.setTimeInMillis(sntpClient.getNtpTime());
                LogHelper.info("SntpClientTask", "ntp " + ntpCal.getTimeInMillis());
                LogHelper.info("SntpClientTask", "dev " + devCal.getTimeInMillis());
                LogHelper.info("SntpClientTask", "diff " + Math.abs(ntpCal.getTimeInMillis() - devCal.getTimeInMillis()));
                // Valid only within 30 seconds either way: a 12000 ms difference sets success,
                // while 45000 ms leaves it false.
                if (Math.abs(ntpCal.getTimeInMillis() - devCal.getTimeInMillis()) < 30000) {
                    success = true;
                }

            } catch (Exception e) {
                LogHelper.errorWithThrowable("SntpClientTask", "Unexpected error: ", e);
                success = false;

            }

        } else {
            LogHelper.info("SntpClientTask", "TimeServer nicht erreichbar... Counter läuft trotzdem los!!!");
            success = true;
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // The listener must be non-null, since it is called without a check.
        listener.setTimeValid(success);
    }
}
