// Test/development stand-in for the ticket server the app talks to (not the real service).
// It serves the app's data portal (POST {base}/portals/dataportal, mserviceRequest in plain,
// base64 "prefix#..." or RC4 form), the REST/OAuth endpoints and plain web pages, on loopback
// only, with fictional data from stubs/stubserver/data and state kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TicketServer {

    /** A process answer that is an error: sent as mserviceResponse error/code, or as exception/text. */
    static final class Fail extends RuntimeException {
        final int code;
        final boolean exception;
        Fail(int code, String text) { this(code, text, false); }
        Fail(int code, String text, boolean exception) { super(text); this.code = code; this.exception = exception; }
    }

    /** One decoded mserviceRequest process. */
    static final class Req {
        String act, lang, portal, deviceId, alias = "", scode = "", scodeType = "0", base;
        Element data;
        User user;

        String txt(String tag) { return TicketServer.txt(data, tag); }
        Element el(String tag) { return TicketServer.el(data, tag); }
        String attr(String tag, String name) { Element e = el(tag); return e == null ? "" : e.getAttribute(name); }
        boolean has(String tag) { return el(tag) != null; }
        int org(String tag, TicketServer s) {
            try { return Integer.parseInt(txt(tag).trim()); } catch (NumberFormatException e) { return s.defaultOrg(user); }
        }
    }

    static final class PayMethod {
        String id, system, type, logpayId, ref = "", email = "", issuer = "VISA";
        long balance;
        boolean favorite;
    }

    static final class Tkt {
        String id, name, desc, price, from, until, storno, bought, status = "0", info = "", kind = "";
        int kvp, pv, area = 1, time = 1, user = 1, comf = 1, qual = 1;
        long cents;
        boolean confirmed, hidden;
    }

    static final class Coupon {
        String code, buyer, bought, until, cashedBy, cashIn;
        long cents;
        int org;
    }

    static final class User {
        String msisdn, pin, pinMd5, key, kundeIdPending, pendingType;
        int org;
        final Map<String, String> p = new LinkedHashMap<>();
        final List<PayMethod> methods = new ArrayList<>();
        final List<Tkt> tickets = new ArrayList<>();
        final Set<String> newsSeen = new HashSet<>();
        final Set<String> notificationIds = new HashSet<>();
        long couponCents;
        boolean logpayCustomer, guest;
        String flexProduct, flexStatus, flexEnd;
        String aboStatus = "NOT_ACTIVE", aboTicketId = "", aboType = "", aboChipCard = "";
        String entitlement = "MISSING";
        String cibo = "";
    }

    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private final HttpServer http;
    private HttpServer https;
    volatile boolean paying;
    volatile boolean cibo;
    final Random rnd = new Random(20240601L);
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, User> refreshTokens = new HashMap<>();
    final Map<String, String[]> authCodes = new HashMap<>();
    final Map<String, Coupon> coupons = new LinkedHashMap<>();
    final Map<String, Processes.Pending> pending = new HashMap<>();
    final Map<String, Boolean> directPayments = new HashMap<>();
    final Map<String, String> journeys = new HashMap<>();
    int seq = 4711;

    // data beside the server
    final File dataDir;
    final Map<String, Object> regions;
    final Map<Integer, Map<String, Object>> tariff = new HashMap<>();
    final String template;

    private TicketServer(int port) throws IOException {
        dataDir = findData();
        regions = Json.obj(Json.parse(read("regions.json")));
        for (Object o : Json.arr(regions.get("orgs"))) {
            int id = (int) Json.num(Json.obj(o), "id", 0);
            Map<String, Object> t = Json.obj(Json.parse(read("tariff_" + id + ".json")));
            // every ticket type gets the shared parameter titles ("_params") the client requires per item
            Object params = t.remove("_params");
            t.remove("_about");
            for (Object item : Json.arr(Json.obj(t.get("ts")).get("item"))) Json.obj(item).putIfAbsent("params", params);
            tariff.put(id, t);
        }
        template = read("template.html");
        for (Object o : Json.arr(regions.get("users"))) {
            Map<String, Object> m = Json.obj(o);
            User u = addUser0(Json.str(m, "msisdn"), Json.str(m, "pin"), (int) Json.num(m, "org", defaultOrg(null)));
            for (Map.Entry<String, Object> e : m.entrySet()) if (e.getValue() instanceof String) u.p.put(e.getKey(), (String) e.getValue());
            u.p.remove("pin");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
        http.start();
    }

    // ---------------------------------------------------------------- public API

    /** Starts the stand-in on 127.0.0.1 (port 0 = a free port). */
    public static TicketServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new TicketServer(port);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
    }

    /** Billing: every charge answers unpaid until this is set to true. */
    public void setPaying(boolean paying) { this.paying = paying; }

    /** Check-in/be-out: the organisation features announce CiBo (with limited access tokens) when set. */
    public void setCibo(boolean cibo) { this.cibo = cibo; }

    /** Also serves everything over TLS on 127.0.0.1:port with a self-signed certificate (see {@link #trustStore()}). */
    public synchronized TicketServer startTls(int port) throws Exception {
        if (https == null) https = Web.startTls(this, port);
        return this;
    }

    /** Port of the TLS listener, or -1. */
    public int tlsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    /** PKCS12 file (password "changeit") holding the self-signed certificate the TLS listener uses. */
    public String trustStore() { return Web.storeFile(this).getPath(); }

    /** Registers a user (or resets the PIN of an existing one). */
    public synchronized void addUser(String msisdn, String pin) {
        User u = users.get(msisdn);
        if (u == null) addUser0(msisdn, pin, defaultOrg(null));
        else setPin(u, pin);
    }

    /** Gives a user a stored LogPay payment method (POSTDD, POSTCC), or with type MHP a Monheim pass, as if added earlier through the payment pages; its id. */
    public synchronized String addPaymentMethod(String msisdn, String type) {
        return ("MHP".equals(type) ? Account.addMonheimPass(this, users.get(msisdn)) : Account.addLogpay(this, users.get(msisdn), type)).id;
    }

    /** The current PIN of a user, as the SMS would have told it; null for unknown users. */
    public synchronized String pinOf(String msisdn) {
        User u = users.get(msisdn);
        return u == null ? null : u.pin;
    }

    /** Sets the entitlement (YoungTicketPLUS) review state of a user: MISSING, INCHECK, ACTIVE, REJECTED, EXPIRING, EXPIRED. */
    public synchronized void setEntitlement(String msisdn, String status) {
        User u = users.get(msisdn);
        if (u != null) u.entitlement = status;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TicketServer s = start(port);
        if (args.length > 1) s.startTls(Integer.parseInt(args[1]));
        if (args.length > 2) s.setPaying(Boolean.parseBoolean(args[2]));
        System.out.println(s.baseUrl());
        if (s.https != null) System.out.println("TLS on 127.0.0.1:" + s.tlsPort() + ", trust store " + s.trustStore() + " (changeit)");
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- users

    User addUser0(String msisdn, String pin, int org) {
        User u = new User();
        u.msisdn = msisdn;
        u.org = org;
        u.key = hex(16);
        setPin(u, pin);
        users.put(msisdn, u);
        return u;
    }

    void setPin(User u, String pin) {
        u.pin = pin;
        u.pinMd5 = md5(pin);
    }

    String newPin(User u) {
        String pin = String.format("%04d", rnd.nextInt(10000));
        setPin(u, pin);
        System.out.println("[stubserver] SMS to " + u.msisdn + ": your PIN is " + pin);
        return pin;
    }

    int defaultOrg(User u) {
        if (u != null) return u.org;
        return (int) Json.num(Json.obj(Json.arr(regions.get("orgs")).get(0)), "id", 0);
    }

    Map<String, Object> org(int id) {
        for (Object o : Json.arr(regions.get("orgs"))) if ((int) Json.num(Json.obj(o), "id", 0) == id) return Json.obj(o);
        return null;
    }

    String nextId(String prefix) { return prefix + (++seq); }

    String hex(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append("0123456789abcdef".charAt(rnd.nextInt(16)));
        return b.toString();
    }

    // ---------------------------------------------------------------- HTTP

    void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = readAll(x.getRequestBody());
            if (path.endsWith("/portals/dataportal") && "POST".equals(x.getRequestMethod())) {
                String answer;
                synchronized (this) {
                    answer = dataportal(x, body);
                }
                send(x, 200, "text/xml; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                Web.handle(this, x, path, body);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(x, 500, "text/plain; charset=UTF-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] body, String... headers) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i + 1 < headers.length; i += 2) x.getResponseHeaders().set(headers[i], headers[i + 1]);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = x.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toByteArray();
    }

    /** The scheme and host the client used, so links in answers lead back here. */
    static String base(HttpExchange x) {
        String host = x.getRequestHeaders().getFirst("Host");
        String scheme = x instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        return scheme + "://" + (host == null ? "127.0.0.1" : host);
    }

    // ---------------------------------------------------------------- data portal

    private String dataportal(HttpExchange x, byte[] body) {
        String xml;
        try {
            xml = decodeRequest(body);
        } catch (Exception e) {
            // an encrypted request from an unknown identity: tell the app to sign in again
            if ("unbekannte Kennung".equals(e.getMessage())) x.getResponseHeaders().set("action", "LOGOUT");
            return error(1, "Anfrage nicht lesbar: " + e.getMessage());
        }
        Req r = new Req();
        r.base = base(x);
        Element root;
        try {
            root = parseXml(xml);
        } catch (Exception e) {
            try {
                // payload text the client inserts unescaped (e.g. wallet JSON): read a bare '&' as text
                root = parseXml(xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;"));
            } catch (Exception e2) {
                return error(1, "Anfrage ist kein XML: " + e.getMessage());
            }
        }
        Element portal = el(root, "portal"), device = el(root, "device"), proc = el(root, "process");
        if (proc == null) return error(1, "Kein Prozess in der Anfrage");
        r.portal = portal == null ? "" : portal.getAttribute("name");
        r.deviceId = device == null ? "" : device.getAttribute("deviceId");
        r.act = proc.getAttribute("act");
        r.lang = proc.getAttribute("lang");
        Element ident = el(proc, "ident");
        if (ident != null) {
            r.alias = txt(ident, "alias").trim();
            r.scode = txt(ident, "scode").trim();
            Element sc = el(ident, "scode");
            if (sc != null && !sc.getAttribute("type").isEmpty()) r.scodeType = sc.getAttribute("type");
        }
        r.data = el(proc, "data");
        if (r.data == null) r.data = root.getOwnerDocument().createElement("data");
        r.user = authenticate(r.alias, r.scode, r.scodeType);
        try {
            String pages = Processes.handle(this, r);
            return XML_HEAD + "<mserviceResponse><process id=\"proc01\" act=\"" + esc(r.act) + "\">" + pages + "</process></mserviceResponse>";
        } catch (Fail f) {
            if (f.exception) {
                return XML_HEAD + "<mserviceResponse><process id=\"proc01\" act=\"" + esc(r.act) + "\"><page><exception><code>" + f.code
                        + "</code><text>" + esc(f.getMessage()) + "</text></exception></page></process></mserviceResponse>";
            }
            return error(f.code, f.getMessage());
        }
    }

    static String error(int code, String text) {
        return XML_HEAD + "<mserviceResponse error=\"" + code + "\"><error>" + esc(text) + "</error><code>" + code + "</code></mserviceResponse>";
    }

    User authenticate(String alias, String scode, String type) {
        if (scode.isEmpty()) return null;
        if ("1024".equals(type) || scode.length() > 50) {
            return tokens.get(scode);
        }
        User u = users.get(alias);
        return u != null && scode.equalsIgnoreCase(u.pinMd5) ? u : null;
    }

    /** Reads the three forms the client writes: plain XML, base64 "prefix#..." and base64(uid + RC4(xml)). */
    String decodeRequest(byte[] body) throws Exception {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.startsWith("<")) return s;
        if (s.indexOf('#') >= 0) s = s.substring(s.lastIndexOf('#') + 1);
        byte[] raw = b64decode(s);
        if (raw.length > 0 && raw[0] == '<') return new String(raw, StandardCharsets.UTF_8);
        User best = null;
        for (User u : users.values()) {
            byte[] id = u.msisdn.getBytes(StandardCharsets.UTF_8);
            if (raw.length > id.length && startsWith(raw, id) && (best == null || id.length > best.msisdn.length())) best = u;
        }
        if (best == null) throw new IllegalArgumentException("unbekannte Kennung");
        int n = best.msisdn.getBytes(StandardCharsets.UTF_8).length;
        Cipher c = Cipher.getInstance("RC4");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(best.key.getBytes(StandardCharsets.UTF_8), "RC4"));
        byte[] plain = c.doFinal(raw, n, raw.length - n);
        return new String(plain, StandardCharsets.ISO_8859_1);
    }

    static boolean startsWith(byte[] a, byte[] p) {
        for (int i = 0; i < p.length; i++) if (a[i] != p[i]) return false;
        return true;
    }

    static byte[] b64decode(String s) {
        String t = s.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        while (t.length() % 4 != 0) t += "=";
        return Base64.getDecoder().decode(t);
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    // ---------------------------------------------------------------- XML helpers

    static Element parseXml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
        return b.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** First descendant element with this tag (or the element itself), or null. */
    static Element el(Element root, String tag) {
        if (root == null) return null;
        if (root.getTagName().equals(tag)) return root;
        NodeList l = root.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    static String txt(Element root, String tag) {
        Element e = el(root, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    static List<Element> kids(Element e) {
        List<Element> l = new ArrayList<>();
        if (e == null) return l;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /** Escapes text for XML; characters outside ASCII become numeric references. */
    static String esc(Object o) { return esc(o, true); }

    static String esc(Object o, boolean quotes) {
        String s = o == null ? "" : o.toString();
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(quotes ? "&quot;" : "\""); break;
                default:
                    if (c > 126 || (c < 32 && c != '\n' && c != '\t')) b.append("&#").append((int) c).append(';');
                    else b.append(c);
            }
        }
        return b.toString();
    }

    /** An element with escaped text. */
    static String t(String tag, Object text) { return "<" + tag + ">" + esc(text, false) + "</" + tag + ">"; }

    /** An element around raw XML parts. */
    static String e(String tag, Object... parts) {
        StringBuilder b = new StringBuilder("<").append(tag).append('>');
        for (Object p : parts) if (p != null) b.append(p);
        return b.append("</").append(tag.split(" ")[0]).append('>').toString();
    }

    static String page(Object... responses) {
        StringBuilder b = new StringBuilder();
        for (Object r : responses) if (r != null) b.append("<page>").append(r).append("</page>");
        return b.toString();
    }

    // ---------------------------------------------------------------- small helpers

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte v : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", v));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String iso(long millis) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(new Date(millis)); }

    static String day(long millis) { return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(millis)); }

    static long parseTime(String s, long dflt) {
        String[] forms = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "yyyyMMdd HH:mm", "yyyyMMdd"};
        for (String f : forms) {
            try {
                SimpleDateFormat d = new SimpleDateFormat(f, Locale.GERMANY);
                d.setLenient(false);
                return d.parse(s.trim()).getTime();
            } catch (Exception ignored) {
            }
        }
        return dflt;
    }

    /** Money as the client shows it: 280 gives "2,80". */
    static String eur(long cents) { return String.format(Locale.GERMANY, "%d,%02d", cents / 100, Math.abs(cents % 100)); }

    static long cents(String s) {
        try {
            return Math.round(Double.parseDouble(s.trim().replace("EUR", "").replace("€", "").trim().replace(",", ".")) * 100);
        } catch (Exception e) {
            return 0;
        }
    }

    private static File findData() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/stubserver/data");
            if (f.isDirectory()) return f;
        }
        return new File("stubs/stubserver/data");
    }

    String read(String name) throws IOException {
        File f = new File(dataDir, name);
        if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = TicketServer.class.getResourceAsStream("data/" + name)) {
            if (in == null) throw new IOException("stub data missing: " + f);
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }
}
