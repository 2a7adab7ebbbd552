// Test/development stand-in for the ticket server the app talks to: the REST endpoints (CiBo
// orders and limited token, ABOToken), the OAuth login page and token endpoint, the multipart
// entitlement upload, plain HTML pages for the web views (payment pages, 3-D Secure, help pages)
// and the optional TLS listener with a self-signed certificate (not the real service).
package stubserver;

import static stubserver.TicketServer.esc;
import static stubserver.TicketServer.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.TicketServer.User;

final class Web {
    private Web() {
    }

    static final String OIDC = "/protocol/openid-connect/";

    static void handle(TicketServer s, HttpExchange x, String path, byte[] body) throws IOException {
        String m = x.getRequestMethod();
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if ("POST".equals(m) && String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
            q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        synchronized (s) {
            if (path.endsWith("/portals/entitlement")) entitlement(s, x, body);
            else if (path.equals("/api/v1/orders/reserve/3ds")) {
                String o = TicketServer.base(x) + "/api/v1/orders/reserve/", id = esc(q.getOrDefault("orderId", ""));
                html(x, "3-D Secure", "<a class=\"b\" id=\"ok\" href=\"" + o + "confirm?orderId=" + id + "\">Bestaetigen</a><a class=\"b\" id=\"fail\" href=\"" + o + "error?orderId=" + id + "\">Abbrechen</a>");
            } else if (path.startsWith("/api/v1/orders/reserve/")) html(x, "Zahlung " + path.substring(path.lastIndexOf('/') + 1), "<p>Vorgang abgeschlossen.</p>");
            else if (path.equals("/api/v1/orders/reserve")) reserve(s, x, body);
            else if (path.equals("/api/v1/orders/cancelActive")) cancelActive(s, x);
            else if (path.equals("/api/v1/jwt/limitedToken")) limitedToken(s, x);
            else if (path.endsWith("/subscriptions/ABOToken")) aboToken(s, x, body);
            else if (path.contains(OIDC)) oauth(s, x, path.substring(path.indexOf(OIDC) + OIDC.length()), q);
            else page(s, x, path, q, "POST".equals(m));
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void json(HttpExchange x, int code, Object o) throws IOException {
        send(x, code, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange x, String title, String body) throws IOException {
        String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:16px}a.b,button{display:block;margin:12px 0;padding:12px;background:#1A6FB0;color:#fff;"
                + "text-align:center;text-decoration:none;border:0;width:100%}</style></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        send(x, 200, "text/html; charset=UTF-8", h.getBytes(StandardCharsets.UTF_8));
    }

    static String bearer(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        if (a == null) return "";
        return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a.trim();
    }

    /** A user from an access or limited token, or from a PIN (plain or MD5) when it is unique. */
    static User user(TicketServer s, String cred) {
        if (cred == null || cred.isEmpty()) return null;
        // The lookup does not read the exp claim of the token, so a token found here is accepted
        // whatever time it names, although the token responses announce 3600 seconds.
        User u = s.tokens.get(cred);
        if (u != null) return u;
        User found = null;
        for (User v : s.users.values()) {
            if (cred.equals(v.pin) || cred.equalsIgnoreCase(v.pinMd5)) {
                if (found != null) return null;
                found = v;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- REST

    static void entitlement(TicketServer s, HttpExchange x, byte[] body) throws IOException {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int bi = type.indexOf("boundary=");
        if (bi < 0) { send(x, 400, "text/plain", "Multipart erwartet".getBytes(StandardCharsets.UTF_8)); return; }
        String boundary = "--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        int files = 0;
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int he = part.indexOf("\r\n\r\n");
            if (he < 0) continue;
            String head = part.substring(0, he), val = part.substring(he + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            if (head.contains("filename=")) {
                if (val.length() > 5 * 1024 * 1024) { send(x, 413, "text/plain", "Datei zu gross".getBytes(StandardCharsets.UTF_8)); return; }
                files++;
            } else fields.put(n.group(1), val.trim());
        }
        User u = user(s, fields.getOrDefault("scode", ""));
        if (u == null) { send(x, 401, "text/plain; charset=UTF-8", "Nicht angemeldet".getBytes(StandardCharsets.UTF_8)); return; }
        if (files == 0) { send(x, 400, "text/plain; charset=UTF-8", "Keine Datei erhalten".getBytes(StandardCharsets.UTF_8)); return; }
        u.entitlement = "INCHECK";
        send(x, 200, "text/plain; charset=UTF-8", ("OK " + files + " Datei(en) fuer " + fields.getOrDefault("ticketType", "") + " erhalten").getBytes(StandardCharsets.UTF_8));
    }

    static void reserve(TicketServer s, HttpExchange x, byte[] body) throws IOException {
        User u = user(s, bearer(x));
        if (u == null) { json(x, 401, Json.map("message", "Nicht angemeldet", "code", "unauthorized")); return; }
        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        Map<String, Object> p = Json.obj(req.get("checkInPayload")), pm = Json.obj(req.get("paymentMethod"));
        if (!u.cibo.isEmpty()) { json(x, 400, Json.map("message", "Es gibt bereits einen aktiven Check-in.", "code", "user.has.active.order")); return; }
        if (Json.str(p, "StopId").isEmpty()) { json(x, 400, Json.map("message", "Keine Haltestelle gewaehlt.", "code", "stop.missing")); return; }
        if (!s.paying) { json(x, 400, Json.map("message", "Die Zahlung wurde abgelehnt.", "code", "payment.declined")); return; }
        String order = s.nextId("ORD");
        u.cibo = order;
        String psp = Json.str(pm, "type").toUpperCase().contains("CREDIT") || Json.str(pm, "type").toUpperCase().contains("POSTCC")
                ? TicketServer.base(x) + "/api/v1/orders/reserve/3ds?orderId=" + order : "";
        json(x, 200, Json.map("orderId", order, "urlToPsp", psp));
    }

    static void cancelActive(TicketServer s, HttpExchange x) throws IOException {
        User u = user(s, bearer(x));
        if (u == null) { json(x, 401, Json.map("message", "Nicht angemeldet", "code", "unauthorized")); return; }
        u.cibo = "";
        send(x, 200, "application/json", new byte[0]);
    }

    static void limitedToken(TicketServer s, HttpExchange x) throws IOException {
        User u = user(s, bearer(x));
        if (u == null) { json(x, 401, Json.map("message", "Nicht angemeldet", "code", "unauthorized")); return; }
        String tok = jwt(s, u, "limited");
        s.tokens.put(tok, u);
        json(x, 200, Json.map("accessToken", tok, "expiresIn", 3600));
    }

    static void aboToken(TicketServer s, HttpExchange x, byte[] body) throws IOException {
        User u = user(s, bearer(x));
        if (u == null) { json(x, 401, Json.map("message", "Bitte melden Sie sich an.", "code", 401)); return; }
        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8).isEmpty() ? "{}" : new String(body, StandardCharsets.UTF_8)));
        String tok = jwt(s, u, "abo");
        s.tokens.put(tok, u);
        String lang = "en".equals(Json.str(req, "language")) ? "en" : "de";
        json(x, 200, Json.map("token", tok, "aboURL", TicketServer.base(x) + "/api/oauth/web-view/" + lang + "/subscriptions?kvp=" + Json.str(req, "kvpId"),
                "screenText", "Abo-Verwaltung fuer " + u.msisdn));
    }

    static String jwt(TicketServer s, User u, String kind) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // The header names HS256, but the third part built below is the Base64 of an MD5 digest of
        // header, body and the user's key, not the HMAC-SHA256 signature that JWT defines for
        // HS256, so a client that verifies the signature will not accept these tokens.
        String head = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b.encodeToString(Json.write(Json.map("sub", u.msisdn, "kind", kind, "jti", s.hex(16),
                "exp", System.currentTimeMillis() / 1000 + 3600)).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b.encodeToString(TicketServer.md5(head + body + u.key).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- OAuth

    static void oauth(TicketServer s, HttpExchange x, String what, Map<String, String> q) throws IOException {
        if (what.startsWith("auth")) {
            if ("POST".equals(x.getRequestMethod())) {
                User u = s.users.get(q.getOrDefault("username", "").trim());
                if (u != null && q.getOrDefault("password", "").equals(u.pin)) {
                    String code = s.hex(24);
                    s.authCodes.put(code, new String[]{u.msisdn, q.getOrDefault("code_challenge", ""), q.getOrDefault("redirect_uri", "")});
                    String redirect = q.getOrDefault("redirect_uri", "auth://callback");
                    // The redirect carries only the code: state, though it is posted back through
                    // the hidden field, is not added, whereas OAuth 2.0 returns state with the
                    // code whenever the client sent one.
                    x.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                    send(x, 302, "text/plain", new byte[0]);
                    return;
                }
                q.put("error", "Rufnummer oder PIN falsch.");
            }
            StringBuilder hidden = new StringBuilder();
            for (String k : List.of("client_id", "redirect_uri", "code_challenge", "orgId", "state"))
                hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.getOrDefault(k, ""))).append("\"/>");
            html(x, "Anmelden", (q.containsKey("error") ? "<p style=\"color:#b00\">" + esc(q.get("error")) + "</p>" : "")
                    + "<form method=\"post\" action=\"auth\">" + hidden + "<p>Mobilfunknummer<br/><input name=\"username\" id=\"username\"/></p>"
                    + "<p>PIN<br/><input name=\"password\" id=\"password\" type=\"password\"/></p><button type=\"submit\" id=\"login\">Anmelden</button></form>");
            return;
        }
        if (what.startsWith("token")) {
            User u = null;
            String grant = q.getOrDefault("grant_type", "");
            if ("authorization_code".equals(grant)) {
                String[] c = s.authCodes.remove(q.getOrDefault("code", ""));
                // Only the PKCE challenge is checked here: the redirect_uri stored with the code
                // (c[2]) and the client_id are not compared with this token request, while OAuth
                // 2.0 requires the redirect_uri to match when the authorization request sent one.
                if (c != null && (c[1].isEmpty() || c[1].equals(s256(q.getOrDefault("code_verifier", ""))))) u = s.users.get(c[0]);
            } else if ("refresh_token".equals(grant)) {
                u = s.refreshTokens.remove(q.getOrDefault("refresh_token", ""));
            }
            if (u == null) { json(x, 400, Json.map("error", "invalid_grant", "error_description", "Code oder Token ungueltig", "errorCode", 400)); return; }
            String access = jwt(s, u, "access"), refresh = jwt(s, u, "refresh");
            s.tokens.put(access, u);
            s.refreshTokens.put(refresh, u);
            json(x, 200, Json.map("access_token", access, "token_type", "Bearer", "refresh_token", refresh, "expires_in", 3600, "scope", "openid"));
            return;
        }
        if (what.startsWith("logout")) {
            User u = s.refreshTokens.remove(q.getOrDefault("refresh_token", ""));
            if (u != null) s.tokens.values().removeIf(v -> v == u);
            send(x, 204, "text/plain", new byte[0]);
            return;
        }
        send(x, 404, "text/plain", new byte[0]);
    }

    static String s256(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- pages

    static void page(TicketServer s, HttpExchange x, String path, Map<String, String> q, boolean post) throws IOException {
        String base = TicketServer.base(x);
        if (path.startsWith("/psp/challenge")) {
            String id = esc(q.getOrDefault("payId", ""));
            html(x, "3-D Secure", "<p>Bitte bestaetigen Sie die Zahlung.</p><a class=\"b\" id=\"ok\" href=\"" + base + "/psp/PSPSuccess.html?payId=" + id
                    + "\">Bestaetigen</a><a class=\"b\" id=\"fail\" href=\"" + base + "/psp/PSPFail.html?payId=" + id + "\">Abbrechen</a>");
        } else if (path.startsWith("/logpay/customer")) {
            String k = esc(q.getOrDefault("kundeId", ""));
            html(x, "Zahlungsart " + esc(q.getOrDefault("type", "")), "<p>Zahlungsdaten erfassen.</p><a class=\"b\" id=\"ok\" href=\"" + base + "/confirm?kundeId=" + k
                    + "\">Speichern</a><a class=\"b\" id=\"cancel\" href=\"" + base + "/cancel?kundeId=" + k + "\">Abbrechen</a>");
        } else if (path.startsWith("/logpay/ccdp")) {
            String id = q.getOrDefault("paymentId", "");
            if (post) {
                boolean ok = s.directPayments.containsKey(id) && q.getOrDefault("pan", "").replaceAll("\\D", "").length() >= 12;
                if (ok) s.directPayments.put(id, true);
                x.getResponseHeaders().set("Location", base + "/logpay/" + (ok ? "CCDPSuccess" : "CCDPFail") + ".html?paymentId=" + esc(id));
                send(x, 302, "text/plain", new byte[0]);
                return;
            }
            html(x, "Zahlung " + esc(q.getOrDefault("amount", "")) + " EUR", "<form method=\"post\" action=\"" + base + "/logpay/ccdp\"><input type=\"hidden\" name=\"paymentId\" value=\""
                    + esc(id) + "\"/><p>Kartennummer<br/><input name=\"pan\" id=\"pan\"/></p><p>Gueltig bis<br/><input name=\"expiry\" id=\"expiry\"/></p>"
                    + "<button type=\"submit\" id=\"pay\">Bezahlen</button></form><a class=\"b\" id=\"cancel\" href=\"" + base + "/logpay/CCDPFail.html?paymentId=" + esc(id) + "\">Abbrechen</a>");
        } else if (path.contains("/web-view/") || path.contains("/api/oauth/")) {
            User u = user(s, bearer(x));
            html(x, "Abo " + path.substring(path.lastIndexOf('/') + 1), u == null ? "<p>Bitte melden Sie sich an.</p>"
                    : "<p>Angemeldet als " + esc(u.msisdn) + ". Abo-Status: " + esc(u.aboStatus) + "</p>");
        } else {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "").replace(".flow", "");
            html(x, name.isEmpty() ? "HandyTicket" : name, "<p>Informationsseite (" + esc(path) + ") des Testservers.</p>");
        }
    }

    // ---------------------------------------------------------------- TLS

    private static File store;

    /** A PKCS12 key store with a self-signed certificate for the hosts the app names, made once per JVM with keytool. */
    static synchronized File storeFile(TicketServer s) {
        if (store != null && store.isFile()) return store;
        try {
            String fixed = System.getProperty("stubserver.keystore");
            File f = fixed != null ? new File(fixed) : File.createTempFile("stubserver", ".p12");
            if (fixed != null && f.isFile()) return store = f;
            f.delete();
            String san = "SAN=dns:localhost,dns:mobilefare.example,dns:*.mobilefare.example,dns:*.beta.mobilefare.example,dns:*.dev.mobilefare.example,"
                    + "dns:*.test.mobilefare.example,dns:cibo-test.vendor.example,dns:backend11.region-backend.example,dns:vcc-pc-ptd.provider.example,"
                    + "dns:contractor-dev.vendor.example,dns:webpages.example,ip:127.0.0.1";
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubserver test", "-ext", san, "-storetype", "PKCS12",
                    "-keystore", f.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            byte[] out = TicketServer.readAll(p.getInputStream());
            if (p.waitFor() != 0) throw new IOException(new String(out, StandardCharsets.UTF_8));
            if (fixed == null) f.deleteOnExit();
            store = f;
            return f;
        } catch (Exception e) {
            throw new IllegalStateException("keytool failed", e);
        }
    }

    static HttpServer startTls(TicketServer s, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(storeFile(s))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer h = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.tlsHost", "127.0.0.1"), port), 50);
        h.setHttpsConfigurator(new HttpsConfigurator(ctx));
        h.createContext("/", s::serve);
        h.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver-tls"); t.setDaemon(true); return t; }));
        h.start();
        return h;
    }
}
