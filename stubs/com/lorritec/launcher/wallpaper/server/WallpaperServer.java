package com.lorritec.launcher.wallpaper.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the wallpaper server, which can't be had. On 127.0.0.1 it answers
 * POST /api/getWallPapers (the form the app sends, URL-encoded as a whole) with pages of a
 * catalogue of COUNT wallpapers, newest (highest id) first, and makes the pictures it lists:
 * GET /img/<id>_<w>x<h>.png is a gradient of the wallpaper's colours.
 */
public class WallpaperServer {
    /** Size of the catalogue: ids 1..COUNT. */
    public static final int COUNT = 40;
    private static final int RECORD_OK = 1000;
    private static final int RECORD_NO_MORE = 1002;
    private static HttpServer server;

    /** Starts the stand-in on the port of "host:port" (wallpaper.url.host of global.prop). */
    public static synchronized void start(String hostPort) throws Exception {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            } catch (BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                byte[] answer = null;
                String type = "image/png";
                if (path.equals("/api/getWallPapers")) {
                    answer = page(form(readAll(ex.getRequestBody())), base).getBytes("UTF-8");
                    type = "application/json; charset=utf-8";
                } else if (path.startsWith("/img/")) {
                    answer = image(path.substring(5));
                }
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    OutputStream out = ex.getResponseBody();
                    out.write(answer);
                    out.close();
                }
                ex.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1:8092");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : URLDecoder.decode(body, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return fields;
    }

    private static int number(Map<String, String> fields, String name, int def) {
        try {
            return Integer.parseInt(fields.get(name));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * One page: pagecount wallpapers below pidmin (from the newest when pidmin is 0). "start" and
     * "end" are the highest and lowest id of the page, which the app sends back as pidmax and
     * pidmin for the next one. Past the oldest, record 1002.
     */
    static String page(Map<String, String> fields, String base) {
        int count = Math.max(1, number(fields, "pagecount", 30));
        int below = number(fields, "pidmin", 0);
        int top = below <= 0 ? COUNT : below - 1;
        if (top < 1) {
            return "{\"record\":" + RECORD_NO_MORE + ",\"start\":0,\"end\":0,\"result\":[]}";
        }
        int width = number(fields, "resolution_w", 480);
        int height = number(fields, "resolution_h", 800);
        int end = Math.max(1, top - count + 1);
        StringBuilder json = new StringBuilder("{\"record\":" + RECORD_OK + ",\"start\":" + top + ",\"end\":" + end
                + ",\"result\":[");
        for (int id = top; id >= end; id--) {
            json.append(id == top ? "" : ",")
                    .append("{\"id\":").append(id)
                    .append(",\"des\":\"Saying ").append(id).append('"')
                    .append(",\"url\":\"").append(base).append("/img/").append(id).append('_')
                    .append(width * 2).append('x').append(height).append(".png\"")
                    .append(",\"src\":").append(id % 5 == 0 ? 1 : 0)
                    .append(",\"src_des\":\"Stand-in server\"")
                    .append(",\"src_url\":\"").append(base).append("/\"")
                    .append(",\"turl\":\"").append(base).append("/img/").append(id).append('_')
                    .append(width / 4).append('x').append(height / 4).append(".png\"")
                    .append(",\"title\":\"Wallpaper ").append(id).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** "<id>_<w>x<h>.png": a diagonal gradient from a colour of the id to its complement. */
    private static byte[] image(String name) throws IOException {
        String[] parts = name.replace(".png", "").split("[_x]");
        int id = Integer.parseInt(parts[0]);
        int w = Math.min(4096, Integer.parseInt(parts[1]));
        int h = Math.min(4096, Integer.parseInt(parts[2]));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id * 0.13f) % 1f, 0.6f, 0.9f);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, color, w, h, new Color(0xFFFFFF ^ color.getRGB())));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
