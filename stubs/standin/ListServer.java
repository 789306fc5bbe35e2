package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stands in for the app collections list server (getRecommends / getTops, with their icons and
 * redirect links) on 127.0.0.1. It answers from the apps in list_server_apps.tsv: a category's
 * apps in file order (recommends, with the banner apps) or by downloads (tops), and draws each
 * app's icon and banner in its colour. The whole list goes in one answer with code 1; an unknown
 * category gets code 2.
 */
public class ListServer {
    public static final String DATA_FILE = "stubs/standin/list_server_apps.tsv";

    private final List<String[]> apps = new ArrayList<String[]>();
    private final AtomicInteger listRequests = new AtomicInteger();
    private HttpServer server;
    private String host;

    public ListServer(File dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.trim().length() > 0) {
                apps.add(line.split("\t"));
            }
        }
    }

    /** Starts on the given port of 127.0.0.1 (0 for any free one) and returns "127.0.0.1:port". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        return host;
    }

    public void stop() {
        server.stop(0);
    }

    /** How many list requests (both paths) have been answered. */
    public int listRequests() {
        return listRequests.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/getRecommends") || path.equals("/api/getTops")) {
            listRequests.incrementAndGet();
            Map<String, String> params = parseBody(exchange.getRequestBody());
            byte[] json = list(params.get("cid"), path.endsWith("Tops")).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json; charset=utf-8", json);
        } else if (path.startsWith("/icon/") || path.startsWith("/banner/")) {
            String[] app = find(path.substring(path.lastIndexOf('/') + 1));
            if (app == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", image(app[9], path.startsWith("/icon/") ? 72 : 360, 72));
            }
        } else if (path.startsWith("/r/") && find(path.substring(3)) != null) {
            exchange.getResponseHeaders().set("Location", "market://details?id=" + path.substring(3));
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The client sends the whole query string URL-encoded once as the form body. */
    private static Map<String, String> parseBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String query = URLDecoder.decode(out.toString("UTF-8"), "UTF-8");
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private String list(String cid, boolean tops) {
        int category;
        try {
            category = Integer.parseInt(cid);
        } catch (NumberFormatException e) {
            category = -1;
        }
        if (category < 0 || category > 9) {
            return "{\"code\":2,\"message\":\"unknown category\"}";
        }
        List<String[]> list = new ArrayList<String[]>();
        StringBuilder banner = new StringBuilder();
        for (String[] app : apps) {
            // Category 0 is the built-in collection of every app.
            if (category == 0 || ("," + app[2] + ",").contains("," + category + ",")) {
                list.add(app);
                if (!tops && app[8].equals("1")) {
                    banner.append(banner.length() > 0 ? "," : "").append(json(app));
                }
            }
        }
        if (tops) {
            Collections.sort(list, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return Long.compare(Long.parseLong(b[3]), Long.parseLong(a[3]));
                }
            });
        }
        StringBuilder items = new StringBuilder();
        for (String[] app : list) {
            items.append(items.length() > 0 ? "," : "").append(json(app));
        }
        return "{\"code\":1,\"List\":[" + items + "],\"banner\":[" + banner + "]}";
    }

    private String json(String[] app) {
        String url = app[7].equals("redirect") ? "http://" + host + "/r/" + app[0]
                : "market://details?id=" + app[0];
        return "{\"name\":\"" + app[1] + "\",\"pname\":\"" + app[0] + "\",\"adid\":" + (apps.indexOf(app) + 1)
                + ",\"url\":\"" + url + "\",\"icon\":\"http://" + host + "/icon/" + app[0]
                + "\",\"bannericon\":\"http://" + host + "/banner/" + app[0] + "\",\"dl_num\":" + app[3]
                + ",\"score\":" + app[4] + ",\"size\":" + app[5] + ",\"action\":" + app[6] + "}";
    }

    private String[] find(String packageName) {
        for (String[] app : apps) {
            if (app[0].equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private static byte[] image(String colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
