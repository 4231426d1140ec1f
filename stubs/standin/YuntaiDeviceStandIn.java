/*
 * STAND-IN for the Yuntai measuring device, which can't be had, and for the measuring service's
 * task channel that drives it. On this machine's loopback address:
 * - TCP 9876, the device's command line. The app writes "YF" + command + "\n" and reads the
 *   device's lines: "!" answers "!" (ready); "@" streams the device's tilt as "A<tilt>" lines
 *   until "*", which answers "*"; "h,v" turns the head by h (a full turn is 160000) and tilts it by
 *   -v, answering "AT#<heading>,<tilt>"; "_" (a round of photos done) answers "ReadyforCmd!";
 *   any other text is spoken (kept in texts).
 * - HTTP 8080, the camera: GET /?action=snapshot with basic auth gives a JPEG that it draws,
 *   coloured by the heading, with the horizon where the tilt puts it.
 * - WebSocket 9300 (Java-WebSocket), the measuring service's task channel: "ping" answers "pong";
 *   an init (JSON action "init", msg.from this device's MAC) answers the heartbeat config, then
 *   sends the device its levelling command as data, which the app hands on to the device; the
 *   device lines the app sends back (action "cmd", msg.data) are kept in taskLines.
 * Start: java -cp <classpath> standin.YuntaiDeviceStandIn MAC CAMERA_USER CAMERA_PASSWORD
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class YuntaiDeviceStandIn {
    private static final double FULL_TURN = 160000;
    private static final int HEARTBEAT_SECONDS = 30;

    private final String mac;
    private final String authorization;
    private volatile double heading;
    /** The head stands tilted until it is levelled. */
    private volatile double tilt = 120;
    private volatile boolean streaming;
    private ServerSocket commands;
    private HttpServer camera;
    private WebSocketServer task;

    /** The texts the device was given to speak. */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    /** The device lines that reached the task channel through the app. */
    public final List<String> taskLines = new CopyOnWriteArrayList<>();

    private YuntaiDeviceStandIn(String mac, String cameraUser, String cameraPassword) {
        this.mac = mac;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (cameraUser + ":" + cameraPassword).getBytes(StandardCharsets.UTF_8));
    }

    public static YuntaiDeviceStandIn start(String mac, String cameraUser, String cameraPassword) throws IOException {
        YuntaiDeviceStandIn d = new YuntaiDeviceStandIn(mac, cameraUser, cameraPassword);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        d.commands = new ServerSocket();
        d.commands.setReuseAddress(true);
        d.commands.bind(new InetSocketAddress(loopback, 9876));
        new Thread(d::accept, "yuntai-commands").start();
        d.camera = HttpServer.create(new InetSocketAddress(loopback, 8080), 0);
        d.camera.createContext("/", ex -> {
            if (!"action=snapshot".equals(ex.getRequestURI().getQuery())) {
                ex.sendResponseHeaders(404, -1);
            } else if (!d.authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                ex.sendResponseHeaders(401, -1);
            } else {
                byte[] jpeg = d.snapshot();
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, jpeg.length);
                ex.getResponseBody().write(jpeg);
            }
            ex.close();
        });
        d.camera.start();
        d.task = new WebSocketServer(new InetSocketAddress(loopback, 9300)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                d.taskMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
            }

            @Override
            public void onStart() {
            }
        };
        d.task.setReuseAddr(true);
        d.task.start();
        return d;
    }

    public void stop() throws IOException, InterruptedException {
        streaming = false;
        commands.close();
        camera.stop(0);
        task.stop(1000);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("usage: YuntaiDeviceStandIn MAC CAMERA_USER CAMERA_PASSWORD");
            return;
        }
        start(args[0], args[1], args[2]);
        System.out.println("Yuntai device " + args[0] + " on 127.0.0.1: commands 9876, camera 8080, task channel 9300");
    }

    // ---------------------------------------------------------------- the command line

    private void accept() {
        while (!commands.isClosed()) {
            try {
                Socket socket = commands.accept();
                new Thread(() -> serve(socket), "yuntai-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("YF")) {
                    command(line.substring(2), out);
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
        streaming = false;
    }

    private void command(String c, Writer out) throws IOException {
        if (c.equals("!")) {
            send(out, "!");
        } else if (c.equals("@")) {
            if (!streaming) {
                streaming = true;
                new Thread(() -> streamTilt(out), "yuntai-tilt").start();
            }
        } else if (c.equals("*")) {
            synchronized (out) {
                if (streaming) {
                    streaming = false;
                    send(out, "*");
                }
            }
        } else if (c.matches("-?[0-9.]+,-?[0-9.]+")) {
            String[] hv = c.split(",");
            heading = (heading + Double.parseDouble(hv[0])) % FULL_TURN;
            tilt -= Double.parseDouble(hv[1]);
            send(out, String.format(Locale.ROOT, "AT#%.2f,%.2f", heading, tilt));
        } else if (c.equals("_")) {
            send(out, "ReadyforCmd!");
        } else {
            texts.add(c);
        }
    }

    /** The tilt sensor's readings, one each 50 ms; none is sent after the "*" that stops them. */
    private void streamTilt(Writer out) {
        try {
            while (true) {
                synchronized (out) {
                    if (!streaming) return;
                    send(out, "A" + tilt);
                }
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            streaming = false;
        }
    }

    private static void send(Writer out, String line) throws IOException {
        synchronized (out) {
            out.write(line + "\n");
            out.flush();
        }
    }

    // ---------------------------------------------------------------- the camera

    private byte[] snapshot() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((float) (heading / FULL_TURN), 0.5f, 0.9f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 120 + (int) tilt / 4, 320, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- the task channel

    private void taskMessage(WebSocket conn, String message) {
        if ("ping".equals(message)) {
            conn.send("pong");
            return;
        }
        try {
            JsonObject m = JsonParser.parseString(message).getAsJsonObject();
            JsonObject msg = m.getAsJsonObject("msg");
            String action = m.get("action").getAsString();
            if ("init".equals(action) && !mac.equalsIgnoreCase(msg.get("from").getAsString())) {
                conn.send("{\"status\":\"0\",\"message\":\"设备不在线\"}");
            } else if ("init".equals(action)) {
                conn.send("{\"config\":{\"hb\":1,\"hbInterval\":" + HEARTBEAT_SECONDS + "}}");
                conn.send("{\"data\":\"YF@\\n\"}");
            } else if ("cmd".equals(action)) {
                taskLines.add(msg.get("data").getAsString());
            }
        } catch (RuntimeException e) {
            conn.send("{\"status\":\"0\",\"message\":\"无法解析的消息\"}");
        }
    }
}
