/*
 * Shows one purchased ticket by filling a locally stored HTML template with the ticket's data and
 * loading it into a WebView, with an optional uptime counter above it. onCreate looks the ticket
 * up by the ID in the arguments. onActivityCreated derives hasBarcode and timeValid, then either
 * renders the stored template or requests a template download and waits for onResult. renderTicket
 * turns the description into numbered values, removes empty fields from the parsed template, fills
 * placeholders through fillTemplate and reads CTRL_ markers that set showUptime, the counter
 * layout and the uptime rules. onTaskFinished reads that shared state to update the counter, and
 * schedules the next tick one second ahead until the uptime has elapsed.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DownloadCallback;
import de.norlalin.htd.android.lib.network.RequestLauncher;
import de.norlalin.htd.android.lib.network.data.NetworkRequest;
import de.norlalin.htd.android.lib.system.BrightnessListener;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.task.SntpSyncTask;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.Callback2;
import de.norlalin.htd.android.lib.util.CallbackTask;
import de.norlalin.htd.android.lib.util.ConnectionCheck;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtils;
import de.norlalin.htd.android.lib.util.HtmlUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.PhoneNumberUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TicketCountUpdateTask;
import de.norlalin.htd.android.lib.util.TimerListener;
import de.norlalin.htd.android.lib.util.XmlHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fragment that renders a ticket template and runs the uptime counter; it serves as callback for
 * the background task, the timer task and the network request it starts.
 */
public class TicketDetailFragment
        extends BaseFragment
        implements Callback2, TimerListener,
        DownloadCallback {
    /**
     * True when the ticket has a barcode and is not expired (set in onActivityCreated), or is
     * still inside the template's barcode extension window (set in renderTicket); selects barcode
     * and control code over the invalid-ticket text.
     */
    public boolean hasBarcode = false;
    /**
     * Set by renderTicket when the filled template contains CTRL_UPTIME_SHOW; onTaskFinished only
     * shows a counter when this is true.
     */
    public boolean showUptime = false;
    public Ticket2 ticket = null;
    public TextView countDownText = null;
    /**
     * One-shot timer for the next counter tick; stopTimer cancels it and sets it to null, and
     * setTimeValid treats null as "no counter running".
     */
    public Timer countDownTimer = null;
    public TicketCountUpdateTask countDownTask = null; // NOSONAR
    /**
     * Minutes after purchase during which the counter keeps running; 2 unless parseUptimeSettings
     * reads a value from the template.
     */
    public int uptimeMinutes = 2;
    /**
     * Behaviour once the uptime has elapsed: 1 shows the counter frozen at the uptime, 3 does the
     * same and animates it once, 2 stops refreshing it.
     */
    public int uptimeMode = 1;
    /**
     * Value of the CTRL_BARCODE_VALIDITY_EXTENSION_MINUTES span; -1 when the template has none,
     * and only a positive value changes hasBarcode.
     */
    public int barcodeExtensionMinutes = 0;
    public FrameLayout counterContainer;
    /**
     * Whether the device clock can be relied on; first from checkAutoTime, later changed through
     * setTimeValid.
     */
    public boolean timeValid;

    /**
     * The ID is stored under "ticketID", the key getTicketId reads back in onCreate.
     */
    public static TicketDetailFragment newInstance(final String ticketId) {
        final Bundle args = new Bundle();
        args.putString("ticketID", ticketId);

        final TicketDetailFragment fragment = new TicketDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Starts a CallbackTask with this fragment as its callback; called from onResume and from
     * setTimeValid when the time becomes valid.
     */
    public void loadTicketData() {
        new CallbackTask(this).execute();
    }

    /**
     * <p>
     * Die Methode liefert fuer ungueltige Tickets einen passenden Text
     *
     * @return <code>String</code> passender Text
     */
    public final String getInvalidTicketText() {
        // Two PV IDs get their own invalid-ticket text; every other ticket gets the general one.
        if (this.ticket.getPvId() == 6097 || this.ticket.getPvId() == 6055) {
            return this.getString(R.string.lbl_TicketUngueltig_DB_MDV);
        }
        return this.getString(R.string.lbl_TicketUngueltig);
    }

    /**
     * Returns true only when airplane mode is off and automatic time is on; a missing setting
     * counts as false. When false, an SNTP sync task is started with this fragment, and the logged
     * value is always false at that point.
     */
    public final boolean checkAutoTime() {
        // Check if the clock is correct, otherwise it is not possible to
        // check the validity of the ticket
        boolean autoTime;
        try {
            autoTime = Settings.System.getInt(this.getActivity().
                    getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON) != 1 &&
                    Settings.System.getInt(this.getActivity().
                            getContentResolver(),
                            Settings.Global.AUTO_TIME) == 1;
        } catch (final Settings.SettingNotFoundException e) {
            autoTime = false;
        }

        if (!autoTime) {
            try {
                new SntpSyncTask(this).execute();
                LogHelper.info("TicketDetail", "response: " + autoTime);
            } catch (final Exception e) {
                LogHelper.errorWithThrowable("TicketDetail", "Unexpected error: ", e);
            }
        }
        return autoTime;
    }

    /**
     * Looks for the template named after the ticket's KVP and PV IDs, each padded by leftPadNumber
     * to 5 places; if that file is empty or missing, it falls back to the KVP-wide file ending in
     * _00000.html. Returns empty or null when neither exists, which callers treat as "download
     * needed".
     */
    public final String loadTemplateHtml() {
        final String identifier =
                "template_" + AppPrefs.leftPadNumber(this.ticket.getKvpId(), 5)
                        + "_" + AppPrefs.leftPadNumber(this.ticket.getPvId(), 5)
                        + ".html";
        String html = FileUtils.readFile(getActivity(), identifier);

        if (TextUtils.isEmpty(html)) {
            final String fallbackIdentifier =
                    "template_" + AppPrefs.leftPadNumber(this.ticket.getKvpId(), 5)
                            + "_00000.html";
            html = FileUtils.readFile(getActivity(), fallbackIdentifier);
        }
        return html;
    }

    /**
     * Can be called any number of times; it cancels a pending tick and drops both timer and task
     * so a later onTaskFinished starts fresh.
     */
    public final void stopTimer() {
        LogHelper.info("TicketDetail", "stopTimer");

        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        this.countDownTask = null;
    }

    /**
     * Finds the first occurrence of name and parses the text between the next '>' and the next
     * "</span>" after it. For example, in id="CTRL_UPTIME_MINUTES">5</span> the rest after the
     * name is ">5</span>, so '>' is at 1, "</span>" at 3 and the result is 5. A missing name,
     * missing delimiters or a non-number all give -1.
     */
    public final int parseSpanInt(final String name, final String text) {
        final int start = text.indexOf(name);
        int result;

        if (start != -1) {
            try {
                final String token = text.
                        substring(start + name.length());
                final int s1 = token.indexOf(">");
                final int s2 = token.indexOf("</span>");
                final String str = token.substring(s1 + 1, s2);
                result = Integer.parseInt(str);
            } catch (final Exception e) {
                result = -1;
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Same search as parseSpanInt but returns the raw text between '>' and "</span>"; a missing
     * name or bad delimiters give an empty string.
     */
    public final String parseSpanText(final String name, final String text) {
        final int start = text.indexOf(name);
        String result;

        if (start != -1) {
            try {
                final String token = text.
                        substring(start + name.length());
                final int s1 = token.indexOf(">");
                final int s2 = token.indexOf("</span>");
                result = token.substring(s1 + 1, s2);
            } catch (final Exception e) {
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }

    @Override
    public void onTaskFinished() {
        // Without a trusted clock the age can't be trusted, so no counter runs.
        if (!this.timeValid) {
            stopTimer();
            return;
        }

        final Calendar now = Calendar.getInstance();

        // Determine ticket age in seconds
        long ticketAge = 0;
        boolean ticketExpired = false;
        boolean showCounter = this.showUptime;

        if (showCounter) {
            try {
                Calendar ptCal =
                        DateUtil.parseXmlDateTime(this.ticket.
                                getPurchaseTime());

                ticketAge = (now.getTimeInMillis() -
                        ptCal.getTimeInMillis()) / 1000;

                // The age is in seconds, so with the default 2 minutes the ticket counts as
                // expired after 120 seconds.
                ticketExpired =
                        ticketAge > this.uptimeMinutes * 60;

                if (ticketExpired) {
                    // After the uptime, mode 2 turns the counter off, while modes 1 and 3 keep it
                    // showing its final value.
                    showCounter = this.uptimeMode == 1 || this.uptimeMode == 3;
                }
            } catch (final Exception e) {
                // Purchase time not readable: count up from zero
            }
        }

        // Show the counter, if necessary
        if (showCounter) {
            // Any earlier timer is cancelled before a new one is scheduled, so only one tick is
            // ever pending.
            stopTimer();
            final int ageSeconds = (int) ticketAge;
            // Splits the age into minutes and seconds, e.g. 135 seconds gives 2 minutes and 15
            // seconds; once expired the value is frozen at exactly the uptime, e.g. 2 minutes 0
            // seconds.
            int ticketAgeMin = ageSeconds / 60;
            int ticketAgeSec = ageSeconds - ticketAgeMin * 60;
            if (ticketExpired) {
                ticketAgeMin = this.uptimeMinutes;
                ticketAgeSec = 0;
            }

            // A purchase time in the future, such as with a clock running behind, would give
            // negative parts, so both are clamped to zero.
            if (ticketAgeMin < 0) {
                ticketAgeMin = 0;
            }
            if (ticketAgeSec < 0) {
                ticketAgeSec = 0;
            }
            // External tickets show the total seconds, e.g. 135 rather than minutes and seconds,
            // matching the "0" that renderTicket puts there at first.
            if (this.ticket.isExternal()) {
                int countDown;

                countDown =
                        ticketAgeMin * 60 + ticketAgeSec;

                setCountDownText(countDown + "");
            } else {
                setCountDownText(
                        PhoneNumberUtil.
                                padNumber(ticketAgeMin, 2) +
                                ":" + PhoneNumberUtil.padNumber(ticketAgeSec, 2)
                );

            }
            // Start count down
            if (!ticketExpired) {
                LogHelper.
                        info(this.getScreenName(), "startTimer");

                // The schedule fires once, one second from now; the counter only keeps ticking if
                // this method runs again and schedules the next tick.
                this.countDownTimer = new Timer("TicketCountDown");

                final Calendar start = Calendar.getInstance();
                start.setTimeInMillis(start.getTimeInMillis() + 1000);

                final TicketCountUpdateTask timerTask = new
                        TicketCountUpdateTask();
                this.countDownTask = timerTask;
                this.countDownTask.setListener(this);
                this.countDownTimer.schedule(timerTask, start.getTime());
            } else { // Uptime has elapsed
                // Only mode 3 animates, once, and only while the view and activity still exist.
                if (this.uptimeMode == 3) {
                    if (this.countDownText != null &&
                            this.getActivity() != null) {
                        this.countDownText.
                                startAnimation(AnimationUtils.
                                        loadAnimation(
                                                this.getActivity(),
                                                R.anim.in_animation));
                    }
                }
            }
        } else {
            stopTimer();
        }
    }

    /**
     * The template is loaded as an inline string with no base URL, so it cannot resolve relative
     * resources; images therefore come in as data URIs.
     */
    public final void loadHtml(final String html) {
        // Prepare web view
        final WebView webView = findViewOf(R.id.webView1);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        // Set padding and scroll bar style modes
        webView.setPadding(0, 0, 0, 0);

        webView.setScrollBarStyle(
                View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setLongClickable(false);

        // Add Web view settings
        final WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        // JavaScript is enabled so scripts in the template can run.
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * Fills the placeholders used by external templates: logo and control graphic as PNG data
     * URIs, the ticket ID, and three credential lines with their line-break markers converted. It
     * must run before fillTemplate, whose final removePlaceholders step would erase these tokens.
     * The whole template is written to the info log.
     */
    public final String mapFieldsToIpsi(String html) {
        LogHelper.debug("TicketDetail", "Mapping fields to IPSI ticket started");
        LogHelper.info("TicketDetail", html);

        html = html.replace("##LOGO##", "data:image/png;base64," +
                this.ticket.getLogo());
        html = html.replace("##BERECHTIGUNG_ID##",
                String.valueOf(this.ticket.getId()));

        html = html.replace("##FELD_CRED_01##",
                replaceLineBreaks(this.ticket.getCredentials1()));
        html = html.replace("##FELD_CRED_02##",
                replaceLineBreaks(this.ticket.getCredentials2()));
        html = html.replace("##FELD_CRED_03##",
                replaceLineBreaks(this.ticket.getCredentials3()));
        // Ersetze Platzhalter für Bild
        html = html.replace(
                "##FELD_ANIMATED_LOGO##", "data:image/png;base64," +
                        this.ticket.getLogo());
        html = html.replace(
                "##FELD_CONTROL_GRAPHIC##", "data:image/png;base64," +
                        this.ticket.getControlGraphic());

        return html;
    }

    /**
     * Removes all remaining placeholder fields from the html
     *
     * @param html <code>String</code>
     * @return <code>String</code>
     */
    public final String removePlaceholders(String html) {
        // Deletes every ##NAME## token still present, e.g. an unfilled ##MEDIA##, so raw
        // placeholders never reach the screen; it must be the last step of filling.
        return html.replaceAll("##[A-Za-z0-9_]+##", "");
    }

    /**
     * Turns #NOCR into a non-breaking space and #CR into a <br>; null passes through unchanged.
     */
    public final String replaceLineBreaks(String input) {
        if (input == null) {
            return null;
        }
        return input.replace("#NOCR", "&nbsp;").
                replace("#CR", "<br>");
    }

    /**
     * Hides the user media type, number and agency fields.
     *
     * @param html {@link String}
     * @return String
     */
    public final String hideKmFields(String html) {
        html = html.
                replace("FELD_KM_TYP\"",
                        "FELD_KM_TYP\"  hidden=\"\" ");
        html = html.
                replace("FELD_KM_NR\"",
                        "FELD_KM_NR\"  hidden=\"\" ");
        html = html.
                replace("FELD_KM_AGENTUR\"",
                        "FELD_KM_AGENTUR\"  hidden=\"\" ");
        return html;
    }

    /**
     * A missing or unreadable minutes value falls back to 2, while an explicit 0 is kept. The mode
     * markers are checked in order, so CTRL_UPTIME_AFTER_ANIMATE wins over CTRL_UPTIME_AFTER_HIDE
     * when both are present.
     */
    public final void parseUptimeSettings(final String html) {
        this.uptimeMinutes = parseSpanInt(
                "CTRL_UPTIME_MINUTES", html);
        if (this.uptimeMinutes <= -1) {
            this.uptimeMinutes = 2;
        }
        if (html.contains("CTRL_UPTIME_AFTER_ANIMATE")) {
            this.uptimeMode = 3;
        } else if (html.contains("CTRL_UPTIME_AFTER_HIDE")) {
            this.uptimeMode = 2;
        } else {
            this.uptimeMode = 1;
        }
    }

    /**
     * Renders in a fixed order: barcode check, description values, DOM pruning, placeholder
     * filling, counter layout and uptime rules, then loading. Any exception is printed and the
     * page may stay empty.
     */
    public final void renderTicket(String html) {
        try {
            final HashMap<String, String> values =
                    new HashMap<String, String>();
            // The description holds '#'-separated key=value entries, e.g. "01=Adult#02=Zone A"
            // gives {01: Adult, 02: Zone A}. A description without any '#' is stored whole under
            // key 99.
            final String[] ticketValues =
                    this.ticket.getDescription().
                            split("#");

            // Check if there are barcodes available
            this.barcodeExtensionMinutes =
                    parseSpanInt(
                            "CTRL_BARCODE_VALIDITY_EXTENSION_MINUTES",
                            html);

            // Only a positive extension replaces the hasBarcode value from onActivityCreated; the
            // barcode must also be present.
            if (this.barcodeExtensionMinutes > 0) {
                this.hasBarcode =
                        StringUtils.isValid(this.ticket.getBarcode()) &&
                                this.ticket.
                                        isValidWithin(
                                                this.barcodeExtensionMinutes);
            }

            // Load ticket values from ticket description
            final int tariffMinimumFields = 1;
            if (ticketValues.length == tariffMinimumFields) {
                values.put("99", ticketValues[0]);
            } else {
                for (int i = 0; i < ticketValues.length; i++) {
                    // Empty entries, such as the one before a leading '#', are skipped. An entry
                    // without '=' maps to an empty value, and in "a=b=c" only "b" is kept.
                    if (ticketValues[i].length() != 0) {
                        final String[] fields =
                                ticketValues[i].split("=");

                        values.put(fields[0], fields.length == 1 ? "" : fields[1]);
                        LogHelper.debug(this.
                                        getScreenName(),
                                "put key = " +
                                        fields[0] + ", value = '" +
                                        values.get(fields[0]) + "'");
                    }
                }
            }

            // Remove fields for hidden values
            try {
                // The template must be well-formed XML for pruning; if parsing fails, the error is
                // printed and the unpruned template is filled as it is.
                final DocumentBuilderFactory factory =
                        DocumentBuilderFactory.newInstance();
                final DocumentBuilder builder = factory.newDocumentBuilder();
                final InputSource inputSource =
                        new InputSource(new StringReader(html));

                final Document doc = builder.parse(inputSource);

                final Element element =
                        removeHiddenFields(doc.getDocumentElement(), values, this.hasBarcode);

                html = XmlHelper.nodeToString(element);

                // The serializer writes empty breaks as <br></br>, and HTML reads a stray </br> as
                // a second break, so they are collapsed into one self-closing tag.
                html = html.replaceAll("<br></br>", "<br />");
                LogHelper.
                        debug(this.getScreenName(),
                                html.indexOf("FELD_TICKET_99") + "");
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final ParserConfigurationException e) {
                e.printStackTrace();
            } catch (final SAXException e) {
                e.printStackTrace();
            }

            // Fill template with values
            final Set<String> keySet = values.keySet();
            String fieldPrefix = "##TICKET_";

            // External tickets use the FELD_TICKET_ prefix for description values, and their IPSI
            // fields are mapped first.
            if (this.ticket.isExternal()) {
                html = this.mapFieldsToIpsi(html);
                fieldPrefix = "##FELD_TICKET_";
            }
            // With the default prefix, the value under key 01 replaces ##TICKET_01##.
            html = fillTemplate(html, values, keySet, fieldPrefix);

            // Check, if the template shows the uptime
            this.showUptime =
                    html.contains("CTRL_UPTIME_SHOW");
            // The counter area is only set up when the template asks for the uptime and the ticket
            // has a usable barcode.
            if (this.showUptime && this.hasBarcode) {
                if (html.contains("CTRL_PLACEHOLDER_HEIGHT")) {
                    final int counterHeightDp =
                            parseSpanInt(
                                    "CTRL_PLACEHOLDER_HEIGHT", html);
                    // The height is applied only when positive; -1 from a missing or unreadable
                    // value leaves the layout height unchanged.
                    if (counterHeightDp > 0) {
                        this.counterContainer.
                                getLayoutParams().
                                height =
                                HtmlUtils.
                                        dpToPx(getActivity(), counterHeightDp);
                    }
                }

                if (html.contains("CTRL_PLACEHOLDER_PADDING")) {
                    final int counterPaddingDp =
                            parseSpanInt(
                                    "CTRL_PLACEHOLDER_PADDING", html);
                    // The cast requires counterContainer to sit in a RelativeLayout; the padding
                    // becomes its top margin.
                    RelativeLayout.
                            LayoutParams params = (RelativeLayout.LayoutParams)
                            this.counterContainer.
                                    getLayoutParams();
                    final int padding = HtmlUtils.
                            dpToPx(getActivity(), counterPaddingDp);
                    params.setMargins(0, padding, 0, 0);
                }

                this.countDownText.setVisibility(View.VISIBLE);
                if (this.ticket.isExternal()) {
                    this.countDownText.setText("0");
                } else {
                    this.countDownText.setText("00:00");
                }
                // Red marks a counter that cannot be relied on because the clock was not verified.
                if (!this.timeValid) {
                    this.countDownText.setTextColor(Color.RED);
                }
                // Uptime settings are read only in this branch; otherwise the defaults of 2
                // minutes and mode 1 remain.
                parseUptimeSettings(html);
            }
            loadHtml(html);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the description values first, then the security feature, barcode and control code,
     * price, invalid text, dates, tariff info and control-L data. Finally it removes every
     * leftover placeholder, so anything not matched here ends up empty.
     */
    public final String fillTemplate(
            String html,
            final HashMap<String, String> values,
            final Set<String> keySet,
            final String fieldPrefix) {
        for (final String key : keySet) {
            html = html.
                    replace(fieldPrefix + key + "##",
                            StringUtils.
                                    escapeUmlauts(values.get(key)));
        }

        // A TEMPLATE_STANDART span of "VDV" makes the user media string the KM type instead of a
        // character from the security feature.
        final String ticketTemplateId =
                this.parseSpanText("TEMPLATE_STANDART", html);
        // Put value for security feature and usermedia type
        final String[] secCodes =
                this.ticket.getSecurityFeature().
                        split("\n");

        if (secCodes.length == 4) {
            final String[] words = secCodes[2].split(" ");
            html = html.replace("##KM##", secCodes[1]);

            if (StringUtils.isValid(ticketTemplateId) &&
                    ticketTemplateId.equals("VDV")) {
                html = html.
                        replace("##KM_TYP##",
                                this.ticket.
                                        getUserMedia());
            } else {
                // Outside VDV, the KM string is split into its first character as type, its last
                // character as agency and the middle as number, e.g. "A12345B" gives A, 12345 and
                // B. A one-character string is used whole as the number.
                html = html.
                        replace("##KM_TYP##",
                                secCodes[1].
                                        substring(0, 1));
                html = html.
                        replace("##KM_AGENTUR##",
                                secCodes[1].substring(
                                        secCodes[1].length() - 1));
            }

            if (secCodes[1].length() > 1) { // NOSONAR
                html = html.
                        replace("##KM_NR##",
                                secCodes[1].
                                        substring(1, secCodes[1].length() - 1));
            } else {
                html = html.replace("##KM_NR##", secCodes[1]);
            }

            html = html.
                    replace("##CODEWORT##",
                            StringUtils.escapeUmlauts(words[0]));

            // Put ticket ID
            html = html.
                    replace("##TICKET_ID##",
                            String.valueOf(this.ticket.getTicketId()));
        }

        // Put barcode and control codes only for tickets with a barcode
        if (this.hasBarcode) {
            // Put barcode
            html = html.
                    replace("##BARCODE##", "data:image/png;base64," +
                            this.ticket.getBarcode());
            if (StringUtils.isValid(this.ticket.getSecureImage())) {
                html = html.
                        replace("##SECURE_IMAGE##",
                                "data:image/png;base64," +
                                        this.ticket.getSecureImage());
                html = html.
                        replace("hidden=\"SECURE_IMAGE\"", "");
            }
            html = html.replace("##SIGNATUR##", secCodes.length > 3 ? secCodes[3] : "");
            html = html.
                    replace("##KONTROLL_CODE##", secCodes[0]);
        } else {
            html = html.replace("##SIGNATUR##", "");
            html = html.
                    replace("##KONTROLL_CODE##", "");
        }

        // Put price
        html = html.
                replace("##PREIS##", this.ticket.getPrice());

        // Put invalid text
        html = html.
                replace("##UNGUELTIG##",
                        StringUtils.escapeUmlauts(
                                this.getInvalidTicketText()));

        // Put valid dates
        html = html.
                replace("##GUELTIG_AB##",
                        this.ticket.getValidFrom());
        html = html.
                replace("##GUELTIG_BIS##",
                        this.ticket.getValidUntil());
        // The purchase date is shown only when a purchase time exists; removing hidden="KAUF_DATE"
        // reveals the element that holds it.
        if (StringUtils.
                isValid(this.ticket.getPurchaseTime())) {
            html = html.
                    replace("##KAUF_DATE##",
                            this.ticket.
                                    getFormattedPurchaseTime());
            html = html.
                    replace("hidden=\"KAUF_DATE\"", "");
        }
        // Put tariff info
        if (this.ticket.getTariffInfo() != null) {
            html = html.
                    replace("##TARIF_HINWEIS##",
                            StringUtils.
                                    escapeUmlauts(this.ticket.
                                            getTariffInfo()));
        } else {
            html = html.replace("##TARIF_HINWEIS##", "");
        }

        /*
         * Controllinformationen KM L zB z.B Anschluss noetig
         */
        if (this.ticket.isControlL()) {
            html = removeHiddenHints(html);
            // Hide user media type, number and agency
            html = hideKmFields(html);
            html = html.
                    replace("##NAME##", (StringUtils.
                            isBlank(this.ticket.getUserName()) ? "" :
                            this.ticket.getUserName()));
            html = html.
                    replace("##BIRTHDATE##",
                            (!StringUtils.
                                    isBlank(this.ticket.getUserBirthday()) ?
                                    this.ticket.getUserBirthday() : ""));
            // Controllanzeige Usermedia
            if (StringUtils.
                    isValid(this.ticket.getUserMedia())) {
                // Without a user media value, ##MEDIA## is left for removePlaceholders to delete.
                html = html.
                        replace("##MEDIA##",
                                this.ticket.
                                        getUserMedia());
            }
        } else {
            html = html.replace("hidden=\"KM_HINT\"", "");
        }

        // Remove all remaining placeholder fields
        html = removePlaceholders(html);

        return html;
    }

    /**
     * Reveals the control-L hint paragraph and removes the hidden attribute that hideKmFields adds
     * to the KontrolMediaInfo element; the match depends on the template's exact attribute
     * spacing.
     */
    public final String removeHiddenHints(String html) {
        html = html.replace("hidden=\"KM_HINT_P\"", "");
        html = html.replace(
                "KontrolMediaInfo\"  style=\"text-align: center\"  hidden=\"\""
                , "KontrolMediaInfo\"  style=\"text-align: center\"");
        return html;
    }

    public final String getTicketId(final Bundle bundle) {
        return bundle.getString("ticketID");
    }

    /**
     * For each two-digit index 00 to 99, removes the first span with id FELD_TICKET_NN whose value
     * is missing or empty, e.g. values {01: Adult} keep only FELD_TICKET_01. Keys must match
     * padNumber's form to be kept. Spans without an id throw a NullPointerException, which is
     * caught and skipped. Then, without a barcode, the first DIV_KONTROLLE div and IMG_BARCODE
     * image are removed; with a barcode, the FELD_UNGUELTIG span is removed.
     */
    public final Element removeHiddenFields(Element element,
                                       final HashMap<String, String> values,
                                       final boolean hasBarcode) {
        String field;
        // Remove fields for hidden values
        for (int index = 0; index < 100; index++) {
            final String valueID =
                    PhoneNumberUtil.
                            padNumber(index, 2);
            field = "FELD_TICKET_" + valueID;
            // The span list is fetched again for each index because an earlier pass may have
            // removed a node.
            NodeList nodes = element.getElementsByTagName("span");

            for (int i = 0; i < nodes.getLength(); i++) {
                // Get the span element.
                final Node node =
                        nodes.item(i);

                /*
                 * Check if the field contains any data, hide it if
                 * not
                 */
                try {
                    final String id =
                            node.getAttributes().
                                    getNamedItem("id").
                                    getNodeValue();

                    if (id.compareTo(field) == 0 &&
                            (!values.containsKey(valueID) ||
                                    values.get(valueID).
                                            equals(""))) {
                        // Remove the node.
                        node.getParentNode().
                                removeChild(node);
                        // Stops after the first removal, because removing a node shifts the rest
                        // of the list.
                        break;
                    }

                } catch (final NullPointerException e) {
                    continue;
                }
            }
        }

        // Remove control info for disabled barcode and remove headline
        if (!hasBarcode) {
            // Find tag with DIV_KONTROLLE as value.
            final NodeList tags =
                    element.getElementsByTagName("div");

            for (int i = 0; i < tags.getLength(); i++) {
                // Get the div element.
                final Node node = tags.item(i);
                try {
                    final String id =
                            node.
                                    getAttributes().
                                    getNamedItem("id").
                                    getNodeValue();
                    if (id.
                            compareTo("DIV_KONTROLLE") == 0) {

                        // Remove the node
                        node.getParentNode().
                                removeChild(node);
                        break;
                    }

                } catch (final NullPointerException e) {
                    // Continue
                }
            }

            // Find tag with IMG_BARCODE as value.
            final NodeList images = element.getElementsByTagName("img");
            for (int i = 0; i < images.getLength(); i++) {
                // Get the img element.
                final Node node = images.item(i);

                try {
                    final String id = node.getAttributes().
                            getNamedItem("id").getNodeValue();

                    if (id.compareTo(
                            "IMG_BARCODE") == 0) {
                        // Remove the node
                        node.getParentNode().
                                removeChild(node);
                        break;
                    }

                } catch (final NullPointerException e) {
                    // continue
                }

            }
        } else { // has barcode
            // Find the "Ungueltig" tag so that its node gets deleted
            final NodeList nodes = element.getElementsByTagName("span");
            for (int i = 0; i < nodes.getLength(); i++) {
                // Get the span element.
                final Node node = nodes.item(i);

                try {

                    final String id = node.getAttributes().
                            getNamedItem("id").
                            getNodeValue();
                    if (id.
                            compareTo("FELD_UNGUELTIG") == 0) {

                        // Remove the node
                        node.getParentNode().
                                removeChild(node);
                        break;
                    }
                } catch (final NullPointerException e) {
                    // Continue
                }

            }
        }
        return element;
    }

    @Override
    public String getScreenName() {
        return "TicketDetail";
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The touch listener is attached before the ticket check, so taps on the page are handled
        // whether or not a ticket was found.
        super.onActivityCreated(savedInstanceState);

        ((WebView) findViewOf(R.id.webView1)).
                setOnTouchListener(
                        new TicketTouchListener());

        if (this.ticket != null) {
            this.countDownText = findViewOf(R.id.tv_count_down);
            this.counterContainer = findViewOf(R.id.counter_container);

            // Barcode status here depends only on the barcode being present and the ticket not
            // being expired; renderTicket may later replace it.
            this.hasBarcode =
                    StringUtils.isValid(this.ticket.getBarcode())
                            && this.ticket.isNotExpired();
            this.timeValid = this.checkAutoTime();

            final Activity activity = this.getActivity();
            if (activity != null) {
                // The activity must implement HeaderCallback, otherwise this cast throws a
                // ClassCastException.
                final HeaderCallback headerCallback = (HeaderCallback) activity;
                headerCallback.onBackClicked();

                final String html = loadTemplateHtml();

                // Without a stored template, the page and counter are hidden and a template
                // download is requested for this screen's size and the ticket's KVP; onResult
                // makes both views visible again before rendering.
                if (TextUtils.isEmpty(html)) {
                    this.findViewOf(R.id.webView1).setVisibility(View.GONE);
                    this.findViewOf(R.id.tv_count_down).setVisibility(View.GONE);

                    final Display display =
                            activity.getWindowManager().
                                    getDefaultDisplay();
                    final String payload =
                            "<downloadTemplate width=\"" +
                                    display.getWidth() + "\" height=\"" +
                                    display.getHeight() + "\" color=\"32\" " +
                                    "kvpId=\"" +
                                    this.ticket.getKvpId() + "\"/>";
                    final NetworkRequest request =
                            new NetworkRequest.NetworkRequestBuilder().
                                    setSession(this).setProcessName(
                                            "generic.DownloadProzess").
                                    setPayload(payload).build();
                    RequestLauncher.launch(request);
                } else {
                    this.renderTicket(html);
                }
            }

        } else { // ticket == null

            // A missing ticket resets the system callback and moves the menu back to the
            // purchased-tickets entry.
            final SystemListener systemCallbackA =
                    this.getSystemCallbackA();

            if (systemCallbackA != null) {
                systemCallbackA.reset();
            }

            final Navigator navigationListener = this.getNavigationListener();
            if (navigationListener != null) {
                navigationListener.selectMenuItem(
                        R.id.btn_GekaufteTickets);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getArguments();
        // A ticket given through setTicket before creation is kept; the database lookup may return
        // null, which onActivityCreated handles.
        if (bundle != null && this.ticket == null) {
            this.ticket =
                    HandyTicketDatabase.
                            getInstance(this.getActivity()).
                            getTicketByTicketId(this.getTicketId(bundle));
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_ticket_w_template,
                container, false);
    }

    @Override
    public void onPause() {
        // Pausing stops the counter and turns the brightness setting off, undoing what onStart
        // turned on.
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            final HeaderCallback headerCallback = (HeaderCallback) activity;
            headerCallback.onRetry();
            // Stop time counter
            stopTimer();

            final BrightnessListener systemCallbackB = this.getSystemCallbackB();
            // Reset brightness mode to default
            if (systemCallbackB != null) {
                systemCallbackB.setBrightnessEnabled(false);
            }
        }
        super.onPause();
    }

    @Override
    public void onResult(final String response) {
        LogHelper.info("TicketDetail",
                "onDataAvailable(" + response + ")");

        final String message =
                ProcessDataHandler.
                        getErrorMessage();

        // An error dialog appears only when there is an error message and the device is online;
        // offline, it falls through and tries the stored template again.
        if (message.length() != 0 &&
                ConnectionCheck.
                        isConnected(this.getContext())) {

            ErrorDialogs.showError(
                    new ErrorDialogModel.ErrorDialogBuilder().
                            setContext(this.getActivity()).
                            setSubMessage(response).
                            setTitle(message).
                            setMessage(this.getString(R.string.msg_Timeout)).build());

        } else {

            final String templateHtml =
                    this.loadTemplateHtml();

            // A template that is still missing after the download gives the no-template dialog
            // instead of a page.
            if (TextUtils.isEmpty(templateHtml)) {
                ErrorDialogs.
                        showNoTemplate(this.getActivity());
            } else {
                this.findViewOf(R.id.webView1).setVisibility(View.VISIBLE);
                this.findViewOf(R.id.tv_count_down).setVisibility(View.VISIBLE);
                this.renderTicket(templateHtml);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticket is reloaded on resume only when both barcode and clock can be trusted.
        if (this.hasBarcode && this.timeValid) {
            // Read ticket
            this.loadTicketData();
        }
    }

    @Override
    public void onStart() {
        // The counter is stopped here and only restarted through onTaskFinished; brightness is
        // turned on for reading the barcode.
        super.onStart();
        final FragmentActivity activity = this.getActivity();
        if (activity != null) {
            final HeaderCallback headerCallback =
                    (HeaderCallback) activity;
            headerCallback.onBackClicked();

            // Stop time counter
            stopTimer();
            final BrightnessListener systemCallbackB = this.getSystemCallbackB();
            // Set brightness mode to maximum for barcode view
            if (systemCallbackB != null) {
                systemCallbackB.setBrightnessEnabled(true);
            }
        }
    }

    /**
     * Requires countDownText, which is only set in onActivityCreated when a ticket exists.
     */
    public void setCountDownText(final String text) {
        this.countDownText.setText(text);
    }

    @Override
    public void setTimeValid(final boolean timeValid) {
        this.timeValid = timeValid;
        if (!timeValid) {
            this.countDownText.setTextColor(Color.RED);
        } else if (this.countDownTimer == null) {
            this.countDownText.setTextColor(Color.BLACK);
            this.loadTicketData();
        }
    }

    /**
     * Setting the ticket before onCreate skips the database lookup.
     */
    public void setTicket(final Ticket2 ticket) {
        this.ticket = ticket;
    }

    public static Ticket2 getTicket(final TicketDetailFragment ticketDetailFragment) {
        return ticketDetailFragment.ticket;
    }


    /**
     * Tells a tap from a drag on the ticket page and opens the control notice on a tap. touchState
     * is 0 when idle, 1 after a press, 2 while moving after a press, and 3 for any other sequence.
     */
    public class TicketTouchListener
            implements View.OnTouchListener {
        public int touchState = 0;
        public boolean moved = false;
        public int touchStart = 0;

        @Override
        public boolean onTouch(final View v,
                               final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.moved = false; // NOSONAR
                    // Position is tracked as x plus y, e.g. a press at (100,200) gives 300 and a
                    // move to (140,220) gives 360, a difference of 60 that counts as moved. Moves
                    // that raise one coordinate while lowering the other cancel out and don't
                    // count.
                    this.touchStart = ((int) event.getX()) +
                            ((int) event.getY()); // NOSONAR
                    if (this.touchState == 0) { // NOSONAR
                        this.touchState = 1;
                    } else {
                        this.touchState = 3;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int pixelOnScreen = ((int) event.getX()) +
                            ((int) event.getY());
                    if (Math.abs(this.touchStart - pixelOnScreen) > 50) { // NOSONAR
                        this.moved = true;
                    }

                    if (this.touchState == 1 || this.touchState == 2) { // NOSONAR
                        this.touchState = 2;
                    } else {
                        this.touchState = 3;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a moved drag suppresses the notice; every other release, including from
                    // state 1 or 3, shows it.
                    if (this.touchState == 2 && this.moved) { // NOSONAR
                        this.touchState = 0;
                    } else {
                        this.touchState = 0;
                        InfoDialogs.ControlDialogs
                                .showControlNotice(getContext(), ticket);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.touchState = 0;
                    break;
                default:
                    this.touchState = 3;
            }

            // Returning false lets the WebView still handle the event, so scrolling keeps working.
            return false;
        }
    }
}
