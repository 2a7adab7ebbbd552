// Test/development stand-in for the ticket server the app talks to: answers each mserviceRequest
// process from the request and the stand-in's in-memory state (not the real service).
package stubserver;

import static stubserver.TicketServer.b64;
import static stubserver.TicketServer.e;
import static stubserver.TicketServer.esc;
import static stubserver.TicketServer.kids;
import static stubserver.TicketServer.page;
import static stubserver.TicketServer.t;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stubserver.TicketServer.Fail;
import stubserver.TicketServer.Req;
import stubserver.TicketServer.User;

final class Processes {

    /** A purchase waiting for its 3-D Secure step. */
    interface Pending {
        String complete(Req r);
    }

    private Processes() {
    }

    static String handle(TicketServer s, Req r) {
        String act = r.act;
        switch (act) {
            // start-up
            case "generic.TarifVersionProzess": return tarifVersion(s, r);
            case "generic.DownloadProzess": return download(s, r);
            case "generic.ListOrganisationProzess": return listOrganisations(s, r);
            case "web.ManageNewsProcess": return news(s, r);
            case "generic.SyncTicketStoreProzess": return Shop.syncTickets(s, r);
            default:
                String a = Shop.handle(s, r);
                if (a == null) a = Timetable.handle(s, r);
                if (a == null) throw new Fail(1, "Unbekannter Prozess " + act);
                return a;
        }
    }

    static User login(Req r) {
        if (r.user == null) throw new Fail(10, "Bitte melden Sie sich an.");
        return r.user;
    }

    static Map<String, Object> org(TicketServer s, int id) {
        Map<String, Object> o = s.org(id);
        if (o == null) throw new Fail(1, "Unbekannter Verbund " + id);
        return o;
    }

    static int kvpAttr(TicketServer s, Req r, String tag) {
        try {
            return Integer.parseInt(r.attr(tag, "kvpId").trim());
        } catch (NumberFormatException ex) {
            return s.defaultOrg(r.user);
        }
    }

    // ---------------------------------------------------------------- start-up

    static String tarifVersion(TicketServer s, Req r) {
        int kvp = kvpAttr(s, r, "getVersion");
        Map<String, Object> t = s.tariff.get(kvp);
        if (t == null) return page("<tarifVersionResponse autocomplete=\"400\"/>");
        return page("<tarifVersionResponse kvp=\"" + kvp + "\" version=\"" + esc(Json.str(t, "version")) + "\" autocomplete=\"400\"/>");
    }

    static String download(TicketServer s, Req r) {
        Element d = kids(r.data).isEmpty() ? null : kids(r.data).get(0);
        String kind = d == null ? "" : d.getTagName();
        int kvp = kvpAttr(s, r, kind);
        Map<String, Object> o = org(s, kvp);
        switch (kind) {
            case "downloadTarife":
                return page(e("download", t("blob", Json.write(s.tariff.get(kvp)).replace("{BASE}", r.base))));
            case "downloadStyleInfo":
                return page(e("stylingInfo", t("headerColor", Json.str(o, "color")), t("buttonColor", Json.str(o, "color")),
                        t("buttonTextColor", "FFFFFF"), t("accentColor", Json.str(o, "color2")), t("backgroundColor", "FFFFFF")));
            case "downloadTemplate": {
                int w = intAttr(d, "width", 480);
                String html = s.template.replace("{COLOR}", Json.str(o, "color")).replace("{ORG}", esc(Json.str(o, "name")))
                        .replace("{SIZE}", String.valueOf(Math.max(120, Math.min(320, w / 3))));
                return page(e("download", "<template kvp=\"" + kvp + "\" pv=\"0\">" + b64(html.getBytes(StandardCharsets.UTF_8)) + "</template>"));
            }
            case "downloadVersionTemplate":
                return page(e("download", "<versionTemplate version=\"" + esc(Json.str(o, "templateVersion")) + "\"/>"));
            case "downloadLogo":
                return page(e("download", t("blob", b64(Images.logo(intAttr(d, "width", 240), intAttr(d, "height", 64), Json.str(o, "color"), Json.str(o, "color2"))))));
            case "downloadFileList": {
                StringBuilder b = new StringBuilder();
                for (Object f : Json.arr(s.regions.get("files"))) {
                    Map<String, Object> m = Json.obj(f);
                    if ((int) Json.num(m, "org", 0) != kvp) continue;
                    String type = d.getAttribute("fileType");
                    if (!type.isEmpty() && !"*".equals(type) && !type.equals(Json.str(m, "type"))) continue;
                    b.append("<file name=\"").append(esc(Json.str(m, "name"))).append("\" type=\"").append(esc(Json.str(m, "type")))
                            .append("\" date=\"").append(esc(Json.str(m, "date"))).append("\"/>");
                }
                return page(e("download", b));
            }
            case "downloadFile": {
                String name = d.getAttribute("fileName");
                for (Object f : Json.arr(s.regions.get("files"))) {
                    Map<String, Object> m = Json.obj(f);
                    if ((int) Json.num(m, "org", 0) == kvp && (Json.str(m, "name").equals(name) || name.startsWith(Json.str(m, "name")))) {
                        return page(e("download", t("blob", b64(Images.pdf(Json.str(o, "name"), Json.str(m, "name"))))));
                    }
                }
                throw new Fail(1, "Datei nicht gefunden: " + name);
            }
            case "downloadStoerungsmeldung": {
                StringBuilder b = new StringBuilder();
                for (Object f : Json.arr(s.regions.get("disruptions"))) {
                    Map<String, Object> m = Json.obj(f);
                    if ((int) Json.num(m, "org", 0) != kvp) continue;
                    b.append("<message kvp=\"").append(kvp).append("\" timeStamp=\"").append(esc(Json.str(m, "time")))
                            .append("\" html=\"").append(esc(Json.str(m, "html"))).append("\" url=\"").append(esc(r.base + "/portals/web/x/" + kvp + "/de/stoerungen.html"))
                            .append("\">").append(esc(Json.str(m, "text"))).append("</message>");
                }
                return page(e("download", b));
            }
            default:
                throw new Fail(1, "Unbekannter Download " + kind);
        }
    }

    static int intAttr(Element e, String name, int dflt) {
        try {
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (Exception ex) {
            return dflt;
        }
    }

    /** The host a real server names in its links (served here over TLS, see stubserver/hosts). */
    static final String PUBLIC_HOST = "https://www.mobilefare.example";

    static String listOrganisations(TicketServer s, Req r) {
        String search = r.txt("search").toLowerCase();
        double lat = dbl(r.txt("lat").isEmpty() ? r.txt("latitude") : r.txt("lat"));
        double lon = dbl(r.txt("long").isEmpty() ? r.txt("longitude") : r.txt("long"));
        List<Object> orgs = new java.util.ArrayList<>(Json.arr(s.regions.get("orgs")));
        if (r.has("gps") && (lat != 0 || lon != 0)) {
            orgs.sort((a, b) -> Double.compare(Timetable.dist(lat, lon, Json.num(Json.obj(a), "lat", 0), Json.num(Json.obj(a), "lon", 0)),
                    Timetable.dist(lat, lon, Json.num(Json.obj(b), "lat", 0), Json.num(Json.obj(b), "lon", 0))));
        }
        StringBuilder b = new StringBuilder();
        for (Object x : orgs) {
            Map<String, Object> o = Json.obj(x);
            StringBuilder matches = new StringBuilder();
            boolean hit = search.isEmpty() || Json.str(o, "name").toLowerCase().contains(search);
            for (Object m : Json.arr(o.get("matches"))) {
                matches.append(t("match", m));
                if (!search.isEmpty() && m.toString().toLowerCase().contains(search)) hit = true;
            }
            if (!hit) continue;
            // the region lists (groups) the organisation is shown in, as "a#b"
            StringBuilder lists = new StringBuilder();
            for (Object l : Json.arr(s.regions.get("regionLists"))) {
                if (Json.arr(Json.obj(l).get("orgs")).contains(Json.num(o, "id", 0))) lists.append(lists.length() > 0 ? "#" : "").append(Json.str(Json.obj(l), "name"));
            }
            // the registration URL on the server's own public host; the client puts its server URL in place of scheme and host
            b.append("<organisation id=\"").append(Json.str(o, "id")).append("\" name=\"").append(esc(Json.str(o, "name")))
                    .append("\" urlregister=\"").append(esc(PUBLIC_HOST + "/portals/web/x/register.flow")).append("\" listsToShowIn=\"").append(esc(lists)).append("\">")
                    .append(e("matches", matches)).append("</organisation>");
        }
        return page(e("listOrganisation", b));
    }

    static double dbl(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String news(TicketServer s, Req r) {
        User u = r.user != null ? r.user : s.users.get(r.txt("alias"));
        StringBuilder b = new StringBuilder();
        if (u != null) {
            for (Object n : Json.arr(s.regions.get("news"))) {
                Map<String, Object> m = Json.obj(n);
                if (u.newsSeen.add(Json.str(m, "id"))) b.append(e("mitteilung", t("title", Json.str(m, "title")), t("text", Json.str(m, "text"))));
            }
        }
        return page(e("manageNewsProzessResponse", b));
    }
}
