package com.lorritec.launcher.cloud.server;

import app.lib.io.DecodingInputStream;
import app.lib.io.EncodingOutputStream;
import app.lib.io.PacketReader;
import app.lib.io.PacketWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cloud server, which can't be had: answers the cloud protocol (README, "Cloud
 * protocol") on 127.0.0.1 from the records of data.txt, serves the files it names (/f/key), icons
 * (/img/name.png) and echoes posted forms (/form) as JSON.
 */
public class CloudServer {
    public static final String DATA = "stubs/com/lorritec/launcher/cloud/server/data.txt";
    private static HttpServer server;
    private static List<String[]> records;

    /** Starts the stand-in on the port of "host:port" (the cloud host of global.prop) if not running. */
    public static synchronized void start(String hostPort) throws Exception {
        if (server != null) {
            return;
        }
        records = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(DATA).toPath())) {
            if (line.length() > 0 && !line.startsWith("#")) {
                records.add(line.split("\\|"));
            }
        }
        int port = Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            } catch (BindException e) {
                // Robolectric loads this class once per sandbox: another one may serve already
                if (answers(port)) {
                    return;
                }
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
                byte[] answer;
                String type = "application/octet-stream";
                if (path.startsWith("/f/")) {
                    String[] file = find("file", 1, path.substring(3));
                    answer = file == null ? null : file[5].getBytes("UTF-8");
                } else if (path.startsWith("/img/")) {
                    answer = image(path.substring(5));
                    type = "image/png";
                } else if (path.equals("/form")) {
                    answer = form(new String(readAll(ex.getRequestBody()), "UTF-8"));
                    type = "application/json; charset=utf-8";
                } else {
                    answer = cloud(readAll(ex.getRequestBody()), "http://" + ex.getRequestHeaders().getFirst("Host"));
                }
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    ex.getResponseBody().write(answer);
                }
                ex.close();
            }
        });
        server.start();
    }

    private static boolean answers(int port) {
        try {
            URL url = new URL("http://127.0.0.1:" + port + "/f/tips");
            return ((HttpURLConnection) url.openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static byte[] cloud(byte[] body, String base) throws IOException {
        if (body.length < 2 || body[0] != 1) {
            return null;
        }
        byte key = body[1];
        PacketReader in = new PacketReader(new InflaterInputStream(new DecodingInputStream(
                new ByteArrayInputStream(body, 2, body.length - 2), key), new Inflater(true)));
        PacketReader info = new PacketReader(new ByteArrayInputStream(in.readByteArray()));
        String clientId = info.readString();
        info.readString(); // pid
        info.readString(); // package name
        int versionCode = info.readInt();
        info.readString(); // version name
        info.readString(); // locale
        String mccmnc = info.readString();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(1);
        PacketWriter out = new PacketWriter(new EncodingOutputStream(buf, key));
        out.writeInt(0);
        out.writeLong(System.currentTimeMillis());
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int type = in.readInt();
            PacketReader item = new PacketReader(new ByteArrayInputStream(in.readByteArray()));
            if (type == 1) {
                out.writeInt(type);
                out.writeString(clientId == null || clientId.isEmpty()
                        ? UUID.randomUUID().toString().replace("-", "") : clientId);
                out.writeString(mccmnc);
            } else if (type == 2) {
                out.writeInt(type);
                update(out, versionCode, base);
            } else if (type == 4) {
                out.writeInt(type);
                item.readString(); // locale
                String[] pkgs = item.readStrings();
                List<String[]> found = new ArrayList<String[]>();
                for (String pkg : pkgs) {
                    String[] app = find("app", 1, pkg);
                    if (app != null) {
                        found.add(app);
                    }
                }
                out.writeInt(found.size());
                for (String[] app : found) {
                    out.writeString(app[1]);
                    out.writeInt(Integer.parseInt(app[2]));
                    out.writeInt(Integer.parseInt(app[3]));
                }
            } else if (type == 5) {
                out.writeInt(type);
                long folderId = item.readLong();
                String category = String.valueOf(item.readInt());
                List<String> inFolder = Arrays.asList(item.readStrings());
                List<String[]> found = new ArrayList<String[]>();
                for (String[] r : records) {
                    if (r[0].equals("promo") && r[1].equals(category) && !inFolder.contains(r[2])) {
                        found.add(r);
                    }
                }
                out.writeLong(folderId);
                out.writeInt(found.size());
                for (String[] r : found) {
                    out.writeString(r[2]);
                    out.writeString(r[3]);
                    out.writeString(base + "/img/" + r[2] + ".png");
                    out.writeString(r[4]);
                }
            } else if (type == 6) {
                out.writeInt(type);
                List<String[]> found = new ArrayList<String[]>();
                item.readInt(); // foreground
                for (int i = item.readInt(); i > 0; i--) {
                    String[] app = find("battery", 1, item.readString());
                    item.readInt();
                    item.readByteArray();
                    item.readInt();
                    item.readInt();
                    if (app != null) {
                        found.add(app);
                    }
                }
                out.writeInt(found.size());
                for (String[] app : found) {
                    out.writeString(app[1]);
                    out.writeInt(Integer.parseInt(app[2]));
                    out.writeByte(Byte.parseByte(app[3]));
                    out.writeStrings(app[4].split(";"));
                }
            } else {
                out.writeInt(0); // nothing for this item (stats are only taken)
            }
        }
        return buf.toByteArray();
    }

    private static void update(PacketWriter out, int versionCode, String base) throws IOException {
        String[] v = find("version", 0, "version");
        if (Integer.parseInt(v[1]) > versionCode) {
            String[] apk = find("file", 1, v[6]);
            out.writeByte(Integer.parseInt(v[3]));
            out.writeString(v[2]);
            out.writeString(base + "/f/" + v[6]);
            out.writeByteArray(md5(apk[5]));
            out.writeString(v[4]);
            out.writeString(v[5]);
            out.writeString(base + "/img/update-dialog.png");
            out.writeString(base + "/img/update-notification.png");
        } else {
            out.writeByte(0);
            for (int i = 0; i < 7; i++) {
                out.writeString(null);
            }
        }
        List<String[]> files = new ArrayList<String[]>();
        for (String[] r : records) {
            if (r[0].equals("file") && !r[2].equals("-")) {
                files.add(r);
            }
        }
        out.writeInt(files.size());
        for (String[] f : files) {
            out.writeString(f[2]);
            out.writeByte(Byte.parseByte(f[3]));
            out.writeString(base + "/f/" + f[1]);
            out.writeInt(Integer.parseInt(f[4]));
            out.writeInt(f[5].getBytes("UTF-8").length);
            out.writeByteArray(md5(f[5]));
        }
    }

    private static byte[] form(String body) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            sb.append(sb.length() > 1 ? "," : "").append('"').append(URLDecoder.decode(kv[0], "UTF-8"))
                    .append("\":\"").append(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "").append('"');
        }
        return sb.append('}').toString().getBytes("UTF-8");
    }

    private static byte[] image(String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int i = 0; i < 48 * 48; i++) {
            img.setRGB(i % 48, i / 48, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String[] find(String kind, int field, String value) {
        for (String[] r : records) {
            if (r[0].equals(kind) && r[field].equals(value)) {
                return r;
            }
        }
        return null;
    }

    static byte[] md5(String content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
