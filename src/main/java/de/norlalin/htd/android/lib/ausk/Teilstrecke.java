package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Teilstrecke is a part of a Verbindung
 */
@Root(name = "teilstrecke", strict = false)
public class Teilstrecke extends XmlObject {
    /**
     * These are not mapped from XML. The getters fill them lazily from the points' actual
     * timestamps.
     */
    public Calendar startTimeReal;
    public Calendar startTimePlan;
    public Calendar zielTimeReal;
    public Calendar zielTimePlan;
    /**
     * At most one vehicle kind is expected; getVehicle prefers unbekannt, then fussweg, then
     * fahrzeug.
     */
    @Element(name = "fahrzeug", required = false)
    public Fahrzeug fahrzeug = null;
    @Element(name = "fussweg", required = false)
    public Vehicle fussweg = null;
    @Element(name = "unbekannt", required = false)
    public Vehicle unbekannt = null;
    @Element(name = "von", required = false)
    public Point von;
    @Element(name = "nach", required = false)
    public Point nach;
    @ElementList(name = "via", inline = true, required = false)
    public List<Point> zwischenhalte;
    // ist die Ausgangsdatenbasis Echtzeit?
    public boolean echtzeitauskunft;
    @Element(name = "infoText", required = false)
    public String infoText;
    @Element(name = "info", required = false)
    public Info info;
    // soll die Liste der Zwischenhalte (Info) generiert werden
    public boolean showZwischenhalte;

    public Teilstrecke() {
        super();

        echtzeitauskunft = false;
        showZwischenhalte = false;
        startTimeReal = startTimePlan = zielTimeReal = zielTimePlan = null;
    }

    /**
     * The real-time and intermediate-stop flags stay false, and the times stay unset until first
     * read.
     */
    public Teilstrecke(final SegmentBuilder builder) {
        von = builder.start;
        nach = builder.ziel;
        zwischenhalte = builder.zwischenhalte;
        fahrzeug = builder.fahrzeug;
        fussweg = builder.fussweg;
        unbekannt = builder.unbekannt;
        infoText = builder.infoText;
        info = builder.info;
    }

    /**
     * Duration between the real start and the real arrival of the segment.
     *
     * @return Duration of travel in minutes
     */
    public int getDurationMinutes() {
        // Integer division truncates, so 10:00:00 to 10:29:59 gives 29. Throws if von or nach is
        // missing.
        return (int) ((getTimeZielReal().getTimeInMillis() - getTimeStartReal().getTimeInMillis()) / 60000L);
    }

    public Info getInfo() {
        return info;
    }

    public String getInfoText() {
        return infoText;
    }

    /**
     * @return the start point as Point object
     */
    public Point getStart() {
        return von;
    }

    /**
     * return start date / time of Teilstrecke in plan
     */
    public Calendar getTimeStartPlan() {
        // The first call fixes the plan time to the real start, and later changes to the real
        // start are not picked up.
        if (startTimePlan != null) {
            return startTimePlan;
        } else {
            startTimePlan = (von != null) ? getTimeStartReal() : startTimeReal;
            return startTimePlan;
        }
    }

    /**
     * return start date / time of Teilstrecke in reality
     */
    public Calendar getTimeStartReal() {
        if (startTimeReal != null) {
            return startTimeReal;
        } else {
            // Requires von; a missing start point throws here.
            startTimeReal = von.getTimeStampIst();
            return startTimeReal;
        }
    }

    /**
     * return end date / time of Teilstrecke in plan
     */
    public Calendar getTimeZielPlan() {
        if (null == zielTimePlan) {
            zielTimePlan = getTimeZielReal();
        }
        return zielTimePlan;
    }

    /**
     * return end date / time of Teilstrecke in reality
     */
    public Calendar getTimeZielReal() {
        // Stays null when there is no end point.
        if ((null == zielTimeReal) && (nach != null)) {
            zielTimeReal = nach.getTimeStampIst();
        }
        return zielTimeReal;
    }

    /**
     * @return the transportation type as a Vehicle/Fahrzeug object
     */
    public Vehicle getVehicle() {
        // Unknown and walking segments get a new wrapper on every call. A missing fahrzeug is
        // created once with the computed duration and then reused.
        if (null != unbekannt) {
            return new Unbekannt(unbekannt);
        }
        if (null != fussweg) {
            return new Fussweg(fussweg);
        }
        if (fahrzeug == null) {
            fahrzeug = new Fahrzeug();
            fahrzeug.setDuration(getDurationMinutes());
        }
        return fahrzeug;
    }

    /**
     * @return the end point as Via-Object/Point
     */
    public Point getZiel() {
        return nach;
    }

    /**
     * @return a list of Via-Objects/Points
     */
    public List<Point> getZwischenhalte() {
        // The empty list is not stored, so adding to it changes nothing.
        return (null == zwischenhalte) ? new ArrayList<>() : zwischenhalte;
    }

    /**
     * Ist die Auskunft auf Echzeitdaten basiert? (evtl. haben wir es auch mit planmäßigen Zeiten zu tun)
     */
    public boolean isEchtzeitauskunft() {
        return echtzeitauskunft;
    }

    /**
     * Return whether the list of via/intermediate stops is generated
     */
    public boolean isShowZwischenhalte() {
        return showZwischenhalte;
    }

    public void showZwischenhalte(final boolean b) {
        showZwischenhalte = b;
    }

    public static final class SegmentBuilder {
        public Point start;
        public Point ziel;
        public List<Point> zwischenhalte;
        public Fahrzeug fahrzeug;
        public Vehicle fussweg;
        public Vehicle unbekannt;
        public String infoText;
        public Info info;
    }

}
