/*
 * STAND-IN for the maker's cloud service, which can't be had. A small HTTP server (JDK
 * com.sun.net.httpserver) on this machine that answers what the app's own callers send, in the
 * formats they parse: the web sign-in page dumped by LoginActivity, the customer list, a
 * customer's detail and marking one invalid (GBK form post, XML root/retcode), the temp customers
 * pushed to a user and a temp customer uploaded as a new one (XML mobileapi) and the push
 * registration calls. It keeps what it is sent (users, tokens, customers, push devices) in
 * memory and answers from that.
 * Start: java -cp target/classes standin.CloudServiceStandIn [port]   (default 18080)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CloudServiceStandIn {

    /** A user of the service: the fields the sign-in answer carries, plus the password. */
    static class User {
        String cid, password, nm, brd, shopname, priv, tel;
        String token = "";
        final List<Map<String, String>> customers = new ArrayList<>();
        final List<Map<String, String>> pushedTemp = new ArrayList<>();
        /** Customers marked invalid (fn=cuslost), with their reason and remark. */
        final List<Map<String, String>> lost = new ArrayList<>();
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    /** Tokens handed out; a token stays known after a newer sign-in replaced it. */
    private final Map<String, String> tokenOwner = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> pushDevices = new ConcurrentHashMap<>();
    private HttpServer server;
    /** The service's other areas (files beside this one), asked in turn for an address the core does not know. */
    final List<Area> areas = new ArrayList<>();

    /** One area of the service: answers the addresses it knows and returns true, false for the rest. */
    interface Area {
        boolean handle(HttpExchange ex, String path, Map<String, String> query) throws IOException;
    }

    public static CloudServiceStandIn start(int port) throws IOException {
        CloudServiceStandIn s = new CloudServiceStandIn();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.createContext("/", s::handle);
        // the areas, one line each
        SyncArea sync = new SyncArea(s);
        s.areas.add(sync);
        s.areas.add(new UpdateArea());
        s.areas.add(new ProfileArea(s));
        s.areas.add(new ToolboxArea(s));
        s.areas.add(new OrderArea(s));
        s.areas.add(new RoomResourceArea(s, sync));
        s.areas.add(new DrawingArea(s));
        s.areas.add(new YuntaiArea(s));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("cloud service stand-in on http://localhost:" + port);
    }

    /** Puts a user in (also reachable as POST /admin/user with the same field names). */
    public synchronized void putUser(String cid, String password, String nm, String brd,
                                     String shopname, String priv, String tel) {
        User u = users.containsKey(cid) ? users.get(cid) : new User();
        u.cid = cid; u.password = password; u.nm = nm; u.brd = brd;
        u.shopname = shopname; u.priv = priv; u.tel = tel;
        users.put(cid, u);
    }

    /** The push registration (push_regist or user_info query) kept for a user, or null. */
    public Map<String, String> pushDevice(String cid) {
        return pushDevices.get(cid);
    }

    /** Puts a customer of a user in (POST /admin/customer: u, temp=1 for a pushed temp customer, Customer fields). */
    public synchronized void putCustomer(String userCid, boolean temp, Map<String, String> fields) {
        User u = users.get(userCid);
        if (u == null) throw new IllegalArgumentException("no user " + userCid);
        Map<String, String> c = new LinkedHashMap<>(fields);
        c.put("username", userCid);
        List<Map<String, String>> list = temp ? u.pushedTemp : u.customers;
        list.removeIf(o -> o.get("cid") != null && o.get("cid").equals(c.get("cid")));
        list.add(c);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            if (path.equals("/login")) {
                login(ex, q);
            } else if (path.equals("/customer") || path.equals("/delete_customer")) {
                customer(ex, q);
            } else if (path.equals("/add_temp_yf")) {
                addTemp(ex, q);
            } else if (path.startsWith("/push_me_customer/")) {
                pushMeCustomer(ex, URLDecoder.decode(path.substring("/push_me_customer/".length()), "UTF-8"));
            } else if (path.equals("/push_regist") || path.equals("/user_info")) {
                pushDevices.put(q.getOrDefault("cid", ""), q);
                reply(ex, 200, "text/xml", "<root><retcode>0</retcode></root>");
            } else if (path.equals("/push_unregist") || path.equals("/user_notify")) {
                pushDevices.remove(q.getOrDefault("cid", ""));
                reply(ex, 200, "text/xml", "<root><retcode>0</retcode></root>");
            } else if (path.equals("/admin/user")) {
                Map<String, String> f = body(ex, StandardCharsets.UTF_8);
                putUser(f.get("cid"), f.get("pw"), f.getOrDefault("nm", f.get("cid")), f.getOrDefault("brd", ""),
                        f.getOrDefault("shopname", ""), f.getOrDefault("priv", "8"), f.getOrDefault("tel", ""));
                reply(ex, 200, "text/plain", "OK");
            } else if (path.equals("/admin/customer")) {
                Map<String, String> f = body(ex, StandardCharsets.UTF_8);
                String owner = f.remove("u");
                boolean temp = "1".equals(f.remove("temp"));
                putCustomer(owner, temp, f);
                reply(ex, 200, "text/plain", "OK");
            } else {
                for (Area a : areas) {
                    if (a.handle(ex, path, q)) return;
                }
                reply(ex, 404, "text/plain", "no such address: " + path);
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- sign-in

    /**
     * GET: the sign-in form. POST (n, pw): on success a page whose body holds the tags that
     * CloudUserManager.handleLoginResponse reads; on failure the form again with the reason.
     * The form posts to this same address, so LoginActivity sees it load a second time and dumps it.
     */
    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 200, "text/html", loginPage(""));
            return;
        }
        Map<String, String> f = body(ex, StandardCharsets.UTF_8);
        String name = f.getOrDefault("n", "");
        User u;
        synchronized (this) {
            u = users.get(name);
            if (u == null || !u.password.equals(f.getOrDefault("pw", ""))) {
                reply(ex, 200, "text/html", loginPage("用户名或密码错误"));
                return;
            }
            u.token = UUID.randomUUID().toString().replace("-", "");
            tokenOwner.put(u.token, u.cid);
        }
        reply(ex, 200, "text/html", "<html><head><title>ok</title></head><body>"
                + tag("cid", u.cid) + tag("nm", u.nm) + tag("tk", u.token) + tag("brd", u.brd)
                + tag("shopname", u.shopname) + tag("priv", u.priv) + tag("tel", u.tel)
                + "</body></html>");
    }

    private static String loginPage(String error) {
        return "<html><head><meta charset=\"utf-8\"><title>login</title></head><body>"
                + "<form method=\"post\" action=\"/login\"><p>" + esc(error) + "</p>"
                + "<input name=\"n\" type=\"text\"/><input name=\"pw\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"登录\"/></form></body></html>";
    }

    /** The user whose current token this is; null when the token was never handed out. */
    User userOf(String name, String token) {
        String owner = tokenOwner.get(token == null ? "" : token);
        if (owner == null || !owner.equals(name)) return null;
        return users.get(owner);
    }

    // ---------------------------------------------------------------- customers

    /**
     * Form (GBK unless the request names its charset): n, p or auth_token, fn, from.
     * fn=cuslist answers root/retcode 0 with customs/count/custom; fn=cusinfo (cid) the customer as
     * custom/baseinfo and custom/lcinfo (the process fields); fn=cuslost (cid, reason, cmt) drops the
     * customer and keeps it with its reason and remark. An unknown cid gets retcode 1. A token
     * never handed out to n is refused with 401 Unauthorized; a token replaced by a newer sign-in
     * gets retcode 3.
     */
    private void customer(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> f = "POST".equals(ex.getRequestMethod()) ? body(ex, Charset.forName("GBK")) : q;
        String name = f.getOrDefault("n", "");
        String token = f.containsKey("auth_token") ? f.get("auth_token") : f.get("p");
        User u = userOf(name, token);
        if (u == null) {
            reply(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        if (!u.token.equals(token)) {
            reply(ex, 200, "text/xml", "<root><retcode>3</retcode><retmsg>账号已在其他地方登录，请重新登录</retmsg></root>");
            return;
        }
        StringBuilder sb = new StringBuilder("<root><retcode>0</retcode><retmsg>OK</retmsg>");
        if ("cuslist".equals(f.get("fn"))) {
            synchronized (this) {
                sb.append("<customs><count>").append(u.customers.size()).append("</count>");
                for (Map<String, String> c : u.customers) sb.append(element("custom", c));
                sb.append("</customs>");
            }
        } else if ("cusinfo".equals(f.get("fn")) || "cuslost".equals(f.get("fn"))) {
            synchronized (this) {
                Map<String, String> c = null;
                for (Map<String, String> o : u.customers) if (o.get("cid") != null && o.get("cid").equals(f.get("cid"))) c = o;
                if (c == null) {
                    reply(ex, 200, "text/xml", "<root><retcode>1</retcode><retmsg>没有该客户</retmsg></root>");
                    return;
                }
                if ("cuslost".equals(f.get("fn"))) {
                    u.customers.remove(c);
                    Map<String, String> l = new LinkedHashMap<>(c);
                    l.put("reason", f.getOrDefault("reason", ""));
                    l.put("cmt", f.getOrDefault("cmt", ""));
                    u.lost.add(l);
                } else {
                    Map<String, String> base = new LinkedHashMap<>(), lc = new LinkedHashMap<>();
                    base.put("cname", ""); base.put("csex", ""); base.put("ctel", "");
                    for (Map.Entry<String, String> e : c.entrySet()) {
                        (PROCESS_FIELDS.contains(e.getKey()) ? lc : base).put(e.getKey(), e.getValue());
                    }
                    sb.append("<custom>").append(element("baseinfo", base)).append(element("lcinfo", lc)).append("</custom>");
                }
            }
        } else {
            reply(ex, 400, "text/plain", "unknown fn " + f.get("fn"));
            return;
        }
        reply(ex, 200, "text/xml", sb.append("</root>").toString());
    }

    /** The fields of a customer's process (lcinfo); the rest is its base info. */
    private static final List<String> PROCESS_FIELDS = java.util.Arrays.asList("lctime", "jhgttime", "khxz",
            "zxjd", "jhrz", "lcxz", "khzy", "area", "price", "hx", "ys", "jtcy", "qt", "zxfg", "ygjj", "color", "comment");

    /**
     * POST /add_temp_yf?tk=token, body a temp customer as XML clientinfo attributes: kept as a new
     * customer of the token's user, answered mobileapi retcode SUCCESS with its new cid as
     * interface. A token never handed out is refused with 401 Unauthorized.
     */
    private void addTemp(HttpExchange ex, Map<String, String> q) throws IOException {
        String owner = tokenOwner.get(q.getOrDefault("tk", ""));
        if (owner == null) {
            reply(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        Map<String, String> a = new HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"")
                .matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            a.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        }
        Map<String, String> c = new LinkedHashMap<>();
        String[][] names = {{"cname", "client_name"}, {"ctel", "client_tel"}, {"csex", "client_sex"},
                {"caddr", "client_addr"}, {"ctime", "visit_date"}, {"lctime0", "visit_time"},
                {"loupan", "house"}, {"gps", "gps"}, {"cstatus", "status"}};
        synchronized (this) {
            c.put("cid", String.valueOf(nextCid++));
            for (String[] n : names) c.put(n[0], a.getOrDefault(n[1], ""));
            putCustomer(owner, false, c);
        }
        reply(ex, 200, "text/xml", "<mobileapi><retcode>SUCCESS</retcode><interface>" + c.get("cid") + "</interface></mobileapi>");
    }

    /** The cid the next customer uploaded by the app gets. */
    private long nextCid = System.currentTimeMillis() / 1000;

    /** GET /push_me_customer/{user}: the temp customers pushed to that user, XML mobileapi. */
    private void pushMeCustomer(HttpExchange ex, String name) throws IOException {
        User u = users.get(name);
        if (u == null) {
            reply(ex, 200, "text/xml", "<mobileapi><retcode>NOUSER</retcode></mobileapi>");
            return;
        }
        StringBuilder sb = new StringBuilder("<mobileapi><retcode>SUCCESS</retcode>");
        synchronized (this) {
            if (!u.pushedTemp.isEmpty()) {
                sb.append("<interface>");
                for (Map<String, String> c : u.pushedTemp) sb.append(element("data", c));
                sb.append("</interface>");
            }
        }
        reply(ex, 200, "text/xml", sb.append("</mobileapi>").toString());
    }

    // ---------------------------------------------------------------- plumbing

    static String element(String name, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        for (Map.Entry<String, String> e : fields.entrySet()) sb.append(tag(e.getKey(), e.getValue()));
        return sb.append("</").append(name).append('>').toString();
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> body(HttpExchange ex, Charset fallback) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Charset cs = fallback;
        if (type != null && type.toLowerCase().contains("charset=")) {
            cs = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
        }
        return parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs);
    }

    static Map<String, String> parseForm(String raw, Charset cs) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(decode(k, cs), decode(v, cs));
        }
        return m;
    }

    /** Form decoding over bytes (the text holds one byte per char): %XX and '+', the rest as sent. */
    static String decode(String raw, Charset cs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '+') {
                b.write(' ');
            } else if (c == '%' && i + 2 < raw.length()) {
                b.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(c);
            }
        }
        return new String(b.toByteArray(), cs);
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
