/*
 * Loads stored favorites from the local database in the background and hands them to an
 * ExternalConnector as a map from entry id to two display strings. The format depends on the
 * connector: when its initial value is 6108, each entry's XML is parsed into a Ticket2, and
 * buildFavoriteEntries composes a "from" line and a "to" line from its parameter map. Otherwise
 * the entry's display name and description are used. After the map is filled, the result code is
 * set to OK and the same connector is returned.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class FavoritesTask extends AsyncTask<Void, Void, ExternalConnector> {

    public ExternalConnector connector;
    public Context context;

    public FavoritesTask(Context context, ExternalConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    @Override
    public ExternalConnector doInBackground(Void... params) {
        LogHelper.info("TicketFavoritenTask", "start backgroundTask: get favorites");

        HashMap<Integer, Vector<String>> favorites = new HashMap<>();

        Collection<KvpEntry> favoritesDao = HandyTicketDatabase.getInstance(this.context).getFavoritesUnsorted();

        for (KvpEntry entry : favoritesDao) {
            Vector<String> strings;
            if (this.connector.getInitialKvp() == 6108) {
                strings = buildFavoriteEntries(entry);
            } else {
                strings = new Vector<>();
                strings.add(entry.getDispName());
                strings.add(entry.getDescription());
            }
            // Entries sharing an id overwrite each other, so the last one read wins.
            favorites.put(entry.getId(), strings);
        }

        this.connector.setFavoriten(favorites);

        this.connector.setResult(ExternalConnector.RESULT_OK);

        return this.connector;
    }

    public final Vector<String> buildFavoriteEntries(KvpEntry entry) {
        Vector<String> result = new Vector<>();
        Ticket2 tmp = new Ticket2();
        tmp.parseFrom(entry.getXmlData());

        LogHelper.info("TicketFavoritenTask", "## " + entry.getId() + ": ########");

        HashMap<Integer, String[]> params = tmp.toParamMap();

        // Logs only parameters 0 to 11 that are present in the map.
        for (int i = 0; i < 12; i += 1) {
            if (params.containsKey(i)) {
                LogHelper.debug("TicketFavoritenTask", "" + params.get(i)[0] + ": " + params.get(i)[1] + " (param " + i + ")");
            }
        }

        LogHelper.info("TicketFavoritenTask", "");

        StringBuilder fromString = new StringBuilder();
        StringBuilder toString = new StringBuilder();

        // Parameter 2 is read without hasEntry, so the map must contain it with a value at index
        // 1; it starts the "from" line.
        fromString.append(params.get(2)[1]);
        if (hasEntry(params, 5)) {
            String temp = params.get(5)[1];
            // Parameter 5 is appended unless it equals one of the two listed region names exactly.
            if (!(temp.compareTo("Orte mit Stadtlinienverkehr") == 0) && !(temp.compareTo("Berlin-Brandenburg (VBB)") == 0)) {
                fromString.append(" ");
                fromString.append(temp);
            }

        }

        if (hasEntry(params, 1)) {
            fromString.append(" ");
            fromString.append(params.get(1)[1]);
        }

        String toStringPersonsTemp = params.get(3)[1];

        // Collapses runs of semicolons until nothing changes; ";;;a;;b;" becomes ";;a;b;" and then
        // ";a;b;". Trimming the ends below then leaves "a;b".
        String correctPerson = toStringPersonsTemp.replace(";;", ";");
        while (correctPerson.compareTo(toStringPersonsTemp) != 0) {
            toStringPersonsTemp = correctPerson;
            correctPerson = toStringPersonsTemp.replace(";;", ";");
        }

        if (correctPerson.startsWith(";")) {
            correctPerson = correctPerson.substring(1);
        }

        if (correctPerson.endsWith(";")) {
            correctPerson = correctPerson.substring(0, correctPerson.length() - 1);
        }

        // Only a single person value, with no ';' and no '#', is appended, with every "Person "
        // removed; "Person X" becomes "X".
        if (!correctPerson.contains(";") && !correctPerson.contains("#")) {
            correctPerson = correctPerson.replaceAll("Person ", "");
            fromString.append(" ");
            fromString.append(correctPerson);
        }

        // The "to" line is parameter 7, then " - " and parameter 8. If only 8 is present, the line
        // starts with " - ", and it stays empty if neither is present.
        if (hasEntry(params, 7)) {
            toString.append(params.get(7)[1]);
        }

        if (hasEntry(params, 8)) {
            toString.append(" - ").append(params.get(8)[1]);
        }

        result.add(fromString.toString());
        result.add(toString.toString());

        return result;
    }

    /**
     * True only when the key exists, its array is non-null and element 1 is non-empty; the array
     * must have at least two elements.
     */
    public final boolean hasEntry(HashMap<Integer, String[]> params, int position) {
        return params.containsKey(position) && params.get(position) != null && !TextUtils.isEmpty(params.get(position)[1]);
    }
}
