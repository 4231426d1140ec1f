/*
 * STAND-IN, part of CloudServiceStandIn: the toolbox tab's addresses. The measurement reference
 * page for the customer or place it is asked about, the magazine package (a zip made on request
 * holding the mm_meetingroom.html) and the communication kit's images (plain generated
 * pictures, one colour per name).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ToolboxArea implements CloudServiceStandIn.Area {
    private final CloudServiceStandIn s;

    ToolboxArea(CloudServiceStandIn s) {
        this.s = s;
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/lcck")) {
            CloudServiceStandIn.User user = s.users.get(q.getOrDefault("u", ""));
            ProfileArea.page(ex, "量尺参考", "<p>" + CloudServiceStandIn.esc(user == null ? q.get("u") : user.nm)
                    + "</p><p>" + CloudServiceStandIn.esc(q.get("addr")) + " " + CloudServiceStandIn.esc(q.get("loupan"))
                    + "</p><p>" + CloudServiceStandIn.esc(q.get("lat")) + "," + CloudServiceStandIn.esc(q.get("lng")) + "</p>");
        } else if (path.equals("/mobi/download/magazine/magazine.zip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("mm_meetingroom.html"));
                zip.write(("<html><head><meta charset=\"utf-8\"><title>app快讯</title></head>"
                        + "<body><h1>app快讯</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            CloudServiceStandIn.reply(ex, 200, "application/zip", out.toByteArray());
        } else if (path.startsWith("/mobi/goutongbao/")) {
            CloudServiceStandIn.reply(ex, 200, "image/png", ProfileArea.picture(200, 150, new Color(path.hashCode() & 0xffffff)));
        } else {
            return false;
        }
        return true;
    }
}
