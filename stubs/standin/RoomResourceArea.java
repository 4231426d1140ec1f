/*
 * STAND-IN, part of the cloud service stand-in (CloudServiceStandIn): deleting a room's files kept on
 * the service (the rooms that SyncArea keeps from the uploads, per user, customer and room), and the
 * measuring registration of a customer.
 *   GET  /delete_resrc?u=&cid=&rid=&f=         one file of the room deleted
 *   GET  /delete_resrc_bat?u=&cid=&rid=&fs=    several (comma-separated), all or none
 *   POST /lcdj?u=&tk=&cid=  (text/xml lcregister) the customer's registration, for a signed-in user
 * Answers are XML mobileapi with retcode SUCCESS, or another retcode with the reason in interface.
 * Put and read for tests and by hand: POST /admin/resource (u, cid, rid, f),
 * GET /admin/resource?u=&cid=&rid= (the room's files, one a line), GET /admin/lcdj?u=&cid= (the
 * registration as it was posted).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RoomResourceArea implements CloudServiceStandIn.Area {
    private final CloudServiceStandIn service;
    /** Keeps the uploaded rooms. */
    private final SyncArea sync;
    /** "user/customer" to the registration XML posted for that customer. */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    RoomResourceArea(CloudServiceStandIn service, SyncArea sync) {
        this.service = service;
        this.sync = sync;
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/delete_resrc":
                delete(ex, q, Arrays.asList(q.getOrDefault("f", "")));
                return true;
            case "/delete_resrc_bat":
                delete(ex, q, Arrays.asList(q.getOrDefault("fs", "").split(",")));
                return true;
            case "/lcdj":
                register(ex, q);
                return true;
            case "/admin/resource":
                if ("POST".equals(ex.getRequestMethod())) {
                    Map<String, String> f = CloudServiceStandIn.body(ex, StandardCharsets.UTF_8);
                    SyncArea.House h = sync.house(f.get("u"), f.get("cid"), true);
                    synchronized (h) {
                        SyncArea.Room room = room(h, f);
                        room.resources.add(f.get("f"));
                        room.files.put(f.get("f"), new byte[0]);
                    }
                    CloudServiceStandIn.reply(ex, 200, "text/plain", "OK");
                } else {
                    SyncArea.House h = sync.house(q.get("u"), q.get("cid"), true);
                    synchronized (h) {
                        CloudServiceStandIn.reply(ex, 200, "text/plain", String.join("\n", room(h, q).resources));
                    }
                }
                return true;
            case "/admin/lcdj":
                CloudServiceStandIn.reply(ex, 200, "text/xml",
                        registrations.getOrDefault(q.get("u") + "/" + q.get("cid"), ""));
                return true;
            default:
                return false;
        }
    }

    private static SyncArea.Room room(SyncArea.House h, Map<String, String> f) {
        return h.rooms.computeIfAbsent(f.get("rid"), k -> new SyncArea.Room());
    }

    private void delete(HttpExchange ex, Map<String, String> q, List<String> names) throws IOException {
        SyncArea.House h = sync.house(q.get("u"), q.get("cid"), true);
        synchronized (h) {
            SyncArea.Room room = room(h, q);
            for (String name : names) {
                if (!room.resources.contains(name)) {
                    answer(ex, "NOFILE", "no such file in the room: " + name);
                    return;
                }
            }
            room.resources.removeAll(names);
            room.files.keySet().removeAll(names);
            h.version++;
        }
        answer(ex, "SUCCESS", "");
    }

    private void register(HttpExchange ex, Map<String, String> q) throws IOException {
        if (service.userOf(q.get("u"), q.get("tk")) == null) {
            CloudServiceStandIn.reply(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!xml.contains("<lcregister") || !xml.contains("id=\"" + q.get("cid") + "\"")) {
            answer(ex, "BADDATA", "not a registration of customer " + q.get("cid"));
            return;
        }
        registrations.put(q.get("u") + "/" + q.get("cid"), xml);
        answer(ex, "SUCCESS", "");
    }

    private static void answer(HttpExchange ex, String retcode, String reason) throws IOException {
        CloudServiceStandIn.reply(ex, 200, "text/xml", "<mobileapi>" + CloudServiceStandIn.tag("retcode", retcode)
                + CloudServiceStandIn.tag("interface", reason) + "</mobileapi>");
    }
}
