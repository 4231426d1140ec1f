/*
 * STAND-IN, part of the cloud service stand-in (CloudServiceStandIn): the drawing screen's cloud
 * plans and the measuring tips.
 *   POST /cloudplan  (form: type, uid, rm, brand, pt, cls, s3, mtr)  the plans for room type rm
 *        whose tags agree with the posted ones (a tag a plan leaves empty agrees with any), as the
 *        JSON list CloudPlanActivity reads (title, tags, good, price, bought, cover). The service
 *        sells no plan here: every plan is answered as not bought.
 *   GET  /cloudplan/cover/{n}.png  plan n's cover, a plain picture in the plan's own colour
 *   GET  /order/client?action=measureSpecification  the tips, JSON retcode 0 and retdata
 *        (id, catalog, url, status) as MeasureTipLoader reads them; url is the tip's page
 *   GET  /measuretips/{id}.html  a tip's page
 * Put in for tests and by hand: POST /admin/cloudplan (title, rm, pt, cls, s3, mtr, tags comma-
 * separated, price, good) and POST /admin/measuretip (catalog, page), or putPlan / putTip.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingArea implements CloudServiceStandIn.Area {
    private static final String[] TAG_KEYS = {"pt", "cls", "s3", "mtr"};
    private final List<Map<String, String>> plans = new ArrayList<>();
    private final List<String[]> tips = new ArrayList<>();

    DrawingArea(CloudServiceStandIn service) {
    }

    private static DrawingArea of(CloudServiceStandIn s) {
        for (CloudServiceStandIn.Area a : s.areas) {
            if (a instanceof DrawingArea) return (DrawingArea) a;
        }
        throw new IllegalStateException("no drawing area");
    }

    /** A plan on offer: title, rm (room type), its tags pt/cls/s3/mtr, tags (shown, comma-separated), price, good. */
    public static synchronized void putPlan(CloudServiceStandIn s, Map<String, String> fields) {
        of(s).plans.add(new HashMap<>(fields));
    }

    /** A measuring tip: its catalog entry and its page's HTML. */
    public static synchronized void putTip(CloudServiceStandIn s, String catalog, String page) {
        of(s).tips.add(new String[]{catalog, page});
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/cloudplan")) {
            Map<String, String> f = CloudServiceStandIn.body(ex, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder("[");
            synchronized (DrawingArea.class) {
                for (int i = 0; i < plans.size(); i++) {
                    Map<String, String> p = plans.get(i);
                    if (matches(p, f)) {
                        if (sb.length() > 1) sb.append(',');
                        sb.append("{\"title\":").append(json(p.get("title")))
                                .append(",\"tags\":[");
                        String[] tags = p.getOrDefault("tags", "").isEmpty() ? new String[0] : p.get("tags").split(",");
                        for (int t = 0; t < tags.length; t++) sb.append(t > 0 ? "," : "").append(json(tags[t]));
                        sb.append("],\"good\":").append(json(p.getOrDefault("good", "0")))
                                .append(",\"price\":").append(json(p.getOrDefault("price", "0")))
                                .append(",\"bought\":0,\"cover\":").append(json(base + "/cloudplan/cover/" + i + ".png"))
                                .append('}');
                    }
                }
            }
            CloudServiceStandIn.reply(ex, 200, "application/json", sb.append(']').toString());
        } else if (path.startsWith("/cloudplan/cover/")) {
            int n = Integer.parseInt(path.substring("/cloudplan/cover/".length()).replace(".png", ""));
            CloudServiceStandIn.reply(ex, 200, "image/png",
                    ProfileArea.picture(64, 48, new java.awt.Color(plans.get(n).get("title").hashCode() & 0xffffff)));
        } else if (path.equals("/order/client") && "measureSpecification".equals(q.get("action"))) {
            StringBuilder sb = new StringBuilder("{\"retcode\":0,\"retdata\":[");
            synchronized (DrawingArea.class) {
                for (int i = 0; i < tips.size(); i++) {
                    sb.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1)
                            .append(",\"catalog\":").append(json(tips.get(i)[0]))
                            .append(",\"url\":").append(json(base + "/measuretips/" + (i + 1) + ".html"))
                            .append(",\"status\":1}");
                }
            }
            CloudServiceStandIn.reply(ex, 200, "application/json", sb.append("]}").toString());
        } else if (path.startsWith("/measuretips/")) {
            int id = Integer.parseInt(path.substring("/measuretips/".length()).replace(".html", ""));
            String[] tip = tips.get(id - 1);
            CloudServiceStandIn.reply(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>"
                    + CloudServiceStandIn.esc(tip[0]) + "</title></head><body>" + tip[1] + "</body></html>");
        } else if (path.equals("/admin/cloudplan")) {
            synchronized (DrawingArea.class) {
                plans.add(CloudServiceStandIn.body(ex, StandardCharsets.UTF_8));
            }
            CloudServiceStandIn.reply(ex, 200, "text/plain", "OK");
        } else if (path.equals("/admin/measuretip")) {
            Map<String, String> f = CloudServiceStandIn.body(ex, StandardCharsets.UTF_8);
            synchronized (DrawingArea.class) {
                tips.add(new String[]{f.get("catalog"), f.get("page")});
            }
            CloudServiceStandIn.reply(ex, 200, "text/plain", "OK");
        } else {
            return false;
        }
        return true;
    }

    private static boolean matches(Map<String, String> plan, Map<String, String> asked) {
        if (!plan.getOrDefault("rm", "").equals(asked.get("rm"))) return false;
        for (String k : TAG_KEYS) {
            String mine = plan.getOrDefault(k, "");
            if (!mine.isEmpty() && asked.containsKey(k) && !mine.equals(asked.get(k))) return false;
        }
        return true;
    }

    private static String json(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }
}
