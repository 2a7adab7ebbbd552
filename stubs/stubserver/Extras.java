// Test/development stand-in for the ticket server the app talks to: coupons, flex-ticket and abo
// subscriptions, SachsenMobil offers and topseller GIS lookups, computed from the request and the
// stand-in's in-memory state (not the real service).
package stubserver;

import static stubserver.TicketServer.cents;
import static stubserver.TicketServer.day;
import static stubserver.TicketServer.e;
import static stubserver.TicketServer.eur;
import static stubserver.TicketServer.page;
import static stubserver.TicketServer.t;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.TicketServer.Coupon;
import stubserver.TicketServer.Fail;
import stubserver.TicketServer.Req;
import stubserver.TicketServer.Tkt;
import stubserver.TicketServer.User;

final class Extras {
    private Extras() {
    }

    static String handle(TicketServer s, Req r) {
        switch (r.act) {
            // coupons
            case "coupon.VerifyCouponCodeProcess": {
                Processes.login(r);
                Coupon c = coupon(s, r);
                return page(couponXml("verifyCouponCodeProcessResponse", s, c, false));
            }
            case "coupon.CashInCouponProcess": {
                User u = Processes.login(r);
                Coupon c = coupon(s, r);
                c.cashedBy = u.msisdn;
                c.cashIn = day(System.currentTimeMillis());
                u.couponCents += c.cents;
                return page(e("cashinCouponProcessResponse", t("currency", "EUR"), t("balance", eur(u.couponCents))));
            }
            case "coupon.GetUserCouponBalanceProcess":
                return page(e("getUserCouponBalanceProcessResponse", t("currency", "EUR"), t("balance", eur(Processes.login(r).couponCents))));
            case "coupon.PurchasedCouponsListProcess": {
                User u = Processes.login(r);
                StringBuilder b = new StringBuilder();
                for (Coupon c : s.coupons.values()) if (u.msisdn.equals(c.buyer)) b.append(couponXml("coupon", s, c, true));
                return page(e("purchasedCouponsListProcessResponse", e("coupons", b)));
            }
            // flex ticket subscription
            case "flexticket.GetFlexTicketSubscriptionStatusProcess": return flexStatus(s, Processes.login(r));
            case "flexticket.CancelFlexTicketSubscriptionProcess": {
                User u = Processes.login(r);
                requireFlex(u);
                u.flexStatus = "CANCELLED";
                u.flexEnd = monthEnd();
                return page(e("cancelFlexTicketSubscriptionProcessResponse", t("status", "OK"), t("endDate", u.flexEnd)));
            }
            case "flexticket.PurchaseFlexTicketSubscriptionProcess": {
                User u = Processes.login(r);
                Shop.Sel x = Shop.select(s, r, r.el("fbe"));
                if (x.flex == null) throw new Fail(1, "Kein Flex-Produkt gewaehlt");
                if ("ACTIVE".equals(u.flexStatus)) throw new Fail(1, "Sie haben bereits ein aktives Flex-Abo.");
                Shop.charge(s, r, u, x.cents, false);
                u.flexProduct = Json.str(x.flex, "code");
                u.flexStatus = "ACTIVE";
                u.flexEnd = "";
                return flexStatus(s, u);
            }
            // abo (WSW)
            case "abo.GetAboContractStatusProcess": return aboStatus(s, Processes.login(r));
            case "abo.LoadSubscriptionTicketProcess": {
                User u = Processes.login(r);
                for (Tkt k : u.tickets) if (k.id.equals(u.aboTicketId)) return aboStatus(s, u) + Shop.agPage(k, "subscriptionTicketProcessResponse");
                throw new Fail(1, "Kein Abo-Ticket vorhanden");
            }
            case "abo.TransferAboContractProcess": {
                User u = Processes.login(r);
                String card = r.txt("chipCardNumber").replaceAll("\\s", "");
                if (!card.matches("[0-9]{8,20}")) throw new Fail(1, "Die Chipkartennummer ist ungueltig.");
                u.aboChipCard = card;
                u.aboStatus = "TRANSFER_REQUESTED";
                return page(e("transferAboContractProcessResponse", t("status", "OK"), t("message", "Die Uebertragung wurde beantragt.")));
            }
            case "abo.CancelAboContractProcess": {
                User u = Processes.login(r);
                if (!"ACTIVE".equals(u.aboStatus) && !"CHANGE_DISABLED".equals(u.aboStatus)) throw new Fail(1, "Kein kuendbares Abo vorhanden.");
                u.aboStatus = "CANCELLED";
                return page(e("cancelAboContractProcessResponse", t("status", "OK"), t("message", "Ihr Abo endet zum Monatsende.")));
            }
            // SachsenMobil
            case "web.FetchSachsenOffersProcess": return page(e("fetchSachsenOffersResponse", t("offers", offers(s, r))));
            case "web.SachsenPriceInfoProzess": return sachsenPrice(s, r);
            // topseller near a position
            case "generic.GisServiceProcess": {
                org.w3c.dom.Element q = r.el("gisQueryTopSeller");
                double lat = Processes.dbl(q == null ? "" : q.getAttribute("lat")), lon = Processes.dbl(q == null ? "" : q.getAttribute("lon"));
                Map<String, Object> stop = Timetable.nearest(s, lat, lon);
                int area = stop == null || Timetable.dist(lat, lon, Json.num(stop, "lat", 0), Json.num(stop, "lon", 0)) > 5000 ? 2 : 1;
                return page("<gis><entry area=\"" + area + "\" qual=\"1\"/></gis>");
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- coupons

    static Coupon coupon(TicketServer s, Req r) {
        Coupon c = s.coupons.get(r.txt("couponCode").trim().toUpperCase());
        if (c == null) throw new Fail(1, "Der Gutscheincode ist ungueltig.", true);
        if (c.cashedBy != null) throw new Fail(1, "Der Gutschein wurde bereits eingeloest.", true);
        if (System.currentTimeMillis() > TicketServer.parseTime(c.until, Long.MAX_VALUE)) throw new Fail(1, "Der Gutschein ist abgelaufen.", true);
        return c;
    }

    static String couponXml(String element, TicketServer s, Coupon c, boolean full) {
        Map<String, Object> o = s.org(c.org);
        return e(element, t("value", eur(c.cents)), t("currency", "EUR"), t("dateOfPurchase", c.bought), t("validFromDate", c.bought), t("validUntilDate", c.until),
                t("validRegionToUse", o == null ? "" : Json.str(o, "name")), t("couponCode", c.code),
                full ? t("orgId", c.org) : "", full && c.cashIn != null ? t("cashInDate", c.cashIn) : "");
    }

    static String buyCoupon(TicketServer s, Req r, User u) {
        long c = cents(r.txt("amount"));
        if (c < 100 || c > 5000) throw new Fail(1, "Der Gutscheinwert muss zwischen 1 und 50 EUR liegen.");
        Shop.charge(s, r, u, c, false);
        Coupon k = new Coupon();
        k.code = (s.hex(4) + "-" + s.hex(4) + "-" + s.hex(4)).toUpperCase();
        k.cents = c;
        k.org = r.org("selectedOrganisationId", s);
        k.buyer = u.msisdn;
        long now = System.currentTimeMillis();
        k.bought = day(now);
        // valid to the end of the year three years on
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 3);
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        k.until = day(cal.getTimeInMillis());
        s.coupons.put(k.code, k);
        return page(couponXml("couponPurchaseProcessResponse", s, k, false).replace("<couponPurchaseProcessResponse>",
                "<couponPurchaseProcessResponse>" + t("message", "Vielen Dank fuer Ihren Gutscheinkauf.")));
    }

    // ---------------------------------------------------------------- flex

    static Map<String, Object> flexProduct(TicketServer s, String code) {
        for (Object o : Json.arr(s.regions.get("flexProducts")))
            if (Json.str(Json.obj(o), "code").equals(code) || Json.str(Json.obj(o), "id").equals(code)) return Json.obj(o);
        return null;
    }

    static void requireFlex(User u) {
        if (u == null) throw new Fail(10, "Bitte melden Sie sich an.");
        boolean ok = "ACTIVE".equals(u.flexStatus) || "CANCELLED".equals(u.flexStatus)
                && System.currentTimeMillis() <= TicketServer.parseTime(u.flexEnd + " 23:59", 0);
        if (!ok) throw new Fail(1, "Kein aktives Flex-Abo vorhanden.");
    }

    /** The day a cancellation made today takes effect: the month's end. */
    static String monthEnd() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return day(c.getTimeInMillis());
    }

    static String flexStatus(TicketServer s, User u) {
        StringBuilder b = new StringBuilder();
        for (Object o : Json.arr(s.regions.get("flexProducts"))) {
            Map<String, Object> m = Json.obj(o);
            b.append(e("product", t("productCode", Json.str(m, "code")), t("productId", Json.str(m, "id")), t("productName", Json.str(m, "name"))));
        }
        String active = u.flexStatus == null ? "" : e("activeSubscription", t("endDate", "ACTIVE".equals(u.flexStatus) ? monthEnd() : u.flexEnd), t("productId", Json.str(flexProduct(s, u.flexProduct), "id")), t("status", u.flexStatus));
        return page(e("getSubscriptionStatusProcessResponse", active, e("availableProducts", b)));
    }

    // ---------------------------------------------------------------- abo

    static String aboStatus(TicketServer s, User u) {
        boolean present = false;
        for (Tkt k : u.tickets) present |= k.id.equals(u.aboTicketId) && "0".equals(k.status);
        // the client shows the message for a pending or rejected transfer and as the reason a change or a start next month is refused
        String message = "TRANSFER_REQUESTED".equals(u.aboStatus) ? "Die Uebertragung auf Chipkarte " + u.aboChipCard + " wird geprueft."
                : "TRANSFER_REJECTED".equals(u.aboStatus) ? "Die Chipkarte " + u.aboChipCard + " konnte nicht uebertragen werden."
                : "CHANGE_DISABLED".equals(u.aboStatus) ? "Ein Abo-Wechsel ist erst zum naechsten Monat moeglich."
                : "NEXT_MONTH_DISABLED".equals(u.aboStatus) ? "Ein neues Abo kann fruehestens zum uebernaechsten Monat beginnen." : "";
        return page(e("getAboContractStatusProcessResponse", t("status", "OK"), t("message", message),
                t("subscriptionStatus", u.aboStatus), t("ticketType", u.aboType), t("wswAboTicketId", u.aboTicketId), t("wswAboTicketPresent", present)));
    }

    // ---------------------------------------------------------------- SachsenMobil

    /** Passengers asked for: the iterations of the per-traveller selection the client sends back. */
    static int passengers(String text) {
        Matcher m = Pattern.compile("\"?(passengerCount|numberOfPassengers|passengers|numberIterations)\"?\\s*[:>]\\s*\"?(\\d+)").matcher(text);
        int n = 1;
        while (m.find()) n = Math.max(n, Integer.parseInt(m.group(2)));
        return n;
    }

    /** The menu a SachsenMobil connection carries (ppeParameters): one traveller section per passenger, adult or child. */
    static String ppeMenu() {
        Map<String, Object> group = Json.map("groupId", 1, "name", "Reisender", "groupType", "Selection", "forUserSelection", true, "inputItems", List.of(),
                "ticketCollections", List.of(), "items", List.of(Json.map("index", 0, "name", "Erwachsener", "value", "\"ERWACHSENER\""),
                        Json.map("index", 1, "name", "Kind", "value", "\"KIND\"")));
        Map<String, Object> sel = Json.map("toIterate", true, "defaultSelection", List.of(0), "binding", "SACHSENMOBIL_REISENDER", "groups", List.of(1),
                "validSelections", List.of(List.of(0, 1)));
        return Json.write(Json.map("outputBindings", List.of(), "groups", List.of(group), "selections", List.of(sel), "rawSelections", List.of(sel),
                "rawGroups", List.of(group)));
    }

    /** Offers computed from the passenger count and the connection's price level, as the ParamsMenu JSON the client reads:
     *  group 2 lists the offers, group 3 (type Ticket) holds one ticket collection per offer. */
    static String offers(TicketServer s, Req r) {
        int n = passengers(TicketServer.txt(r.data, "data"));
        Matcher lm = Pattern.compile("\"level\"\\s*:\\s*(\\d+)").matcher(r.txt("ppeJsonConnection"));
        int level = lm.find() ? Integer.parseInt(lm.group(1)) : 1;
        List<Object> items = new ArrayList<>(), colls = new ArrayList<>(), valid = new ArrayList<>();
        String[][] kinds = {{"EINZEL", "Einzelfahrt", "300"}, {"TAGES", "Tageskarte", "800"}};
        for (int i = 0; i < kinds.length; i++) {
            long c = Long.parseLong(kinds[i][2]) * level;
            List<Object> tickets = new ArrayList<>();
            for (int p = 1; p <= n; p++) {
                tickets.add(Json.map("id", kinds[i][0] + "-" + level + "-" + p, "displayText", kinds[i][1] + " Preisstufe " + level, "travelerText", "Reisender " + p,
                        "price", eur(c).replace(',', '.'), "buyable", true, "requiresPersonalData", true, "mainTraveler", p, "forTravelers", List.of(p),
                        "requiredInformationMainTraveler", Json.map("name", true, "birthDate", false)));
            }
            items.add(Json.map("index", i, "name", kinds[i][1] + " fuer " + n + " Person(en)", "value", "\"" + kinds[i][0] + "\"",
                    "priceTag", eur(c * n), "subtext", "Preisstufe " + level));
            colls.add(Json.map("index", i, "value", List.of(kinds[i][0]), "tickets", tickets));
            valid.add(List.of(i, i, i, i));
        }
        Map<String, Object> offerGroup = Json.map("groupId", 2, "name", "Angebote", "groupType", "Selection", "items", items, "forUserSelection", true,
                "inputItems", List.of(), "ticketCollections", List.of());
        Map<String, Object> ticketGroup = Json.map("groupId", 3, "name", "Tickets", "groupType", "Ticket", "items", List.of(), "forUserSelection", false,
                "inputItems", List.of(), "ticketCollections", colls);
        Map<String, Object> sel = Json.map("toIterate", false, "binding", "SACHSENMOBIL_ANGEBOT", "offerReference", 2, "groups", List.of(2, 3), "validSelections", valid);
        return Json.write(Json.map("outputBindings", List.of(), "groups", List.of(offerGroup, ticketGroup), "selections", List.of(sel), "rawSelections", List.of(sel),
                "rawGroups", List.of(offerGroup, ticketGroup)));
    }

    static long ticketsCents(String json) {
        long sum = 0;
        Matcher m = Pattern.compile("\"price\"\\s*:\\s*\"?([0-9]+[,.][0-9]{2})").matcher(json);
        while (m.find()) sum += cents(m.group(1));
        return sum;
    }

    static String sachsenPrice(TicketServer s, Req r) {
        String tickets = r.txt("tickets");
        long c = ticketsCents(tickets);
        if (c == 0) throw new Fail(1, "Keine Tickets ausgewaehlt");
        return page(e("priceInfoSachsenOffers", t("tickets", tickets), e("offers", e("priceresponse", t("preis", eur(c)), t("waehrung", "EUR")))));
    }

    static String sachsenPurchase(TicketServer s, Req r) {
        User u = Account.pinChecked(r);
        String tickets = r.txt("ticket");
        long c = ticketsCents(tickets);
        if (c == 0) throw new Fail(1, "Keine Tickets ausgewaehlt");
        Shop.Sel x = new Shop.Sel();
        x.org = r.org("orgId", s);
        Matcher m = Pattern.compile("\"displayText\"\\s*:\\s*\"([^\"]+)\"").matcher(tickets);
        x.name = "SachsenMobil " + (m.find() ? m.group(1) : "Ticket");
        x.cents = c;
        x.start = System.currentTimeMillis();
        x.end = x.start + Shop.DAY;
        x.time = 1;
        x.area = x.comf = x.qual = 0;
        StringBuilder names = new StringBuilder();
        // the passengers travel as JSON text: {"passengers":[{"number":0,"name":..,"lastName":..,"birthday":..}]}
        Matcher p = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"lastName\"\\s*:\\s*\"([^\"]*)\"").matcher(r.txt("passengers"));
        while (p.find()) names.append(names.length() > 0 ? ", " : "").append(p.group(1)).append(' ').append(p.group(2));
        x.desc = x.name + "#01=" + x.name + "#02=SachsenMobil" + (names.length() > 0 ? "#03=" + names : "");
        if (Shop.charge(s, r, u, c, true)) {
            return Shop.psp(s, r, q -> {
                Shop.charge(s, r, u, c, false);
                return Shop.issuePages(s, u, x);
            });
        }
        Shop.charge(s, r, u, c, false);
        Tkt k = Shop.issue(s, u, x);
        k.kind = "sachsen";
        return Shop.agPage(k, "ticketErwerbsProzessResponse");
    }
}
