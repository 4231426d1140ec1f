/*
 * STAND-IN for the cloud addresses of the Yuntai measuring device, an area of CloudServiceStandIn
 * (the maker's services can't be had):
 * - GET /yuntai/getIP?mac=: the address of the device with that MAC, this machine's loopback
 *   address (where YuntaiDeviceStandIn listens), as JSON success/ip or success/msg;
 * - /oss/{object}: the object storage that CloudUploader PUTs the measurement files into; it keeps
 *   them, and GET gives them back;
 * - the measuring service, POST forms answered as JSON status ("1" or "0" with message):
 *   /api/measure/connect (appid, appsecret, username: a token), /measuring (token: a task id),
 *   /processing (token, id, file, mac: the task's photos) and /upload_draw_file (id, token, file:
 *   a hand drawing for the task). The files named must be objects the storage holds.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class YuntaiArea implements CloudServiceStandIn.Area {
    private static final String MAC = "([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}";

    /** A measuring task: the token it was made for, its device and the files it was given. */
    static class Task {
        String token, mac, photos, drawing;
    }

    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    final Map<String, String> tokenApp = new ConcurrentHashMap<>();
    final Map<String, Task> tasks = new ConcurrentHashMap<>();

    YuntaiArea(CloudServiceStandIn s) {
    }

    @Override
    public boolean handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (path.equals("/yuntai/getIP")) {
            String mac = query.getOrDefault("mac", "");
            json(ex, mac.matches(MAC) ? "{\"success\":\"true\",\"ip\":\"127.0.0.1\"}"
                    : "{\"success\":\"false\",\"msg\":\"无效的设备MAC：" + mac.replace("\"", "") + "\"}");
        } else if (path.startsWith("/oss/")) {
            String name = path.substring("/oss/".length());
            if ("PUT".equals(ex.getRequestMethod())) {
                objects.put(name, ex.getRequestBody().readAllBytes());
                CloudServiceStandIn.reply(ex, 200, "text/plain", "OK");
            } else if (objects.containsKey(name)) {
                CloudServiceStandIn.reply(ex, 200, "application/octet-stream", objects.get(name));
            } else {
                CloudServiceStandIn.reply(ex, 404, "text/plain", "no such object: " + name);
            }
        } else if (path.startsWith("/api/measure/")) {
            json(ex, measure(path.substring("/api/measure/".length()), CloudServiceStandIn.body(ex, StandardCharsets.UTF_8)));
        } else {
            return false;
        }
        return true;
    }

    private String measure(String call, Map<String, String> f) {
        if (call.equals("connect")) {
            if (f.getOrDefault("appid", "").isEmpty() || f.getOrDefault("appsecret", "").isEmpty()) {
                return refuse("缺少appid或appsecret");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokenApp.put(token, f.get("appid"));
            return "{\"status\":\"1\",\"token\":\"" + token + "\"}";
        }
        String token = f.getOrDefault("token", "");
        if (!tokenApp.containsKey(token)) {
            return refuse("token无效");
        }
        if (call.equals("measuring")) {
            Task t = new Task();
            t.token = token;
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            tasks.put(id, t);
            return "{\"status\":\"1\",\"id\":\"" + id + "\"}";
        }
        Task t = tasks.get(f.getOrDefault("id", ""));
        if (t == null || !t.token.equals(token)) {
            return refuse("任务不存在");
        }
        String file = f.getOrDefault("file", "");
        if (!objects.containsKey(file.substring(file.indexOf("/oss/") + 5))) {
            return refuse("文件未上传：" + file);
        }
        if (call.equals("processing")) {
            t.photos = file;
            t.mac = f.get("mac");
        } else if (call.equals("upload_draw_file")) {
            t.drawing = file;
        } else {
            return refuse("未知的接口：" + call);
        }
        return "{\"status\":\"1\"}";
    }

    private static String refuse(String message) {
        return "{\"status\":\"0\",\"message\":\"" + message.replace("\"", "") + "\"}";
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        CloudServiceStandIn.reply(ex, 200, "application/json", text);
    }
}
