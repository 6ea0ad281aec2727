// Stands for Baidu's AI platform (https://aip.baidubce.com), which the app uses for picture
// translation and which no served package replaces (OCR plus translation):
//   POST /oauth/2.0/token?grant_type=client_credentials&client_id=..&client_secret=..
//        issues a random access token  {"access_token": "...", "expires_in": 2592000}
//   POST /file/2.0/mt/pictrans/v1?access_token=..  (multipart: from, to, v, paste, image)
//        checks the token and the picture and answers in the app's envelope
//        {"code":0,"message":"success","data":{TranslationResponse}}; pasteImg is the uploaded
//        picture re-encoded as a JPEG with its colours inverted (the "pasted" translation), so
//        the original and the translated view differ. A bad token, a missing or unreadable
//        picture, or a picture of one flat colour (no text on it) get a non-zero code.
// The app is pointed here with the JVM system property relax.baidu.host=http://127.0.0.1:PORT/.
// Run: java -cp <classes> server.BaiduStub [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class BaiduStub {
    static final int ERR_TOKEN = 110;          // Access token invalid or no longer valid
    static final int ERR_PARAM = 69001;        // missing or unreadable picture / parameters
    static final int ERR_NO_TEXT = 69006;      // no text recognised in the picture

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/2.0/token", BaiduStub::token);
        server.createContext("/file/2.0/mt/pictrans/v1", BaiduStub::pictrans);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("BaiduStub listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        // Any non-empty client_id is accepted and client_secret is never read, whereas the real
        // Baidu token endpoint rejects unknown or mismatched credentials.
        if (!"client_credentials".equals(query.get("grant_type")) || isEmpty(query.get("client_id"))) {
            send(ex, 400, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id\"}");
            return;
        }
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = "24." + toHex(raw);
        // A token stays valid for the life of the process, and the expires_in value sent below is
        // never enforced; the real service's tokens stop working when they expire.
        TOKENS.add(token);
        send(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":2592000,\"scope\":\"brain_mt_pictrans\"}");
    }

    private static void pictrans(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String token = query(ex.getRequestURI().getRawQuery()).get("access_token");
        if (token == null || !TOKENS.contains(token)) {
            send(ex, 200, error(ERR_TOKEN, "Access token invalid or no longer valid"));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = type == null ? new HashMap<>() : multipart(body, type);
        // The v and paste fields are never read, so a pasted image comes back whatever paste asks
        // for, whereas the real service returns pasteImg only when paste requests pasting.
        String from = text(parts.get("from"));
        String to = text(parts.get("to"));
        byte[] image = parts.get("image");
        if (isEmpty(from) || isEmpty(to) || image == null || image.length == 0) {
            send(ex, 200, error(ERR_PARAM, "param from, to and image are required"));
            return;
        }
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            send(ex, 200, error(ERR_PARAM, "image format error"));
            return;
        }
        if (flat(picture)) {
            send(ex, 200, error(ERR_NO_TEXT, "no text recognised in the image"));
            return;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        String pasteImg = Base64.getEncoder().encodeToString(invertedJpeg(picture));
        String points = "[{\"x\":0,\"y\":0},{\"x\":" + w + ",\"y\":0},{\"x\":" + w + ",\"y\":" + h + "},{\"x\":0,\"y\":" + h + "}]";
        // Each reply holds a single region covering the whole picture with empty src and dst,
        // whereas the real service returns one entry for each recognised text block, with its
        // source and translated text.
        String content = "[{\"src\":\"\",\"dst\":\"\",\"rect\":\"0 0 " + w + " " + h + "\",\"lineCount\":1,"
                + "\"pasteImg\":\"\",\"points\":" + points + "}]";
        String data = "{\"from\":\"" + escape(from) + "\",\"to\":\"" + escape(to) + "\",\"sumSrc\":\"\",\"sumDst\":\"\","
                + "\"pasteImg\":\"" + pasteImg + "\",\"content\":" + content + "}";
        send(ex, 200, "{\"code\":0,\"message\":\"success\",\"data\":" + data + "}");
    }

    /** True when every pixel has about the same brightness: nothing on the picture to read. */
    private static boolean flat(BufferedImage picture) {
        int min = 255;
        int max = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                int luma = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                min = Math.min(min, luma);
                max = Math.max(max, luma);
            }
        }
        return max - min < 24;
    }

    private static byte[] invertedJpeg(BufferedImage picture) throws IOException {
        BufferedImage out = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                out.setRGB(x, y, ~picture.getRGB(x, y) & 0xffffff);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts by field name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            String name = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    int n = line.indexOf("name=\"");
                    if (n >= 0) name = line.substring(n + 6, line.indexOf('"', n + 6));
                }
            }
            if (name != null && dataEnd >= dataStart) {
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                parts.put(name, data);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException ignored) {
            }
        }
        return map;
    }

    private static String error(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + escape(message) + "\",\"data\":null}";
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8).trim();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String toHex(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        for (byte x : raw) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
