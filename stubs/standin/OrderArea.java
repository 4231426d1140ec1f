/*
 * STAND-IN, part of CloudServiceStandIn: a user's orders. POST /order (GBK form n, p, fn, o, from)
 * answers the list grouped by status (fn=l, <list><category>), one order with its comments and
 * attachments (fn=i, <order>) and a resubmission (fn=submit: "ok" for an order that
 * was returned or is being built, which then waits for review; <err> otherwise). POST
 * /order_comment (n, p, o, content) keeps a comment under the user's display name; GET /attache
 * (n, p, o, fid) answers an attachment's content. A token that is not the user's gets
 * <err>身份验证错误</err>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderArea implements CloudServiceStandIn.Area {
    /** One order: its fields (status among them), comments and attachments (name, fid, content); no packages. */
    static class Order {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> comments = new ArrayList<>();
        final List<Map<String, String>> attachments = new ArrayList<>();
    }

    private final CloudServiceStandIn s;
    /** Orders per user, by code. */
    private final Map<String, Map<String, Order>> orders = new ConcurrentHashMap<>();

    OrderArea(CloudServiceStandIn s) {
        this.s = s;
    }

    private static OrderArea of(CloudServiceStandIn s) {
        for (CloudServiceStandIn.Area a : s.areas) {
            if (a instanceof OrderArea) return (OrderArea) a;
        }
        throw new IllegalStateException("no order area");
    }

    /** Puts an order of a user in (fields as OrderDetailActivity reads them, plus status); attachments as name, fid, content. */
    public static synchronized void putOrder(CloudServiceStandIn s, String user, Map<String, String> fields,
                                             List<Map<String, String>> attachments) {
        Order o = new Order();
        o.fields.putAll(fields);
        o.attachments.addAll(attachments);
        of(s).orders.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(fields.get("code"), o);
    }

    /** The comments kept on an order, each name, posttime, content. */
    public static List<Map<String, String>> comments(CloudServiceStandIn s, String user, String code) {
        return of(s).orders.get(user).get(code).comments;
    }

    /** An order's status as the service keeps it. */
    public static String status(CloudServiceStandIn s, String user, String code) {
        return of(s).orders.get(user).get(code).fields.get("status");
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!path.equals("/order") && !path.equals("/order_comment") && !path.equals("/attache")) return false;
        Map<String, String> f = "POST".equals(ex.getRequestMethod()) ? CloudServiceStandIn.body(ex, Charset.forName("GBK")) : q;
        CloudServiceStandIn.User u = s.userOf(f.getOrDefault("n", ""), f.get("p"));
        if (u == null || !u.token.equals(f.get("p"))) {
            CloudServiceStandIn.reply(ex, 200, "text/xml", "<err>身份验证错误</err>");
            return true;
        }
        synchronized (OrderArea.class) {
            Map<String, Order> mine = orders.computeIfAbsent(u.cid, k -> new LinkedHashMap<>());
            Order o = mine.get(f.getOrDefault("o", ""));
            if (path.equals("/order") && "l".equals(f.get("fn"))) {
                CloudServiceStandIn.reply(ex, 200, "text/xml", list(mine));
            } else if (o == null) {
                CloudServiceStandIn.reply(ex, 200, "text/xml", "<err>没有这个订单</err>");
            } else if (path.equals("/attache")) {
                for (Map<String, String> a : o.attachments) {
                    if (a.get("fid").equals(f.get("fid"))) {
                        CloudServiceStandIn.reply(ex, 200, "text/plain; charset=UTF-8", a.get("content").getBytes(StandardCharsets.UTF_8));
                        return true;
                    }
                }
                CloudServiceStandIn.reply(ex, 404, "text/plain", "no attachment " + f.get("fid"));
            } else if (path.equals("/order_comment")) {
                Map<String, String> c = new LinkedHashMap<>();
                c.put("name", u.nm);
                c.put("posttime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                c.put("content", f.getOrDefault("content", ""));
                o.comments.add(c);
                CloudServiceStandIn.reply(ex, 200, "text/plain", "ok");
            } else if ("i".equals(f.get("fn"))) {
                CloudServiceStandIn.reply(ex, 200, "text/xml", detail(o));
            } else if ("submit".equals(f.get("fn"))) {
                String status = o.fields.get("status");
                if ("审核退回".equals(status) || "建单中".equals(status)) {
                    o.fields.put("status", "待审核");
                    CloudServiceStandIn.reply(ex, 200, "text/plain", "ok");
                } else {
                    CloudServiceStandIn.reply(ex, 200, "text/xml", "<err>订单" + status + "，不能提交</err>");
                }
            } else {
                CloudServiceStandIn.reply(ex, 400, "text/plain", "unknown fn " + f.get("fn"));
            }
        }
        return true;
    }

    /** The user's orders grouped by status, each with the fields the list shows. */
    private static String list(Map<String, Order> mine) {
        Map<String, StringBuilder> byStatus = new LinkedHashMap<>();
        for (Order o : mine.values()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String k : new String[]{"code", "customer_name", "product_info", "mat_color", "budan"}) {
                row.put(k, o.fields.getOrDefault(k, k.equals("budan") ? "0" : ""));
            }
            byStatus.computeIfAbsent(o.fields.get("status"), k -> new StringBuilder())
                    .append(CloudServiceStandIn.element("order", row));
        }
        StringBuilder sb = new StringBuilder("<list>");
        for (Map.Entry<String, StringBuilder> e : byStatus.entrySet()) {
            sb.append("<category>").append(CloudServiceStandIn.tag("name", e.getKey())).append(e.getValue()).append("</category>");
        }
        return sb.append("</list>").toString();
    }

    private static String detail(Order o) {
        StringBuilder sb = new StringBuilder("<order>");
        for (Map.Entry<String, String> e : o.fields.entrySet()) sb.append(CloudServiceStandIn.tag(e.getKey(), e.getValue()));
        sb.append("<comments>");
        for (Map<String, String> c : o.comments) sb.append(CloudServiceStandIn.element("comment", c));
        sb.append("</comments><attachments>");
        for (Map<String, String> a : o.attachments) {
            Map<String, String> shown = new LinkedHashMap<>(a);
            shown.remove("content");
            sb.append(CloudServiceStandIn.element("attachment", shown));
        }
        return sb.append("</attachments><packages></packages></order>").toString();
    }
}
