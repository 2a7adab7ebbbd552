package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.ausk.Teilstrecke;

/**
 * One row of the connection detail list, filled by VbaConnectionFragment and shown by
 * ConnectionListAdapter or VbaRouteAdapter. rowType: 1 departure, 2 vehicle, 3 info text,
 * 4 destination, 5 transfer, 15 intermediate stop.
 */
public class ConnectionItem {

    public Teilstrecke teilstrecke;
    /** Leg departing after a transfer (row type 5). */
    public Teilstrecke viaTeilstrecke;
    public int rowType;
    public String startName;
    public String startTimeReal;
    public String startDateReal;
    public String startTimePlan;
    public String startDatePlan;
    public String zielName;
    public String zielTimeReal;
    public String zielTimePlan;
    public String description;
    public int icon;
    public String line;
    public String direction;
    public String infoText;
    public int typeCode;
    public boolean infoExpanded;
}
