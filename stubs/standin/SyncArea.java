/*
 * STAND-IN area of the maker's cloud service (see CloudServiceStandIn): what NetWorkListenerService
 * uploads (a room's plan and photos, the customer, the room tags, the crash logs) and the data
 * centre's sync (SyncDataService) that brings a customer's rooms back. It keeps per user and
 * customer the files it was sent, room by room, with a version that every upload raises, and builds
 * the customer's zip (its room list .list.xml and the files) from that when the sync asks.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SyncArea implements CloudServiceStandIn.Area {

    /** A customer's uploaded rooms; every upload raises the version. */
    static class House {
        int version;
        final Map<String, Room> rooms = new LinkedHashMap<>();
    }

    /** A room: its name and type as the upload named them, its files, and those that are its resources. */
    static class Room {
        String name, type;
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<String> resources = new ArrayList<>();
    }

    private final CloudServiceStandIn s;
    /** user -> customer id -> house */
    private final Map<String, Map<String, House>> houses = new ConcurrentHashMap<>();
    /** user -> crash logs (u, ver, sys, log) */
    private final Map<String, List<Map<String, String>>> crashes = new ConcurrentHashMap<>();

    SyncArea(CloudServiceStandIn s) {
        this.s = s;
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/upload_xtd") || path.equals("/upload_image") || path.equals("/upload_image2")) {
            upload(ex, q);
        } else if (path.equals("/upload_customer")) {
            uploadCustomer(ex);
        } else if (path.equals("/upload_room_label")) {
            uploadRoomLabel(ex);
        } else if (path.equals("/upload_crashes")) {
            uploadCrash(ex);
        } else if (path.equals("/async")) {
            async(ex, q);
        } else if (path.startsWith("/async_file/")) {
            String[] p = path.substring("/async_file/".length()).split("/");
            String user = URLDecoder.decode(p[0], "UTF-8");
            String cid = URLDecoder.decode(p[1].replaceAll("\\.zip$", ""), "UTF-8");
            House h = house(user, cid, false);
            if (h == null) {
                CloudServiceStandIn.reply(ex, 404, "text/plain", "no data of " + cid);
            } else {
                byte[] zip = zip(cid, h);
                CloudServiceStandIn.reply(ex, 200, "application/zip", zip);
            }
        } else {
            return false;
        }
        return true;
    }

    private static String mobileapi(String retcode, String iface) {
        return "<mobileapi><retcode>" + retcode + "</retcode>"
                + (iface == null ? "" : CloudServiceStandIn.tag("interface", iface)) + "</mobileapi>";
    }

    House house(String user, String cid, boolean create) {
        Map<String, House> of = create ? houses.computeIfAbsent(user, k -> new ConcurrentHashMap<>()) : houses.get(user);
        if (of == null) return null;
        return create ? of.computeIfAbsent(cid, k -> new House()) : of.get(cid);
    }

    /**
     * Query u, nm, cid, rid, rnm, rtype, pkg, tk; a multipart body with the file as "uploadedfile"
     * and, for a marked photo, its marks as "xmlfile". Answers the customer's new version, or
     * INVALID_TOKEN when tk is not u's current token.
     */
    private void upload(HttpExchange ex, Map<String, String> q) throws IOException {
        CloudServiceStandIn.User u = s.userOf(q.get("u"), q.get("tk"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (u == null || !u.token.equals(q.get("tk"))) {
            CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("FAIL", "INVALID_TOKEN"));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        House h = house(u.cid, q.getOrDefault("cid", ""), true);
        int version;
        synchronized (h) {
            Room room = h.rooms.computeIfAbsent(q.getOrDefault("rid", ""), k -> new Room());
            room.name = q.get("rnm");
            room.type = q.get("rtype");
            // the body as one char per byte, split at the boundary lines
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"").matcher(part);
                if (head < 0 || !name.find()) continue;
                String file = new String(name.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String data = part.substring(head + 4);
                room.files.put(file, data.substring(0, data.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1));
                if (name.group(1).equals("uploadedfile") && !room.resources.contains(file)) room.resources.add(file);
            }
            version = ++h.version;
        }
        CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("SUCCESS", String.valueOf(version)));
    }

    /** Body: the customer XML (mobileapi with customer_id, username, cname, ...); kept as a customer of username. */
    private void uploadCustomer(HttpExchange ex) throws IOException {
        Map<String, String> fields = xmlFields(ex.getRequestBody().readAllBytes());
        String owner = fields.remove("username");
        fields.put("cid", fields.remove("customer_id"));
        s.putCustomer(owner, false, fields);
        CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("SUCCESS", null));
    }

    /** Body: a room's tag XML (query with customer_id, room_id, ...); kept with the room of the user that uploaded the customer. */
    private void uploadRoomLabel(HttpExchange ex) throws IOException {
        byte[] xml = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = xmlFields(xml);
        String cid = fields.get("customer_id"), rid = fields.get("room_id");
        for (Map<String, House> of : houses.values()) {
            House h = of.get(cid);
            if (h == null) continue;
            synchronized (h) {
                h.rooms.computeIfAbsent(rid, k -> new Room()).files.put(rid + "tag.xml", xml);
            }
            CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("SUCCESS", null));
            return;
        }
        CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("FAIL", "INVALID_CLIENT"));
    }

    /** Form u, ver, sys, log, cb: a crash log of user u. */
    private void uploadCrash(HttpExchange ex) throws IOException {
        Map<String, String> f = CloudServiceStandIn.body(ex, StandardCharsets.UTF_8);
        if (!s.users.containsKey(f.getOrDefault("u", ""))) {
            CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("FAIL", "NOUSER"));
            return;
        }
        crashes.computeIfAbsent(f.get("u"), k -> new ArrayList<>()).add(f);
        CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("SUCCESS", null));
    }

    /** Query u, cid, ver: where to fetch the customer's rooms, or that there are none or that ver is the latest. */
    private void async(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.getOrDefault("u", ""), cid = q.getOrDefault("cid", "");
        House h = house(user, cid, false);
        if (h == null || h.rooms.isEmpty()) {
            CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("FAIL", "NOT_FOUND_RESOURCES"));
        } else if (String.valueOf(h.version).equals(q.get("ver"))) {
            CloudServiceStandIn.reply(ex, 200, "text/xml", mobileapi("FAIL", "LATEST_VERSION"));
        } else {
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/async_file/"
                    + URLEncoder.encode(user, "UTF-8") + "/" + URLEncoder.encode(cid, "UTF-8") + ".zip";
            CloudServiceStandIn.reply(ex, 200, "text/xml", "<mobileapi><retcode>SUCCESS</retcode><resource>"
                    + CloudServiceStandIn.tag("size", String.valueOf(zip(cid, h).length))
                    + CloudServiceStandIn.tag("content", url) + "</resource></mobileapi>");
        }
    }

    /** {cid}/{cid}.list.xml (the room list RoomListStore.mergeFromListFile reads) and {cid}/{room}/{file}. */
    private static byte[] zip(String cid, House h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        synchronized (h) {
            StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><room_list customer_id=\"")
                    .append(CloudServiceStandIn.esc(cid)).append("\" version=\"").append(h.version)
                    .append("\" create_time=\"\"><report></report>");
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                for (Map.Entry<String, Room> r : h.rooms.entrySet()) {
                    Room room = r.getValue();
                    list.append("<room>").append(CloudServiceStandIn.tag("room_id", r.getKey()))
                            .append(CloudServiceStandIn.tag("room_name", room.name))
                            .append(CloudServiceStandIn.tag("room_type", room.type)).append("<resource>");
                    for (String file : room.resources) {
                        list.append("<file type=\"").append(file.toLowerCase().endsWith(".xtd") ? "1" : "4")
                                .append("\" status=\"0\">").append(CloudServiceStandIn.esc(file)).append("</file>");
                    }
                    list.append("</resource></room>");
                    for (Map.Entry<String, byte[]> f : room.files.entrySet()) {
                        z.putNextEntry(new ZipEntry(cid + "/" + r.getKey() + "/" + f.getKey()));
                        z.write(f.getValue());
                    }
                }
                z.putNextEntry(new ZipEntry(cid + "/" + cid + ".list.xml"));
                z.write(list.append("</room_list>").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    /** The text of each child element of the document's root, by name. */
    private static Map<String, String> xmlFields(byte[] xml) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) fields.put(n.getNodeName(), n.getTextContent());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable XML: " + e.getMessage());
        }
        return fields;
    }
}
