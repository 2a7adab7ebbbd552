// Test/development stand-in for the ticket server the app talks to: sign-in, registration, PIN,
// personal data and payment-method processes, answered from the stand-in's in-memory users (not
// the real service). Sign-in accepts only a registered user whose PIN or token matches.
package stubserver;

import static stubserver.TicketServer.e;
import static stubserver.TicketServer.eur;
import static stubserver.TicketServer.kids;
import static stubserver.TicketServer.page;
import static stubserver.TicketServer.t;

import java.util.Map;

import org.w3c.dom.Element;

import stubserver.TicketServer.Fail;
import stubserver.TicketServer.PayMethod;
import stubserver.TicketServer.Req;
import stubserver.TicketServer.User;

final class Account {
    private Account() {
    }

    /** Request element names mapped to the names of the stored personal data. */
    private static final String[][] NAMES = {{"surname", "name"}, {"salutation", "anrede"}, {"place", "city"}, {"houseNumber", "houseNr"},
            {"postCode", "postalCode"}, {"mobilePhone", "phoneNumber"}, {"geburtsDatum", "birthDate"}, {"vorname", "vorname"},
            {"anrede", "anrede"}, {"birthDate", "birthDate"}, {"email", "email"}, {"city", "city"}, {"postalCode", "postalCode"}, {"street", "street"},
            {"houseNr", "houseNr"}, {"addInfo", "addInfo"}, {"country", "country"}, {"cmType", "cmType"}, {"cmNumber", "cmNumber"}, {"phoneNumber", "phoneNumber"}};

    static String handle(TicketServer s, Req r) {
        switch (r.act) {
            case "web.RegisterProzess": return register(s, r);
            case "web.NewRegisterProcess": return newRegister(s, r);
            case "web.RequestPINProcess": return requestPin(s, r);
            case "web.RetrieveNewPinProzess": return retrievePin(s, r);
            case "generic.FetchControlQuestionProcess": {
                StringBuilder b = new StringBuilder();
                for (Object q : Json.arr(s.regions.get("questions"))) b.append(e("question", t("id", Json.str(Json.obj(q), "id").replaceFirst("^BF_", "")), t("value", Json.str(Json.obj(q), "text"))));
                return page(e("controlQuestionResponse", b));
            }
            case "generic.ChangePinProzess": {
                User u = Processes.login(r);
                String md5 = r.txt("changePin").toLowerCase();
                if (md5.length() != 32) throw new Fail(1, "Ungueltige PIN");
                u.pinMd5 = md5;
                u.pin = null;
                for (int i = 0; i < 100000 && u.pin == null; i++) {
                    String p = i < 10000 ? String.format("%04d", i) : String.valueOf(i);
                    if (TicketServer.md5(p).equals(md5)) u.pin = p;
                }
                return page(e("changePinResponse", t("status", "OK")));
            }
            case "generic.ChangeUserDataProcess": {
                User u = Processes.login(r);
                if (r.has("setUserData")) store(u, r.el("setUserData"));
                return page(e("changeUserDataResponse", userData(u)));
            }
            case "web.SetCustomerProcess": {
                User u = Processes.login(r);
                store(u, r.data);
                return page(e("setCustomerProcessResponse", t("success", "true")));
            }
            case "web.CheckUserCompletedProcess": {
                User u = Processes.login(r);
                boolean user = filled(u, "vorname", "name", "birthDate", "email"), adr = filled(u, "street", "postalCode", "city");
                return page(e("checkUserCompletedProcessResponse", t("userCompleted", user ? "OK" : "NOT_COMPLETED"), t("addressCompleted", adr ? "OK" : "NOT_COMPLETED")));
            }
            case "web.CheckCustomerRegisteredProcess": {
                User u = Processes.login(r);
                boolean reg = u.logpayCustomer;
                for (PayMethod m : u.methods) reg |= "LOGPAY".equals(m.system);
                return page(e("checkCustomerRegisteredProcessResponse", t("status", reg ? "OK" : "NOT_REGISTERED")));
            }
            case "web.FetchOrganisationFeaturesProcess": return features(s, r);
            case "web.FetchPaymentMethodsUnifiedProcess":
            case "flexticket.FetchFlexTicketSubscriptionPaymentMethodsProcess": return methods(s, r, "fetchPaymentMethodsUnifiedResponse", true);
            case "abo.FetchAboPaymentMethodsProcess": return methods(s, r, "fetchAboPaymentMethodsResponse", false);
            case "cibo.FetchCiboPaymentMethodsProcess": return methods(s, r, "fetchCiboPaymentMethodsResponse", false);
            case "web.FetchUserDirectPaymentProcess":
            case "web.FetchOrgDirectPaymentProcess":
                return page(e("directPaymentMethods", "<DIRECT_PAYMENT_CREDIT_CARD/><DIRECT_PAYMENT_PAYPAL_EXPRESS/><DIRECT_PAYMENT_GOOGLE_PAY/>"));
            case "web.AddPaymentMethodUnifiedProcess": return addMethod(s, r, "addPaymentMethodProcessResponse");
            case "logpay.CheckoutCustomerMethodProcess": return addMethod(s, r, "checkoutCustomerMethodProcessResponse");
            case "generic.ConfirmCustomerProcess": {
                User u = Processes.login(r);
                String k = r.txt("kundeId");
                if (u.kundeIdPending == null || !u.kundeIdPending.equals(k)) throw new Fail(1, "Unbekannter Kunde " + k);
                PayMethod pre = "PREPAY".equals(u.pendingType) ? Shop.method(u, "PREPAY") : null;
                if (pre != null) {
                    if (!s.paying) throw new Fail(402, "Die Aufladung wurde nicht ausgefuehrt (Zahlung abgelehnt).");
                    pre.balance += 2000;
                } else {
                    addLogpay(s, u, u.pendingType);
                }
                u.logpayCustomer = true;
                u.kundeIdPending = null;
                return page(e("confirmCustomerProcessResponse", t("success", "true")));
            }
            case "logpay.CancelCustomerProcess": {
                User u = Processes.login(r);
                u.kundeIdPending = null;
                return page(e("cancelCustomerProcessResponse", t("success", "true")));
            }
            case "web.DeletePaymentMethodUnifiedProcess": {
                User u = Processes.login(r);
                PayMethod m = Shop.method(u, r.txt("paymentMethodId"));
                if (m == null) throw new Fail(1, "Zahlungsart nicht gefunden");
                u.methods.remove(m);
                return page(e("deletePaymentMethodUnifiedResponse", t("success", "true")));
            }
            case "logpay.SelectFavoritePaymentMethodProcess": {
                User u = Processes.login(r);
                String id = r.txt("paymentMethodId").isEmpty() ? r.txt("id") : r.txt("paymentMethodId");
                for (PayMethod m : u.methods) m.favorite = m.id.equals(id);
                return page(e("selectFavoritePaymentMethodProcessResponse", t("success", "true")));
            }
            case "logpay.FetchMerchantIdProcess":
                return page(e("fetchMerchantIdProcessResponse", t("merchantId", Json.str(Processes.org(s, r.org("orgId", s)), "merchantId"))));
            case "paypal.GenerateClientTokenProcess":
                return page(e("generateClientTokenProcessResponse", t("clientToken", "sandbox_stub_" + s.hex(24))));
            case "logpay.CheckoutLogpayDirectPaymentProcess": return checkoutDirect(s, r);
            case "generic.DirektPaymentProcess": {
                String ref = s.nextId("REF");
                if (!s.paying) return page(e("direktPaymentResponse", t("responseCode", "12"), t("responseData", "Zahlung abgelehnt"), t("paymentRef", "")));
                s.directPayments.put(ref, true);
                return page(e("direktPaymentResponse", t("responseCode", "0"), t("responseData", "OK"), t("paymentRef", ref)));
            }
            case "web.CloseAccountProcess": {
                User u = Processes.login(r);
                s.users.remove(u.msisdn);
                s.tokens.values().removeIf(x -> x == u);
                return page(e("closeAccountProcess", t("success", "true"), t("message", "Ihr Konto wurde geloescht.")));
            }
            case "generic.RegisterNotificationIdProzess": {
                User u = Processes.login(r);
                u.notificationIds.add(TicketServer.txt(r.data, "data"));
                return page(e("registerNotificationIdResponse", t("success", "true")));
            }
            case "web.GetEntitlementStatusProcess":
            case "web.DeleteEntitlementProcess": {
                User u = r.user != null ? r.user : s.users.get(r.txt("user"));
                if (u == null) throw new Fail(10, "Bitte melden Sie sich an.");
                if (r.act.startsWith("web.Delete")) u.entitlement = "MISSING";
                boolean can = "ACTIVE".equals(u.entitlement) || "EXPIRING".equals(u.entitlement);
                return page(e("getEntitlementInfoProcessResponse", t("status", u.entitlement), t("canBuy", can)));
            }
            default:
                return Extras.handle(s, r);
        }
    }

    // ---------------------------------------------------------------- sign-in and registration

    static String unlock(TicketServer s, Req r) {
        User u = pinChecked(r);
        return page(e("nutzerFreischaltenResponse", t("freischaltCode", u.msisdn), t("cryptoKey", u.key), t("orgId", u.org), t("agbs", "1")));
    }

    /** The user whose PIN (hash) or token the request carries; the login's refusal otherwise (sign-in and purchases). */
    static User pinChecked(Req r) {
        if (r.user == null) throw new Fail(3, "Anmeldung fehlgeschlagen: Rufnummer oder PIN falsch.");
        return r.user;
    }

    static String register(TicketServer s, Req r) {
        String mode = r.txt("mode");
        if ("0".equals(mode) || mode.isEmpty() && !r.has("mob")) {
            StringBuilder q = new StringBuilder();
            for (Object o : Json.arr(s.regions.get("questions"))) q.append("<").append(Json.str(Json.obj(o), "id")).append(" displayName=\"")
                    .append(TicketServer.esc(Json.str(Json.obj(o), "text"))).append("\"/>");
            return page(e("registerProzessResponse", t("mode", "0"),
                    e("kmTypen", "<KM_DPA displayName=\"Personalausweis\"/><KM_REISEPASS displayName=\"Reisepass\"/><KM_EC displayName=\"Bankkarte\"/><KM_FOTOIDENTIFICATION displayName=\"Lichtbildausweis\"/>"),
                    e("bezTypen", "<BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/>"),
                    e("countryList", "<DE displayName=\"Deutschland\"/><AT displayName=\"Oesterreich\"/><CH displayName=\"Schweiz\"/>"),
                    e("kontrollFragen", q), t("agb", r.base + "/portals/web/x/agb.html"), t("ds", r.base + "/portals/web/x/datenschutz.html"), t("abbr", "HT")));
        }
        User u = s.users.get(r.txt("mob").trim());
        if ("10".equals(mode)) {
            // mode 10: a direct buyer, known or new (then registered), gets its client id (its PIN)
            if (u == null) {
                u = s.addUser0(r.txt("mob").trim(), "0000", r.org("kvp", s));
                u.p.put("email", r.txt("email"));
                s.newPin(u);
            }
            return page(e("registerProzessResponse", t("mode", mode), t("err", "OK"), t("procref", s.nextId("R")),
                    t("bezTyp", "BEZ_CREDITCARDDIREKT"), t("clientId", u.pin)));
        }
        if (u == null) return page(e("registerProzessResponse", t("mode", mode.isEmpty() ? "11" : mode), t("procref", s.nextId("R"))));
        return page(e("registerProzessResponse", t("mode", mode.isEmpty() ? "11" : mode), t("err", "OK"), t("procref", s.nextId("R")),
                t("bezTyp", u.methods.isEmpty() ? "BEZ_MNO_BILLING" : "BEZ_LOGPAY"), t("isControlQuestionAvailable", u.p.containsKey("question"))));
    }

    static String newRegister(TicketServer s, Req r) {
        String mob = r.txt("mobilePhone").replaceAll("[^0-9+]", "");
        if (mob.isEmpty()) throw new Fail(1, "Bitte geben Sie Ihre Mobilfunknummer an.");
        if (!"true".equals(r.txt("agbAccepted"))) throw new Fail(1, "Bitte akzeptieren Sie die AGB.");
        if (s.users.containsKey(mob)) throw new Fail(1, "Diese Mobilfunknummer ist bereits registriert.");
        User u = s.addUser0(mob, "0000", r.org("orgId", s));
        store(u, r.el("regData") != null ? r.el("regData") : r.data);
        u.p.put("phoneNumber", mob);
        u.p.put("question", r.txt("controlQuestion"));
        u.p.put("answer", r.txt("controlAnswer"));
        s.newPin(u);
        return page(e("newRegisterResponse", t("success", "true")));
    }

    static String requestPin(TicketServer s, Req r) {
        String mob = r.txt("mob").replaceAll("[^0-9+]", "");
        if (mob.length() < 6) return page(e("requestPINProcessResponse", t("returnCode", "INVALID_MOBILE_NUMBER")));
        User u = s.users.get(mob);
        if (u == null) u = s.addUser0(mob, "0000", r.org("kvp", s));
        s.newPin(u);
        return page(e("requestPINProcessResponse", t("returnCode", "PIN_SENT")));
    }

    static String retrievePin(TicketServer s, Req r) {
        User u = s.users.get(r.txt("mob").replaceAll("[^0-9+]", ""));
        if (u == null) return page("<retrievePinProzessResponse>2</retrievePinProzessResponse>");
        String q = u.p.getOrDefault("question", ""), a = u.p.getOrDefault("answer", "");
        if (!q.replaceFirst("^BF_", "").equals(r.txt("question").replaceFirst("^BF_", "")) || !a.equalsIgnoreCase(r.txt("answer"))) return page("<retrievePinProzessResponse>1</retrievePinProzessResponse>");
        s.newPin(u);
        return page("<retrievePinProzessResponse>0</retrievePinProzessResponse>");
    }

    // ---------------------------------------------------------------- personal data

    static void store(User u, Element src) {
        if (src == null) return;
        // personal data (setUserData, regData) names the first name "vorname" and the last name "name";
        // the LogPay processes name the first name "name" and the last name "surname"
        Element name = TicketServer.el(src, "name");
        if (name != null && name != src) u.p.put(TicketServer.el(src, "vorname") != null ? "name" : "vorname", name.getTextContent().trim());
        for (String[] n : NAMES) {
            Element v = TicketServer.el(src, n[0]);
            if (v != null && kids(v).isEmpty() && v != src) u.p.put(n[1], v.getTextContent().trim().replaceAll("^(\\d{4}-\\d{2}-\\d{2})T.*", "$1"));
        }
    }

    static boolean filled(User u, String... keys) {
        for (String k : keys) if (u.p.getOrDefault(k, "").isEmpty()) return false;
        return true;
    }

    static String userData(User u) {
        Map<String, String> p = u.p;
        return e("userData", t("anrede", p.getOrDefault("anrede", "")), t("name", p.getOrDefault("name", "")), t("vorname", p.getOrDefault("vorname", "")),
                t("phoneNumber", u.msisdn), t("birthDate", p.getOrDefault("birthDate", "")), t("email", p.getOrDefault("email", "")),
                e("adress", t("city", p.getOrDefault("city", "")), t("postalCode", p.getOrDefault("postalCode", "")), t("street", p.getOrDefault("street", "")),
                        t("houseNr", p.getOrDefault("houseNr", "")), t("addInfo", p.getOrDefault("addInfo", "")), t("country", p.getOrDefault("country", "DE"))),
                e("controlMedia", t("cmType", p.getOrDefault("cmType", "KM_DPA")), t("cmNumber", p.getOrDefault("cmNumber", ""))));
    }

    // ---------------------------------------------------------------- payment methods

    static String features(TicketServer s, Req r) {
        int org = r.org("orgId", s);
        String base = r.base + "/api/oauth/web-view/de/";
        return page(e("fetchOrganisationFeaturesProcessResponse", t("orgId", org), t("logpayEnabled", "true"), t("paypalEnabled", "true"),
                t("googlePayEnabled", "true"), t("couponsEnabled", "true"), t("aboEnabled", "true"), t("aboManagementEnabled", "true"), t("flexTicketEnabled", org == 54), t("logpayConfigured", org == 54), t("ciboEnabled", s.cibo), t("limitedAccessToken", s.cibo),
                t("sessionValid", r.user != null),
                e("paymentConfig", t("isEnabled", "true"), t("orderLink", base + "order"), t("profileLink", base + "profile"),
                        t("registerLink", r.base + "/api/oauth/user/register"), t("subscriptionsLink", base + "subscriptions"))));
    }

    static String methods(TicketServer s, Req r, String element, boolean withCoupon) {
        User u = Processes.login(r);
        StringBuilder b = new StringBuilder();
        int order = 0;
        for (PayMethod m : u.methods) {
            String detail = "";
            if ("POSTCC".equals(m.type)) detail = e("creditCard", t("pan", m.ref), t("expiry", "202912"), t("holder", u.p.getOrDefault("vorname", "") + " " + u.p.getOrDefault("name", "")), t("issuer", m.issuer));
            else if ("POSTDD".equals(m.type)) detail = e("bankDetails", t("iban", m.ref), t("holder", u.p.getOrDefault("name", "")), t("bank", "Talbacher Sparkasse"));
            else if ("PAYPAL".equals(m.system)) detail = t("paypalEmail", m.email) + t("billingAgreement", "PAYPAL".equals(m.type));
            b.append(e("paymentMethod", t("id", m.id), t("paymentSystem", m.system), t("type", m.type), m.logpayId.isEmpty() ? "" : t("logpayId", m.logpayId), t("fetchOrder", order++),
                    t("favorite", m.favorite), t("isDefault", order == 1), "PREPAY".equals(m.type) ? t("accountBalanceValue", eur(m.balance).replace(',', '.') + "€") + t("balance", eur(m.balance)) : "", detail));
        }
        if (withCoupon && u.couponCents > 0)
            b.append(e("paymentMethod", t("id", "C" + u.msisdn), t("paymentSystem", "COUPON"), t("type", "COUPON"), t("balance", eur(u.couponCents)), t("currency", "EUR")));
        return page(e(element, b));
    }

    static PayMethod addLogpay(TicketServer s, User u, String type) {
        PayMethod m = new PayMethod();
        m.id = s.nextId("PM");
        m.logpayId = s.nextId("LP");
        m.system = "LOGPAY";
        m.type = type == null || type.isEmpty() ? "POSTCC" : type;
        m.ref = "POSTDD".equals(m.type) ? "DE89 **** **** **** **" + (s.seq % 100) : "4111********" + (1000 + s.seq % 9000);
        u.methods.add(m);
        return m;
    }

    static PayMethod addMonheimPass(TicketServer s, User u) {
        PayMethod m = new PayMethod();
        m.id = s.nextId("PM");
        m.logpayId = "";
        m.system = "MONHEIM_PASS";
        m.type = "MHP";
        u.methods.add(m);
        return m;
    }

    static String addMethod(TicketServer s, Req r, String element) {
        User u = Processes.login(r);
        if (r.has("nonce") || r.has("paypal_email")) {
            PayMethod m = new PayMethod();
            m.id = s.nextId("PM");
            m.logpayId = "";
            m.system = "PAYPAL";
            m.type = "1".equals(r.txt("mode")) ? "PAYPALPEXPRESS" : "PAYPAL";
            m.email = r.txt("paypal_email").isEmpty() ? u.p.getOrDefault("email", "") : r.txt("paypal_email");
            u.methods.add(m);
            return page(e(element, t("success", "true"), t("paymentMethodId", m.id)));
        }
        String type = r.txt("logpayPaymentMethod");
        String k = s.nextId("K");
        u.kundeIdPending = k;
        u.pendingType = type;
        return page(e(element, t("redirectUrl", r.base + "/logpay/customer?kundeId=" + k + "&type=" + type), t("kundeId", k)));
    }

    static String checkoutDirect(TicketServer s, Req r) {
        if (!"true".equals(r.txt("agbAccepted")) && r.has("agbAccepted")) throw new Fail(1, "Bitte akzeptieren Sie die AGB.");
        String alias = s.nextId("G");
        String secret = s.hex(12);
        User g = s.addUser0(alias, secret, r.org("orgId", s));
        g.guest = true;
        store(g, r.data);
        String pay = s.nextId("DP");
        s.directPayments.put(pay, false);
        String url = r.base + "/logpay/ccdp?paymentId=" + pay + ("1".equals(r.txt("mode")) ? "&mode=paypal" : "") + "&amount=" + r.txt("price");
        return page(e("checkoutPaymentResponse", t("accountAlias", alias), t("accountMd5", g.pinMd5), t("paymentId", pay), t("redirectUrl", url), t("needToCheckout", "true")));
    }
}
