// Test/development stand-in for the ticket server the app talks to: journey planner, departure
// monitor, point resolution and price-level information, computed from the fictional stops and
// lines in data/regions.json and the start, destination and time sent (not the real service).
package stubserver;

import static stubserver.TicketServer.e;
import static stubserver.TicketServer.iso;
import static stubserver.TicketServer.page;
import static stubserver.TicketServer.t;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.TicketServer.Fail;
import stubserver.TicketServer.Req;

final class Timetable {
    private Timetable() {
    }

    static final long MIN = 60000L;

    static String handle(TicketServer s, Req r) {
        switch (r.act) {
            case "generic.AuskunftProzess":
            case "ext.AuskunftsAnfrageProzess": return journey(s, r);
            case "generic.HaltestellenMonitorProzess": return departures(s, r);
            case "generic.ResolvePointProzess": return resolvePoint(s, r);
            case "generic.PreisstufenAuskunftProzess": return priceLevel(s, r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- stops

    static List<Map<String, Object>> stops(TicketServer s) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : Json.arr(s.regions.get("stops"))) l.add(Json.obj(o));
        return l;
    }

    static String full(Map<String, Object> st) { return Json.str(st, "town") + " " + Json.str(st, "name"); }

    /** Distance in metres. */
    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, Object> nearest(TicketServer s, double lat, double lon) {
        Map<String, Object> best = null;
        for (Map<String, Object> st : stops(s))
            if (best == null || dist(lat, lon, Json.num(st, "lat", 0), Json.num(st, "lon", 0)) < dist(lat, lon, Json.num(best, "lat", 0), Json.num(best, "lon", 0))) best = st;
        return best;
    }

    /** Stops whose id is the text, or whose town and name contain every word typed (a "lon#lat#alt" text gives the nearest). */
    static List<Map<String, Object>> find(TicketServer s, String text, String id) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> st : stops(s)) if (!id.isEmpty() && Json.str(st, "id").equals(id)) l.add(st);
        if (!l.isEmpty()) return l;
        String[] gps = text.split("#");
        if (gps.length == 3 && Processes.dbl(gps[0]) != 0) {
            Map<String, Object> n = nearest(s, Processes.dbl(gps[1]), Processes.dbl(gps[0]));
            if (n != null) l.add(n);
            return l;
        }
        String norm = norm(text);
        if (norm.isEmpty() || "dummy".equals(norm)) return l;
        for (Map<String, Object> st : stops(s)) {
            String name = norm(full(st) + " " + Json.str(st, "id"));
            if (name.equals(norm)) return new ArrayList<>(List.of(st));
            boolean all = true;
            for (String w : norm.split(" ")) all &= name.contains(w);
            if (all) l.add(st);
        }
        return l;
    }

    static String norm(String s) {
        return s.toLowerCase(Locale.GERMANY).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replaceAll("[^a-z0-9:]+", " ").trim();
    }

    static Map<String, Object> one(TicketServer s, String text) {
        List<Map<String, Object>> l = find(s, text, "");
        return l.isEmpty() ? null : l.get(0);
    }

    /** Price level 1-3 from the distance between the two places named. */
    static int level(TicketServer s, String from, String to) {
        Map<String, Object> a = one(s, from), b = one(s, to);
        if (a == null || b == null) return 1;
        double d = dist(Json.num(a, "lat", 0), Json.num(a, "lon", 0), Json.num(b, "lat", 0), Json.num(b, "lon", 0));
        return d < 3000 ? 1 : d < 10000 ? 2 : 3;
    }

    static String loc(Map<String, Object> st) {
        return e("loc", t("lat", Json.str(st, "lat")), t("long", Json.str(st, "lon")), t("alt", "0"));
    }

    /** A stop as a point item of an answer, optionally with a time. */
    static String point(String tag, Map<String, Object> st, long time) {
        return e(tag, t("point", full(st)), t("id", Json.str(st, "id")), t("ortText", Json.str(st, "town")), t("typ", "4"),
                t("haltestelleText", full(st)), t("haltestelleId", Json.str(st, "id")), loc(st),
                time > 0 ? t("datumZeit", iso(time)) + t("datumZeitSoll", iso(time)) : "");
    }

    /** Candidates grouped by town, as auskunftProzessResponse/start|ziel and hstmon start read them. */
    static String candidates(String tag, List<Map<String, Object>> l) {
        Map<String, StringBuilder> towns = new LinkedHashMap<>();
        for (Map<String, Object> st : l) towns.computeIfAbsent(Json.str(st, "town"), k -> new StringBuilder()).append(point("item", st, 0));
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, StringBuilder> t : towns.entrySet()) b.append(e("ort", t("ortText", t.getKey()), t("typ", "4"), t.getValue()));
        return e(tag, b);
    }

    static String side(Req r, String suffix, String[] texts) {
        String ortHst = r.txt("ortHst" + suffix), ort = r.txt("ort" + suffix), hst = r.txt("hst" + suffix);
        texts[0] = !ortHst.isEmpty() ? ortHst : (ort + " " + hst).trim();
        return r.txt("id" + suffix);
    }

    // ---------------------------------------------------------------- lines and times

    static final class Leg {
        Map<String, Object> line, from, to;
        long dep, arr;
        List<Map<String, Object>> via = new ArrayList<>();
    }

    static List<Map<String, Object>> lines(TicketServer s) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object o : Json.arr(s.regions.get("lines"))) l.add(Json.obj(o));
        return l;
    }

    static int pos(Map<String, Object> line, String stopId) { return Json.arr(line.get("stops")).indexOf(stopId); }

    static int offset(Map<String, Object> line, int i, boolean back) {
        List<Object> m = Json.arr(line.get("min"));
        int last = ((Double) m.get(m.size() - 1)).intValue();
        return back ? last - ((Double) m.get(i)).intValue() : ((Double) m.get(i)).intValue();
    }

    /** Next departure of the line at stop index i (in the given direction) at or after t. */
    static long next(Map<String, Object> line, int i, boolean back, long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int every = (int) Json.num(line, "every", 30), first = (int) Json.num(line, "first", 5), last = (int) Json.num(line, "last", 23);
        int off = offset(line, i, back) + (back ? 7 : 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dayStart = c.getTimeInMillis() - (c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * MIN;
        for (int d = 0; d < 2; d++) {
            for (int m = first * 60; m <= last * 60; m += every) {
                long dep = dayStart + d * 1440 * MIN + (m + off) * MIN;
                if (dep >= t) return dep;
            }
        }
        return t;
    }

    static Leg leg(TicketServer s, Map<String, Object> line, String a, String b, long t) {
        int i = pos(line, a), j = pos(line, b);
        if (i < 0 || j < 0 || i == j) return null;
        boolean back = j < i;
        Leg l = new Leg();
        l.line = line;
        l.from = stop(s, a);
        l.to = stop(s, b);
        l.dep = next(line, i, back, t);
        l.arr = l.dep + Math.abs(offset(line, j, back) - offset(line, i, back)) * MIN;
        List<Object> ids = Json.arr(line.get("stops"));
        for (int k = i + (back ? -1 : 1); k != j; k += back ? -1 : 1) l.via.add(stop(s, (String) ids.get(k)));
        return l;
    }

    static Map<String, Object> stop(TicketServer s, String id) {
        for (Map<String, Object> st : stops(s)) if (Json.str(st, "id").equals(id)) return st;
        return null;
    }

    /** The earliest-arriving trip (up to three changes) leaving at or after t. */
    static List<Leg> trip(TicketServer s, String a, String b, long t) {
        Map<String, Long> arr = new HashMap<>();
        Map<String, Leg> via = new HashMap<>();
        arr.put(a, t);
        for (int round = 0; round < 4; round++) {
            for (Map<String, Object> line : lines(s)) {
                for (Object from : Json.arr(line.get("stops"))) {
                    Long at = arr.get(from);
                    if (at == null) continue;
                    for (Object to : Json.arr(line.get("stops"))) {
                        Leg l = leg(s, line, (String) from, (String) to, from.equals(a) ? at : at + 2 * MIN);
                        if (l == null || to.equals(a)) continue;
                        Long old = arr.get(to);
                        if (old == null || l.arr < old) {
                            arr.put((String) to, l.arr);
                            via.put((String) to, l);
                        }
                    }
                }
            }
        }
        if (!via.containsKey(b)) return null;
        List<Leg> trip = new ArrayList<>();
        for (String at = b; !at.equals(a); ) {
            Leg l = via.get(at);
            trip.add(0, l);
            at = Json.str(l.from, "id");
        }
        return trip;
    }

    static long time(Req r) {
        long now = System.currentTimeMillis();
        String later = r.txt("datumZeitSpaeter"), earlier = r.txt("datumZeitFrueher");
        if (!later.isEmpty() && TicketServer.parseTime(later, -1) > 0) return TicketServer.parseTime(later, now) + MIN;
        if (!earlier.isEmpty() && TicketServer.parseTime(earlier, -1) > 0) return TicketServer.parseTime(earlier, now) - 45 * MIN;
        String d = r.txt("datum"), z = r.txt("zeit");
        if (d.isEmpty() && z.isEmpty()) return now;
        return TicketServer.parseTime((d.isEmpty() ? new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(now)) : d) + " " + (z.isEmpty() ? "00:00" : z), now);
    }

    // ---------------------------------------------------------------- processes

    static String journey(TicketServer s, Req r) {
        // a journey by reference (rqp ext): the connections the server answered under that id
        if (r.has("ref")) {
            String kept = s.journeys.get(r.txt("ref"));
            if (kept == null) throw new Fail(1, "Keine Auskunft zur Referenz \"" + r.txt("ref") + "\" gefunden.");
            return kept;
        }
        String[] from = new String[1], to = new String[1];
        String idFrom = side(r, "Von", from), idTo = side(r, "Nach", to);
        List<Map<String, Object>> a = find(s, from[0], idFrom);
        String kvp = t("kvpid", a.isEmpty() ? s.defaultOrg(r.user) : Json.str(a.get(0), "org"));
        if (to[0].isEmpty() || "dummy".equals(norm(to[0])) || "dummy dummy".equals(norm(to[0]))) {
            if (a.isEmpty()) throw new Fail(1, "Keine Haltestelle zu \"" + from[0] + "\" gefunden.");
            return page(e("auskunftProzessResponse", kvp, candidates("start", a)));
        }
        List<Map<String, Object>> b = find(s, to[0], idTo);
        if (a.isEmpty()) throw new Fail(1, "Keine Haltestelle zu \"" + from[0] + "\" gefunden.");
        if (b.isEmpty()) throw new Fail(1, "Keine Haltestelle zu \"" + to[0] + "\" gefunden.");
        if (a.size() > 1 || b.size() > 1) return page(e("auskunftProzessResponse", kvp, candidates("start", a), candidates("ziel", b)));
        Map<String, Object> x = a.get(0), y = b.get(0);
        boolean arrival = "true".equals(r.txt("isArrival"));
        long t = time(r);
        StringBuilder cons = new StringBuilder();
        long start = arrival ? t - 90 * MIN : t;
        int found = 0;
        for (int k = 0; k < 8 && found < 3; k++) {
            List<Leg> trip = trip(s, Json.str(x, "id"), Json.str(y, "id"), start);
            if (trip == null) break;
            start = trip.get(0).dep + MIN;
            if (arrival && trip.get(trip.size() - 1).arr > t && found > 0) break;
            cons.append(connection(s, trip, x, y));
            found++;
        }
        if (found == 0) throw new Fail(1, "Keine Verbindung zwischen " + full(x) + " und " + full(y) + " gefunden.");
        String answer = page(e("auskunftProzessResponse", kvp, t("ortVon", Json.str(x, "town")), t("hstVon", Json.str(x, "name")), t("ortNach", Json.str(y, "town")),
                t("hstNach", Json.str(y, "name")), e("verbindungen", cons), candidates("start", a), candidates("ziel", b)));
        // kept under an id that the answer names, so an information app can hand the journey over by reference
        String id = s.nextId("VBA");
        s.journeys.put(id, answer);
        return answer + page(e("getVBAuskunftIDResponse", t("requestID", id)));
    }

    static String connection(TicketServer s, List<Leg> trip, Map<String, Object> x, Map<String, Object> y) {
        StringBuilder legs = new StringBuilder();
        for (Leg l : trip) {
            StringBuilder via = new StringBuilder();
            for (Map<String, Object> v : l.via) via.append(point("via", v, 0));
            legs.append(e("teilstrecke", e("fahrzeug", t("fahrzeugtypText", Json.str(l.line, "type")), t("fahrzeugtypCode", Json.str(l.line, "code")),
                    t("linieText", Json.str(l.line, "name")), t("richtungText", full(l.to))), point("von", l.from, l.dep), point("nach", l.to, l.arr), via));
        }
        long dep = trip.get(0).dep, arr = trip.get(trip.size() - 1).arr;
        int level = level(s, full(x), full(y));
        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
        String title = hm.format(dep) + " - " + hm.format(arr);
        String detail = ((arr - dep) / MIN) + " min, " + (trip.size() - 1) + " Umstieg" + (trip.size() == 2 ? "" : "e");
        String pp = e("produktParameter", e("bezeichnung", t("parameterNr", "1"), t("parameterText", "Einzelfahrt")),
                e("gebiet", t("parameterNr", String.valueOf(level)), t("parameterText", "Preisstufe " + (char) ('A' + level - 1))), point("start", x, 0), point("ziel", y, 0));
        long cents = Math.round(280 * (1 + 0.25 * (level - 1)) / 10.0) * 10;
        // a region selling through the price engine (SachsenMobil) sends its menu with the connection
        Map<String, Object> org = s.org((int) Json.num(x, "org", 0));
        boolean ppe = org != null && Boolean.TRUE.equals(org.get("ppeTariff"));
        return e("verbindung", t("titel", title), t("detail", detail), e("teilstrecken", legs), pp, t("datumZeitFruehereFahrt", iso(dep - MIN)),
                t("datumZeitSpaetereFahrt", iso(dep)), t("vias", vias(trip)), t("defaultPrice", TicketServer.eur(cents) + " EUR"),
                ppe ? t("ppeParameters", Extras.ppeMenu()) : null,
                ppe ? t("ppeJsonConnection", Json.write(Json.map("from", full(x), "to", full(y), "departure", iso(dep), "level", level))) : null);
    }

    static String vias(List<Leg> trip) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < trip.size(); i++) b.append(b.length() > 0 ? ", " : "").append(full(trip.get(i).to));
        return b.toString();
    }

    static String departures(TicketServer s, Req r) {
        String[] from = new String[1];
        String id = side(r, "Von", from);
        List<Map<String, Object>> a = find(s, from[0], id);
        if (a.isEmpty()) throw new Fail(1, "Keine Haltestelle zu \"" + from[0] + "\" gefunden.");
        if (a.size() > 1) return page(e("hstmonProzessResponse", e("abfahrtsmonitor", candidates("start", a))));
        Map<String, Object> st = a.get(0);
        long t = time(r);
        List<long[]> deps = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> line : lines(s)) {
            int i = pos(line, Json.str(st, "id"));
            if (i < 0) continue;
            List<Object> ids = Json.arr(line.get("stops"));
            for (boolean back : new boolean[]{false, true}) {
                if (back ? i == 0 : i == ids.size() - 1) continue;
                Map<String, Object> end = stop(s, (String) ids.get(back ? 0 : ids.size() - 1));
                long d = t;
                for (int k = 0; k < 4; k++) {
                    d = next(line, i, back, d);
                    if (d > t + 90 * MIN) break;
                    deps.add(new long[]{d, rows.size()});
                    rows.add(e("abfahrt", t("istEchtzeitauskunft", "true".equals(r.txt("liveData"))), e("fahrzeug", t("fahrzeugtypText", Json.str(line, "type")),
                            t("fahrzeugtypCode", Json.str(line, "code")), t("linieText", Json.str(line, "name")), t("richtungText", full(end))),
                            t("datumZeit", iso(d)), t("datumZeitFruehereFahrt", iso(d - MIN))));
                    d += MIN;
                }
            }
        }
        deps.sort((p, q) -> Long.compare(p[0], q[0]));
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < Math.min(12, deps.size()); k++) b.append(rows.get((int) deps.get(k)[1]));
        String dis = "";
        for (Object o : Json.arr(s.regions.get("disruptions"))) {
            Map<String, Object> m = Json.obj(o);
            if (Json.num(m, "org", 0) == Json.num(st, "org", 0)) dis = Json.str(m, "text");
        }
        return page(e("hstmonProzessResponse", e("abfahrtsmonitor", candidates("start", a), b, t("disturbanceMessage", dis))));
    }

    static String resolvePoint(TicketServer s, Req r) {
        String text = (r.txt("field1") + " " + r.txt("field2")).trim();
        List<Map<String, Object>> l = find(s, text, "");
        if (l.isEmpty() && !r.txt("field2").isEmpty()) l = find(s, r.txt("field2"), "");
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < Math.min(8, l.size()); k++) {
            Map<String, Object> st = l.get(k);
            b.append("<point type=\"4\">").append(t("field1", Json.str(st, "town"))).append(t("field2", Json.str(st, "name")))
                    .append(t("referenceId", Json.str(st, "id"))).append(t("id", Json.str(st, "id")))
                    .append(e("loc", e("gps", t("lat", Json.str(st, "lat")), t("long", Json.str(st, "lon")), t("alt", "0")))).append("</point>");
        }
        return page(e("resolvePointResponse", b));
    }

    static String priceLevel(TicketServer s, Req r) {
        String[] from = new String[1], to = new String[1];
        side(r, "Von", from);
        side(r, "Nach", to);
        Map<String, Object> x = one(s, from[0]), y = one(s, to[0]);
        if (x == null || y == null) throw new Fail(1, "Start oder Ziel nicht gefunden.");
        StringBuilder routes = new StringBuilder();
        List<Leg> trip = trip(s, Json.str(x, "id"), Json.str(y, "id"), System.currentTimeMillis());
        int level = level(s, full(x), full(y));
        String vias = trip == null ? "" : vias(trip);
        // pv: the network-group code the client looks up among the tariff's ticket types (ts item tv)
        String pv = Json.str(Json.obj(Json.arr(Json.obj(s.tariff.get((int) Json.num(x, "org", 0)).get("ts")).get("item")).get(0)), "tv");
        routes.append(e("route", t("title", full(x) + " - " + full(y)), t("detail", "Preisstufe " + (char) ('A' + level - 1)), t("vias", vias),
                t("pv", pv), e("produktParameter", e("bezeichnung", t("parameterNr", "1"), t("parameterText", "Einzelfahrt")),
                        e("gebiet", t("parameterNr", String.valueOf(level)), t("parameterText", "Preisstufe " + (char) ('A' + level - 1))),
                        point("start", x, 0), point("ziel", y, 0))));
        return page(e("psaProzessResponse", e("routen", routes)));
    }
}
