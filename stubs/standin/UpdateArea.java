/*
 * STAND-IN area of the maker's cloud service (see CloudServiceStandIn): the app's release that the
 * update check reads (UpdateUtils.loadUpdateInfo through XmlDomContext: android/current with name,
 * desc, isforce, class, size, url) at the two document addresses, and the APK that it names. A
 * release is put in with POST /admin/app_update (query doc, name, desc, isforce, class; the body is
 * the APK); a document without one holds no android/current.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class UpdateArea implements CloudServiceStandIn.Area {

    /** A release: the document's fields and the APK. */
    static class Release {
        String name, desc, isforce, cls;
        byte[] apk;
    }

    /** document (app_update, app_update_alt) -> its release */
    private final Map<String, Release> releases = new ConcurrentHashMap<>();

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/app_update") || path.equals("/app_update_alt")) {
            Release r = releases.get(path.substring(1));
            StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><update><android>");
            if (r != null) {
                doc.append("<current>").append(CloudServiceStandIn.tag("name", r.name))
                        .append(CloudServiceStandIn.tag("desc", r.desc))
                        .append(CloudServiceStandIn.tag("isforce", r.isforce))
                        .append(CloudServiceStandIn.tag("class", r.cls))
                        .append(CloudServiceStandIn.tag("size", String.format("%.1f", r.apk.length / 1048576.0)))
                        .append(CloudServiceStandIn.tag("url", "http://" + ex.getRequestHeaders().getFirst("Host")
                                + "/app_file" + path + "/app-" + r.name + ".apk"))
                        .append("</current>");
            }
            CloudServiceStandIn.reply(ex, 200, "text/xml", doc.append("</android></update>").toString());
        } else if (path.startsWith("/app_file/")) {
            Release r = releases.get(path.split("/")[2]);
            if (r == null || !path.endsWith("/app-" + r.name + ".apk")) {
                CloudServiceStandIn.reply(ex, 404, "text/plain", "no such release");
                return true;
            }
            CloudServiceStandIn.reply(ex, 200, "application/vnd.android.package-archive", r.apk);
        } else if (path.equals("/admin/app_update")) {
            Release r = new Release();
            r.name = q.get("name");
            r.desc = q.getOrDefault("desc", "");
            r.isforce = q.getOrDefault("isforce", "0");
            r.cls = q.getOrDefault("class", "0");
            r.apk = ex.getRequestBody().readAllBytes();
            releases.put(q.getOrDefault("doc", "app_update"), r);
            CloudServiceStandIn.reply(ex, 200, "text/plain", "OK");
        } else {
            return false;
        }
        return true;
    }
}
