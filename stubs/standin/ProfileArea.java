/*
 * STAND-IN, part of CloudServiceStandIn: the profile tab's addresses. The head photo a user
 * uploads (multipart, kept per user) and the address it is fetched from again; the web pages of
 * the profile rows (design island, feedback, share/QR code, usage help) and of "my works", built
 * from the user they name; the fixed QR-code image (a plain generated picture).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ProfileArea implements CloudServiceStandIn.Area {
    private final CloudServiceStandIn s;
    /** Head photo bytes per user (u of upload_head). */
    private final Map<String, byte[]> heads = new ConcurrentHashMap<>();
    /** Feedback texts per user, in the order they were sent. */
    private final Map<String, List<String>> feedback = new ConcurrentHashMap<>();

    ProfileArea(CloudServiceStandIn s) {
        this.s = s;
    }

    /** The head photo the user uploaded last, or null. */
    public static byte[] head(CloudServiceStandIn s, String user) {
        for (CloudServiceStandIn.Area a : s.areas) {
            if (a instanceof ProfileArea) return ((ProfileArea) a).heads.get(user);
        }
        return null;
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String u = q.getOrDefault("u", "");
        CloudServiceStandIn.User user = s.users.get(u);
        String name = user == null ? u : user.nm;
        switch (path) {
            case "/upload_head":
                if (user == null) {
                    CloudServiceStandIn.reply(ex, 200, "text/xml", "<mobileapi><retcode>NOUSER</retcode></mobileapi>");
                } else {
                    heads.put(u, filePart(ex));
                    CloudServiceStandIn.reply(ex, 200, "text/xml", "<mobileapi><retcode>SUCCESS</retcode></mobileapi>");
                }
                return true;
            case "/request_head":
                CloudServiceStandIn.reply(ex, 200, "text/xml", heads.containsKey(u)
                        ? "<mobileapi><retcode>SUCCESS</retcode>" + CloudServiceStandIn.tag("interface",
                        base(ex) + "/head_image?u=" + java.net.URLEncoder.encode(u, "UTF-8")) + "</mobileapi>"
                        : "<mobileapi><retcode>NOHEAD</retcode></mobileapi>");
                return true;
            case "/head_image":
                if (!heads.containsKey(u)) return false;
                CloudServiceStandIn.reply(ex, 200, "image/jpeg", heads.get(u));
                return true;
            case "/sjsxy":
                page(ex, "设计岛", "<p>" + CloudServiceStandIn.esc(name) + " · " + CloudServiceStandIn.esc(q.get("brd")) + "</p>");
                return true;
            case "/feedback":
                feedback(ex, u, q);
                return true;
            case "/qrcode":
                page(ex, "分享给好友", "<p>" + CloudServiceStandIn.esc(name) + " · " + CloudServiceStandIn.esc(q.get("brd"))
                        + " · " + CloudServiceStandIn.esc(q.get("ver")) + "</p><img src=\"/mobi/app/qrcode.jpg\"/>");
                return true;
            case "/mobi/app/qrcode.jpg":
                CloudServiceStandIn.reply(ex, 200, "image/png", picture(120, 120, Color.DARK_GRAY));
                return true;
            case "/help":
                page(ex, "使用帮助", "<p>客户、房间、拍照、画图、上传：每一步的说明。</p>");
                return true;
            case "/my_recruit":
                page(ex, "我的作品", "<p>" + CloudServiceStandIn.esc(name) + "</p>");
                return true;
            default:
                return false;
        }
    }

    /** GET: the feedback page with the user's earlier feedback; POST (text): keeps one more. */
    private void feedback(HttpExchange ex, String u, Map<String, String> q) throws IOException {
        List<String> kept = feedback.computeIfAbsent(u, k -> new ArrayList<>());
        if ("POST".equals(ex.getRequestMethod())) {
            kept.add(CloudServiceStandIn.body(ex, StandardCharsets.UTF_8).getOrDefault("text", ""));
        }
        StringBuilder sb = new StringBuilder("<form method=\"post\"><textarea name=\"text\"></textarea>"
                + "<input type=\"submit\" value=\"提交\"/></form><ul>");
        for (String t : kept) sb.append("<li>").append(CloudServiceStandIn.esc(t)).append("</li>");
        page(ex, "意见反馈", "<p>" + CloudServiceStandIn.esc(q.get("nm")) + "</p>" + sb + "</ul>");
    }

    static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    static void page(HttpExchange ex, String title, String body) throws IOException {
        CloudServiceStandIn.reply(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** A plain picture of one colour, as PNG. */
    static byte[] picture(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The content of the first file part of a multipart/form-data body. */
    static byte[] filePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int start = raw.indexOf("\r\n\r\n", raw.indexOf(boundary)) + 4;
        int end = raw.indexOf("\r\n" + boundary, start);
        return raw.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
