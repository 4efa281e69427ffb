/*
 * Stand-in for the IPTV server (stubs/, see README): a small HTTP server on 127.0.0.1 serving a data
 * folder the way the app's server is asked for it. player_api.php answers the category and stream
 * lists from the folder's JSON files, xmltv.php writes the guide of guide.tsv with its times laid
 * from the present, and the media paths serve media/ID.wav; a live stream comes at its own pace
 * and its WAV header gives no length, as a live stream has none. A wrong user or password answers 401, an id without a file
 * 404. Every path asked for is kept in requests.
 */
package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IptvServer {
    private static final Pattern MEDIA = Pattern.compile(
            "/(live|movie|series|timeshift)/([^/]+)/([^/]+)/(\\d+/[^/]+/)?(\\d+)\\.\\w+");

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File data;
    private final String username;
    private final String password;
    private final HttpServer server;

    public IptvServer(File data, int port, String username, String password) throws IOException {
        this.data = data;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        Matcher media = MEDIA.matcher(path);
        if (path.equals("/player_api.php") || path.equals("/xmltv.php")) {
            if (!signedIn(query.get("username"), query.get("password"))) {
                send(exchange, 401, new byte[0]);
            } else if (path.equals("/xmltv.php")) {
                send(exchange, 200, guide().getBytes(StandardCharsets.UTF_8));
            } else {
                File list = new File(data, String.valueOf(query.get("action")).replace("get_", "") + ".json");
                sendFile(exchange, list, false);
            }
        } else if (path.startsWith("/logos/")) {
            sendFile(exchange, new File(data, path), false);
        } else if (media.matches() && media.group(1).equals("timeshift") == (media.group(4) != null)) {
            if (!signedIn(media.group(2), media.group(3))) {
                send(exchange, 401, new byte[0]);
            } else {
                sendFile(exchange, new File(data, "media/" + media.group(5) + ".wav"), media.group(1).equals("live"));
            }
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private boolean signedIn(String user, String pass) {
        return username.equals(user) && password.equals(pass);
    }

    private void sendFile(HttpExchange exchange, File file, boolean live) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{host}", "127.0.0.1:" + port())
                    .getBytes(StandardCharsets.UTF_8);
        } else if (live) {
            sendLive(exchange, body);
            return;
        }
        send(exchange, 200, body);
    }

    /**
     * A live stream: its WAV header gives no length (RIFF and data sizes of 0xFFFFFFFF), and its
     * sound comes at its own pace, a second of it each second.
     */
    private static void sendLive(HttpExchange exchange, byte[] body) throws IOException {
        int sound = new String(body, StandardCharsets.ISO_8859_1).indexOf("data") + 8;
        for (int i = 0; i < 4; i++) {
            body[4 + i] = (byte) 0xFF;
            body[sound - 4 + i] = (byte) 0xFF;
        }
        int byteRate = ByteBuffer.wrap(body, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, sound);
            for (int at = sound; at < body.length; at += byteRate) {
                out.write(body, at, Math.min(byteRate, body.length - at));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * XMLTV of guide.tsv (channel, start in minutes, minutes, title). The starts count from the half
     * hour that began 15 to 45 minutes ago, so a programme at 0 is under way.
     */
    private String guide() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long halfHour = (System.currentTimeMillis() - 900000L) / 1800000L * 1800000L;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String line : Files.readAllLines(new File(data, "guide.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length < 4) {
                continue;
            }
            long start = halfHour + Long.parseLong(fields[1]) * 60000L;
            long stop = start + Long.parseLong(fields[2]) * 60000L;
            xml.append("<programme start=\"").append(format.format(new Date(start)))
                    .append("\" stop=\"").append(format.format(new Date(stop)))
                    .append("\" channel=\"").append(escape(fields[0])).append("\"><title>")
                    .append(escape(fields[3])).append("</title></programme>\n");
        }
        return xml.append("</tv>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
