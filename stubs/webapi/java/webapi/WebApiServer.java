/*
 * Stand-in for the app's web APIs, which cannot be reached here: the search API
 * (search-api.example), the share API (share-api.example), the token API (token-api.example) and
 * the track streams (api.soundcloud.com). One HTTPS server on 127.0.0.1:443 answers for all of
 * them from its own catalogue (webapi/catalogue.json), with the key pair named by the system
 * property webapi.keystore. The app's URLs stay as written: -Djdk.net.hosts.file points those
 * names at this machine and -Djavax.net.ssl.trustStore trusts the stand-in's certificate.
 */
package webapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebApiServer {

    private static final int PAGE = 10;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern STREAM = Pattern.compile("/tracks/([^/]+)/stream");
    private static final Pattern THUMB = Pattern.compile("/thumbs/([^-/]+)-[^/]*\\.png");

    private final Gson gson = new Gson();
    private final List<Map<String, String>> catalogue = new ArrayList<>();
    private final Set<String> clientIds = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private volatile CountDownLatch streamsHeld = new CountDownLatch(0);

    private WebApiServer() throws Exception {
        try (InputStream in = WebApiServer.class.getResourceAsStream("catalogue.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            data.getAsJsonArray("tracks").forEach(track -> {
                Map<String, String> fields = new LinkedHashMap<>();
                track.getAsJsonObject().entrySet().forEach(e -> fields.put(e.getKey(), e.getValue().getAsString()));
                catalogue.add(fields);
            });
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("webapi.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "webapi");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:443. */
    public static WebApiServer start() throws Exception {
        WebApiServer webApi = new WebApiServer();
        webApi.server.start();
        return webApi;
    }

    public void stop() {
        releaseStreams();
        server.stop(0);
    }

    /** Keeps track streams from answering until releaseStreams, as a slow network would. */
    public void holdStreams() {
        streamsHeld = new CountDownLatch(1);
    }

    public void releaseStreams() {
        streamsHeld.countDown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Matcher stream = STREAM.matcher(path);
            Matcher thumb = THUMB.matcher(path);
            if (host.equals("search-api.example") && path.equals("/beta/LMX")) {
                search(exchange);
            } else if (host.equals("share-api.example") && path.equals("/prod/MLX")) {
                share(exchange);
            } else if (host.equals("token-api.example") && path.equals("/prod/MAX")) {
                token(exchange);
            } else if (host.equals("api.soundcloud.com") && stream.matches()) {
                stream(exchange, stream.group(1));
            } else if (thumb.matches() && find("id", thumb.group(1)) != null) {
                send(exchange, 200, "image/png", thumbnail(thumb.group(1)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the app closed the connection early, as the size fetch does
        } finally {
            exchange.close();
        }
    }

    /** {"segmen": title, "awl": offset}: the tracks whose title holds the text, 10 from the offset. */
    private void search(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        String text = request.get("segmen").getAsString().toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(request.get("awl").getAsString());
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> track : catalogue) {
            if (track.get("title").toLowerCase(Locale.ROOT).contains(text)) {
                found.add(track);
            }
        }
        List<Map<String, String>> collection = new ArrayList<>();
        for (Map<String, String> track : found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size()))) {
            Map<String, String> result = new LinkedHashMap<>(track);
            result.put("thumbnail", thumbnailUrl(track));
            result.put("streamURL", "https://api.soundcloud.com/tracks/" + track.get("id") + "/stream");
            collection.add(result);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("collection", collection);
        sendJson(exchange, response);
    }

    /** {"sndCwdURL": link}: the track of that link; an unknown link gives a track with no id. */
    private void share(HttpExchange exchange) throws IOException {
        String link = body(exchange).get("sndCwdURL").getAsString().replaceFirst("[?#].*$", "").replaceFirst("/$", "");
        Map<String, String> track = find("sndcwdURL", link);
        Map<String, String> response = new LinkedHashMap<>();
        if (track != null) {
            response.put("id", track.get("id"));
            response.put("title", track.get("title"));
            response.put("userName", track.get("userName"));
            response.put("thumbnailURL", thumbnailUrl(track));
        }
        sendJson(exchange, response);
    }

    /** {"key": name}: a client id it issues, as "?client_id=..." under the name asked for. */
    private void token(HttpExchange exchange) throws IOException {
        String clientId = UUID.randomUUID().toString().replace("-", "");
        clientIds.add(clientId);
        Map<String, String> response = new LinkedHashMap<>();
        response.put(body(exchange).get("key").getAsString(), "?client_id=" + clientId);
        sendJson(exchange, response);
    }

    /** A track's audio for an issued client id: 401 without one, 404 for an unknown track. */
    private void stream(HttpExchange exchange, String id) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Matcher clientId = Pattern.compile("(?:^|&)client_id=([^&]*)").matcher(query);
        if (!clientId.find() || !clientIds.contains(clientId.group(1))) {
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        } else if (find("id", id) == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            try {
                streamsHeld.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Every track here streams a generated three-second tone instead of the recording
            // uploaded for it, as the real stream API would serve.
            send(exchange, 200, "audio/wav", audio(Integer.parseInt(id)));
        }
    }

    /** Three seconds of an 8 kHz, 8-bit mono tone whose pitch depends on the track id, as WAV. */
    private static byte[] audio(int id) {
        int rate = 8000;
        int samples = rate * 3;
        double frequency = 220 + (id % 20) * 20;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + samples);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, rate);
        writeInt(wav, rate);
        writeShort(wav, 1);
        writeShort(wav, 8);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    /** A small image in a colour of the track's own. */
    private static byte[] thumbnail(String id) throws IOException {
        // A thumbnail is a plain square of one colour derived from the id, not the track's
        // artwork.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((Integer.parseInt(id) % 12) / 12f, 0.6f, 0.9f);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String thumbnailUrl(Map<String, String> track) {
        return "https://search-api.example/thumbs/" + track.get("id") + "-large.png";
    }

    private Map<String, String> find(String field, String value) {
        for (Map<String, String> track : catalogue) {
            if (track.get(field).equals(value)) {
                return track;
            }
        }
        return null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void sendJson(HttpExchange exchange, Object response) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
