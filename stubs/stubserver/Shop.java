// Test/development stand-in for the ticket server the app talks to: prices, purchases, tickets,
// accounts, payment methods, coupons, flex and abo subscriptions, computed from the request and
// the stand-in's in-memory state (not the real service). Charges answer unpaid unless the test
// switched billing on with TicketServer.setPaying(true).
package stubserver;

import static stubserver.TicketServer.b64;
import static stubserver.TicketServer.cents;
import static stubserver.TicketServer.day;
import static stubserver.TicketServer.e;
import static stubserver.TicketServer.esc;
import static stubserver.TicketServer.eur;
import static stubserver.TicketServer.iso;
import static stubserver.TicketServer.kids;
import static stubserver.TicketServer.page;
import static stubserver.TicketServer.t;
import static stubserver.TicketServer.txt;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stubserver.TicketServer.Fail;
import stubserver.TicketServer.PayMethod;
import stubserver.TicketServer.Req;
import stubserver.TicketServer.Tkt;
import stubserver.TicketServer.User;

final class Shop {
    private Shop() {
    }

    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    static String handle(TicketServer s, Req r) {
        switch (r.act) {
            // prices and purchases
            case "generic.PreisAuskunftProzess": return price(s, r, "preisAuskunftProzessResponse");
            case "generic.AboPreisAuskunftProzess": return price(s, r, "aboPreisAuskunftProzessResponse");
            case "generic.PurchaseProcess":
            case "coupon.PurchaseCouponProcess":
            case "flexticket.PurchaseReducedFlexTicketProcess":
            case "generic.TicketErwerbsProzess":
            case "logpay.LogpayTicketPurchaseProcess":
            case "paypal.PaypalTicketPurchaseProcess": return purchase(s, r);
            case "generic.SachsenPurchaseProcess": return Extras.sachsenPurchase(s, r);
            case "logpay.LogpayPspDataConfirmProcess": return pspConfirm(s, r);
            case "generic.TicketBestaetigungProzess": return confirmTicket(s, r);
            case "web.ManageTicketsProzess": return cancelTicket(s, r);
            case "generic.GetKontostandProzess": return page(e("getKontostandProzessResponse", eur(prepaid(Processes.login(r)))));
            // account
            case "generic.FreischaltenProzess": return Account.unlock(s, r);
            default: return Account.handle(s, r);
        }
    }

    // ---------------------------------------------------------------- selection and price

    /** A ticket selection read from an fbe element. */
    static final class Sel {
        int org, ts = -1, area = -1, time = -1, comf = -1, qual = -1, discount;
        int[] users;
        Map<String, Object> tsItem, flex;
        String vfd = "", from = "", to = "";
        long cents, start, end;
        String name, desc;
        boolean abo;
    }

    static Map<String, Object> item(TicketServer s, int org, String type, int idx) {
        List<Object> l = Json.arr(Json.obj(s.tariff.get(org).get(type)).get("item"));
        return idx >= 0 && idx < l.size() ? Json.obj(l.get(idx)) : null;
    }

    static int idx(Element fbe, String tag) {
        try {
            return Integer.parseInt(txt(fbe, tag)) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Sel select(TicketServer s, Req r, Element fbe) {
        Sel x = new Sel();
        if (fbe == null) throw new Fail(1, "Keine Ticketauswahl in der Anfrage");
        try {
            x.org = Integer.parseInt(txt(fbe, "tid"));
        } catch (NumberFormatException e) {
            x.org = s.defaultOrg(r.user);
        }
        if (!s.tariff.containsKey(x.org)) x.org = s.defaultOrg(r.user);
        List<Object> tsItems = Json.arr(Json.obj(s.tariff.get(x.org).get("ts")).get("item"));
        String pv = txt(fbe, "ts");
        for (int i = 0; i < tsItems.size(); i++) if (Json.str(Json.obj(tsItems.get(i)), "pv").equals(pv)) x.ts = i;
        String fhg = "";
        for (Element u : kids(TicketServer.el(fbe, "users"))) if (!u.getAttribute("fhgCode").isEmpty()) fhg = u.getAttribute("fhgCode");
        if (!fhg.isEmpty()) {
            x.flex = Extras.flexProduct(s, fhg);
            if (x.flex == null) throw new Fail(1, "Unbekanntes Produkt " + fhg);
            x.cents = (long) Json.num(x.flex, "monthly", 0);
            x.name = Json.str(x.flex, "name");
            x.desc = x.name + "#01=" + x.name + "#02=monatlich kuendbar";
            x.users = new int[]{1};
            return x;
        }
        if (x.ts < 0) x.ts = 0;
        x.tsItem = Json.obj(tsItems.get(x.ts));
        x.abo = Boolean.TRUE.equals(x.tsItem.get("abo")) || "true".equals(txt(fbe.getOwnerDocument().getDocumentElement(), "wswAbo"));
        x.area = idx(fbe, "area");
        x.time = idx(fbe, "time");
        x.comf = idx(fbe, "comf");
        x.qual = idx(fbe, "qual");
        if (x.area < 0) x.area = 0;
        if (x.time < 0) x.time = Integer.numberOfTrailingZeros((int) Json.num(x.tsItem, "time", 1));
        if (x.comf < 0) x.comf = 0;
        if (x.qual < 0) x.qual = 0;
        int n = Json.arr(Json.obj(s.tariff.get(x.org).get("user")).get("item")).size();
        x.users = new int[n];
        for (Element u : kids(TicketServer.el(fbe, "users"))) {
            try {
                int t = Integer.parseInt(u.getAttribute("t")) - 1;
                if (t >= 0 && t < n) x.users[t] += Integer.parseInt(u.getTextContent().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        int total = 0;
        for (int c : x.users) total += c;
        if (total == 0) x.users[0] = 1;
        x.vfd = txt(fbe, "vfd");
        x.from = (txt(fbe, "from") + " " + txt(fbe, "fromHst")).trim();
        x.to = (txt(fbe, "to") + " " + txt(fbe, "toHst")).trim();
        if (!txt(fbe, "vias").isEmpty()) x.to = x.to + " ueber " + txt(fbe, "vias");
        // price: base of the ticket type times area, class and passengers (and the distance class for a route)
        double f = Json.num(nz(item(s, x.org, "area", x.area)), "factor", 1) * Json.num(nz(item(s, x.org, "comf", x.comf)), "factor", 1);
        double pax = 0;
        StringBuilder who = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (x.users[i] == 0) continue;
            Map<String, Object> ui = item(s, x.org, "user", i);
            pax += x.users[i] * Json.num(ui, "factor", 1);
            if (who.length() > 0) who.append(", ");
            who.append(x.users[i]).append(' ').append(Json.str(ui, x.users[i] > 1 ? "ifmulti" : "name"));
        }
        if (!x.from.isEmpty() && !x.to.isEmpty()) f *= 1 + 0.25 * (Timetable.level(s, x.from, x.to) - 1);
        long c = Math.round(Json.num(x.tsItem, "price", 0) * f * pax / 10.0) * 10;
        if (r.act.contains("Reduced")) {
            Extras.requireFlex(r.user);
            x.discount = (int) Json.num(Extras.flexProduct(s, r.user.flexProduct), "discount", 0);
            c = Math.round(c * (100 - x.discount) / 1000.0) * 10;
        }
        x.cents = c;
        x.name = Json.str(x.tsItem, "name");
        x.desc = x.name + "#01=" + x.name + "#02=" + Json.str(item(s, x.org, "area", x.area), "name") + "#03=" + who
                + "#04=" + Json.str(item(s, x.org, "comf", x.comf), "name") + (x.from.isEmpty() ? "" : "#05=" + x.from + (x.to.isEmpty() ? "" : " - " + x.to))
                + (x.discount > 0 ? "#06=Flex-Rabatt " + x.discount + " %" : "");
        // validity
        long now = System.currentTimeMillis();
        x.start = x.vfd.isEmpty() ? now : TicketServer.parseTime(x.vfd, now);
        if (x.start < now && x.time < 2) x.start = now;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(x.start);
        if (x.time >= 2 || x.abo) cal.add(Calendar.MONTH, 1);
        else if (x.time == 1) cal.add(Calendar.HOUR_OF_DAY, 24);
        else cal.add(Calendar.MINUTE, 90);
        x.end = cal.getTimeInMillis();
        return x;
    }

    static Map<String, Object> nz(Map<String, Object> m) { return m == null ? new java.util.HashMap<>() : m; }

    static String price(TicketServer s, Req r, String element) {
        Sel x = select(s, r, r.el("fbe"));
        if (x.abo && element.startsWith("preis")) element = "aboPreisAuskunftProzessResponse";
        String vfd = x.vfd.isEmpty() ? "" : iso(x.start);
        return page(e(element, t("available", "true"), t("preis", eur(x.cents)), t("servicefee_mno", "0,00"), t("total_price", eur(x.cents)),
                t("waehrung", "EUR"), t("vfdtext", vfd), x.flex != null ? t("fhgCode", Json.str(x.flex, "code")) : t("fhgCode", Json.str(x.tsItem, "pv")),
                t("tarifinfo", x.flex != null ? "Monatlicher Beitrag, zum Monatsende kuendbar." : "Gueltig " + (x.time >= 2 ? "einen Monat" : x.time == 1 ? "24 Stunden" : "90 Minuten") + " ab Gueltigkeitsbeginn.#br#Nur mit Ausweis gueltig."),
                e("berechtigungen", t("berechtigung", x.desc))));
    }

    // ---------------------------------------------------------------- charging

    static long prepaid(User u) {
        for (PayMethod m : u.methods) if ("PREPAY".equals(m.type)) return m.balance;
        return 0;
    }

    static PayMethod method(User u, String id) {
        for (PayMethod m : u.methods) if (m.id.equals(id) || m.logpayId.equals(id) || m.type.equals(id)) return m;
        return null;
    }

    /**
     * Charges the payment method named in the request. Billing stand-in: refuses every charge
     * while the server is not set to paying. Returns true when a 3-D Secure step is needed first.
     */
    static boolean charge(TicketServer s, Req r, User u, long cents, boolean dryRun) {
        if (cents <= 0) return false;
        Element pm = r.el("paymentMethod");
        Element kind = pm == null || kids(pm).isEmpty() ? null : kids(pm).get(0);
        String k = kind == null ? "" : kind.getTagName();
        if (!s.paying) throw new Fail(402, "Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
        long rest = cents;
        if ("coupon".equals(k) || "true".equals(txt(kind, "useCoupon"))) {
            long use = Math.min(u.couponCents, rest);
            if ("coupon".equals(k) && use < rest) throw new Fail(402, "Das Gutscheinguthaben reicht nicht aus.");
            rest -= use;
            if (!dryRun) u.couponCents -= use;
        }
        if (rest == 0) return false;
        if ("logpay".equals(k)) {
            PayMethod m = method(u, txt(kind, "id"));
            if (m == null) m = method(u, txt(kind, "logpayPaymethodId"));
            if (m == null) throw new Fail(402, "Die Zahlungsart ist nicht hinterlegt.");
            if ("PREPAY".equals(m.type)) {
                if (m.balance < rest) throw new Fail(402, "Das Prepaid-Guthaben reicht nicht aus.");
                if (!dryRun) m.balance -= rest;
                return false;
            }
            return "POSTCC".equals(m.type);
        }
        if ("monheim_pass".equals(k)) {
            PayMethod m = method(u, txt(kind, "id"));
            if (m == null || !"MONHEIM_PASS".equals(m.system)) throw new Fail(402, "Der Monheim-Pass ist nicht hinterlegt.");
        }
        if ("paypal".equals(k) && method(u, txt(kind, "id")) == null && txt(kind, "nonce").isEmpty()) throw new Fail(402, "PayPal ist nicht hinterlegt.");
        return false;
    }

    static String psp(TicketServer s, Req r, Processes.Pending p) {
        String payId = s.nextId("PAY");
        s.pending.put(payId, p);
        return page(e("logpayPspResponse", t("urlToPsp", r.base + "/psp/challenge?payId=" + payId)));
    }

    static String pspConfirm(TicketServer s, Req r) {
        Processes.Pending p = s.pending.remove(r.txt("payId"));
        if (p == null) throw new Fail(1, "Unbekannter Zahlungsvorgang");
        if (!"SUCCESS".equalsIgnoreCase(r.txt("status"))) throw new Fail(402, "Die 3-D-Secure-Pruefung ist fehlgeschlagen.");
        if (!s.paying) throw new Fail(402, "Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
        return p.complete(r);
    }

    // ---------------------------------------------------------------- purchase

    static String purchase(TicketServer s, Req r) {
        User u = Account.pinChecked(r);
        if (r.has("coupon") && r.has("amount")) return Extras.buyCoupon(s, r, u);
        if (r.act.equals("logpay.LogpayTicketPurchaseProcess") && !r.txt("logpayCreditCardDirectPaymentId").isEmpty()) {
            if (!s.paying || !Boolean.TRUE.equals(s.directPayments.get(r.txt("logpayCreditCardDirectPaymentId"))))
                throw new Fail(402, "Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
            return issuePages(s, u, select(s, r, r.el("fbe")));
        }
        if (r.act.equals("generic.TicketErwerbsProzess") && !r.txt("payRef").isEmpty()) {
            if (!s.paying || !s.directPayments.containsKey(r.txt("payRef"))) throw new Fail(402, "Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
            return issuePages(s, u, select(s, r, r.el("fbe")));
        }
        Sel x = select(s, r, r.el("fbe"));
        if (r.act.equals("generic.TicketErwerbsProzess") || r.act.startsWith("paypal.")) {
            if (x.cents > 0 && !s.paying) throw new Fail(402, "Die Zahlung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
            return issuePages(s, u, x);
        }
        if (charge(s, r, u, x.cents, true)) {
            return psp(s, r, q -> {
                charge(s, r, u, x.cents, false);
                return issuePages(s, u, x);
            });
        }
        charge(s, r, u, x.cents, false);
        return issuePages(s, u, x);
    }

    static String issuePages(TicketServer s, User u, Sel x) {
        Tkt t = issue(s, u, x);
        if (x.abo) {
            u.aboStatus = "ACTIVE";
            u.aboTicketId = t.id;
            u.aboType = x.name;
            return page(e("newAboContractProcessResponse", t("status", "OK"), t("message", "Ihr Abo ist ab " + day(x.start) + " aktiv.")))
                    + agPage(t, "subscriptionTicketProcessResponse");
        }
        return agPage(t, "ticketErwerbsProzessResponse");
    }

    static String agPage(Tkt t, String element) {
        return page(e(element, t("preis", eur(t.cents)), t("waehrung", "EUR"), t("agText", t.name + ", " + eur(t.cents) + " EUR"), e("berechtigungen", berechtigung(t))));
    }

    static Tkt issue(TicketServer s, User u, Sel x) {
        Tkt t = new Tkt();
        t.id = s.nextId("T");
        t.kvp = x.org;
        t.pv = x.tsItem == null ? 0 : (int) Json.num(x.tsItem, "pv", 0);
        t.name = x.name;
        t.desc = x.desc;
        t.cents = x.cents;
        t.price = eur(x.cents) + " EUR";
        long now = System.currentTimeMillis();
        t.bought = iso(now);
        t.from = iso(x.start);
        t.until = iso(x.end);
        t.storno = iso(Math.max(now, x.start) + 5 * MIN);
        t.area = x.area + 1;
        t.time = x.time + 1;
        t.comf = x.comf + 1;
        t.qual = x.qual + 1;
        for (int i = 0; x.users != null && i < x.users.length; i++) if (x.users[i] > 0) { t.user = i + 1; break; }
        t.info = "Nur mit amtlichem Lichtbildausweis gueltig.";
        t.kind = x.abo ? "Ticket1000" : "";
        u.tickets.add(t);
        return t;
    }

    static String berechtigung(Tkt t) {
        String ctrl = String.valueOf(Math.abs((t.id + t.bought).hashCode()) % 1000000);
        String sec = "K" + ctrl + "\nH" + t.id.substring(1) + "A\n" + "Talblick " + t.id + "\nSIG-" + TicketServer.md5(t.id).substring(0, 12).toUpperCase();
        return e("berechtigung", t("ticketID", t.id), t("sekundaerKvp", t.kvp), t("pv", t.pv), t("beschreibung", t.desc), t("formattedPreis", t.price),
                t("barcode", b64(Images.barcode(t.id + "|" + t.kvp + "|" + t.from + "|" + t.until))), t("sicherheitsMerkmal", sec),
                t("berechtigungsDate", t.bought), t("gueltigkeitsBeginn", t.from), t("gueltigkeitsEnde", t.until), t("endeStorno", t.storno),
                t("nutzerTyp", t.user), t("komfort", t.comf), t("qualitaet", t.qual), t("gebietsGueltigkeit", t.area), t("zeitGueltigkeit", t.time),
                t("tarifinfo", t.info), t("status", t.status), t("kontrollmedium", "H" + t.id.substring(1)), t("ticketType", t.kind));
    }

    // ---------------------------------------------------------------- tickets

    static String syncTickets(TicketServer s, Req r) {
        User u = Processes.login(r);
        Element ts = r.el("ticketsynchronization");
        Element del = r.el("deleteticket");
        if (del != null) {
            for (Tkt t : u.tickets) if (t.id.equals(del.getAttribute("ticket"))) t.hidden = true;
        }
        String now = t("systemDate", iso(System.currentTimeMillis()));
        if (r.has("getticketslist")) {
            StringBuilder b = new StringBuilder();
            for (Tkt t : u.tickets) if (!t.hidden) b.append("<ticket TicketId=\"").append(esc(t.id)).append("\" Status=\"").append(esc(t.status)).append("\"/>");
            return page(e("syncTicketResponse", now, e("ticketsynchronization", e("TicketsStatus", b))));
        }
        StringBuilder b = new StringBuilder();
        for (Tkt t : u.tickets) if (!t.hidden) b.append(berechtigung(t));
        if (ts == null) return page(e("syncTicketResponse", now, e("ticketsynchronization", e("Tickets", b))));
        return page(e("syncTicketResponse", now, e("ticketsynchronization", e("Tickets", b))));
    }

    static String confirmTicket(TicketServer s, Req r) {
        String id = r.txt("confirmTicket");
        if (id.isEmpty()) id = TicketServer.txt(r.data, "data");
        for (User u : s.users.values())
            for (Tkt t : u.tickets)
                if (t.id.equals(id)) {
                    t.confirmed = true;
                    return page(e("ticketBestaetigungResponse", t("ticketID", id), t("status", "OK")));
                }
        throw new Fail(1, "Ticket " + id + " unbekannt");
    }

    static String cancelTicket(TicketServer s, Req r) {
        User u = Processes.login(r);
        String id = r.txt("ticket");
        for (Tkt t : u.tickets) {
            if (!t.id.equals(id)) continue;
            if (!"0".equals(t.status)) throw new Fail(1, "Das Ticket ist bereits storniert.");
            if (System.currentTimeMillis() > TicketServer.parseTime(t.storno, 0)) throw new Fail(1, "Die Stornofrist ist abgelaufen.");
            t.status = "1";
            t.until = iso(System.currentTimeMillis());
            return page(e("stornoBestaetigung", t("ticketID", id), t("erstattung", eur(t.cents))));
        }
        throw new Fail(1, "Ticket " + id + " unbekannt");
    }
}
