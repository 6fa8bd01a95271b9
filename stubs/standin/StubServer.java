// Stand-in for the cloud service, the player's HTTP relay and the AI host: one in-memory HTTP server, written from the mod's calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

/**
 * Routes: relay {@code /capes/{uuid}}; under {@code /api/v1}: {@code /health}, {@code /library/{uuid}},
 * {@code /ai/generate-cape}, {@code /capes/{uuid}}, {@code /capes/bulk}, {@code /capes/by-name/{name}},
 * {@code /usernames}. Every request is logged as "METHOD path status".
 */
public final class StubServer {
    private static final String API = "/api/v1";
    private static final Map<String, Integer> COLORS = Map.of(
            "purple", 0x8A2BE2, "blue", 0x1E50DC, "red", 0xD22828,
            "green", 0x28A03C, "black", 0x141414, "white", 0xF0F0F0);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, JsonObject> relayCapes = new ConcurrentHashMap<>();
    private final Map<String, String> libraries = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> cloudCapes = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean refusing;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("[StubServer] " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8765).baseUrl() + " (cloud, relay, library, AI)");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** While on, every /api/v1 route answers 503, as a cloud that refuses. */
    public void refuse(boolean on) {
        refusing = on;
    }

    /** Requests served so far, each "METHOD path status". */
    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    /** The stored library backup of a player, or null. */
    public String library(String uuid) {
        return libraries.get(uuid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            status = route(exchange, method, path);
        } catch (RuntimeException exception) {
            status = send(exchange, 400, error(String.valueOf(exception.getMessage())));
        }
        requests.add(method + " " + path + " " + status);
        exchange.close();
    }

    private int route(HttpExchange exchange, String method, String path) throws IOException {
        boolean post = "POST".equals(method);
        if (path.startsWith("/capes/")) {
            return post ? relayUpload(exchange, segment(path, "/capes/")) : relayGet(exchange, segment(path, "/capes/"));
        }
        if (!path.startsWith(API + "/") || refusing) {
            return send(exchange, refusing ? 503 : 404, error(refusing ? "refusing" : "unknown route"));
        }
        String route = path.substring(API.length());
        if (route.equals("/health")) {
            JsonObject ok = ok();
            ok.addProperty("status", "UP");
            return send(exchange, 200, ok);
        }
        if (route.startsWith("/library/")) {
            String uuid = segment(route, "/library/");
            if (post) {
                libraries.put(uuid, body(exchange));
                return send(exchange, 200, ok());
            }
            String stored = libraries.get(uuid);
            return stored == null ? send(exchange, 404, error("no library")) : send(exchange, 200, stored);
        }
        if (route.equals("/ai/generate-cape") && post) {
            return send(exchange, 200, generate(JsonParser.parseString(body(exchange)).getAsJsonObject()));
        }
        if (route.equals("/usernames")) {
            JsonArray names = new JsonArray();
            cloudCapes.values().forEach(dto -> names.add(string(dto, "username")));
            JsonObject json = new JsonObject();
            json.add("usernames", names);
            return send(exchange, 200, json);
        }
        if (route.equals("/capes/bulk") && post) {
            JsonArray capes = new JsonArray();
            for (JsonElement uuid : JsonParser.parseString(body(exchange)).getAsJsonObject().getAsJsonArray("uuids")) {
                JsonObject dto = cloudCapes.get(uuid.getAsString());
                if (dto != null) {
                    capes.add(dto);
                }
            }
            JsonObject json = new JsonObject();
            json.add("capes", capes);
            return send(exchange, 200, json);
        }
        if (route.startsWith("/capes/by-name/")) {
            String name = segment(route, "/capes/by-name/");
            return cloudCapes.values().stream()
                    .filter(dto -> string(dto, "username").equalsIgnoreCase(name))
                    .findFirst()
                    .map(dto -> send(exchange, 200, dto))
                    .orElseGet(() -> send(exchange, 404, error("unknown player")));
        }
        if (route.startsWith("/capes/")) {
            String uuid = segment(route, "/capes/");
            if (post) {
                JsonObject dto = JsonParser.parseString(body(exchange)).getAsJsonObject();
                dto.addProperty("uuid", uuid);
                cloudCapes.put(uuid, dto);
                return send(exchange, 200, ok());
            }
            JsonObject dto = cloudCapes.get(uuid);
            return dto == null ? send(exchange, 404, error("no cape")) : send(exchange, 200, dto);
        }
        return send(exchange, 404, error("unknown route"));
    }

    private int relayUpload(HttpExchange exchange, String uuid) throws IOException {
        JsonObject dto = JsonParser.parseString(body(exchange)).getAsJsonObject();
        if (!uuid.equals(string(dto, "uuid")) || string(dto, "hash").isBlank()) {
            return send(exchange, 400, error("uuid or hash missing"));
        }
        relayCapes.put(uuid, dto);
        return send(exchange, 200, ok());
    }

    private int relayGet(HttpExchange exchange, String uuid) {
        JsonObject dto = relayCapes.get(uuid);
        if (dto == null) {
            return send(exchange, 404, error("no cape"));
        }
        String query = exchange.getRequestURI().getRawQuery();
        String knownHash = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("knownHash=")) {
                knownHash = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
            }
        }
        return knownHash.equals(string(dto, "hash")) ? send(exchange, 304, (String) null) : send(exchange, 200, dto);
    }

    /** Draws a cape from the request: colour fills, style lays the pattern, the prompt seeds it, quality sizes it. */
    private static JsonObject generate(JsonObject request) {
        String prompt = string(request, "prompt").trim();
        // Plain rule: a prompt without a single letter cannot be drawn.
        if (prompt.chars().noneMatch(Character::isLetter)) {
            return refusal();
        }
        String style = string(request, "style");
        String colour = string(request, "mainColor");
        String quality = string(request, "quality");
        int scale = switch (quality) {
            case "draft" -> 1;
            case "high" -> 4;
            default -> 2;
        };
        int width = 64 * scale;
        int height = 32 * scale;
        int seed = prompt.toLowerCase(Locale.ROOT).hashCode();
        Color main = new Color(COLORS.getOrDefault(colour, seed & 0xFFFFFF));
        Color accent = new Color(Color.HSBtoRGB((seed >>> 8) / 256F, 0.7F, 0.95F));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = x / scale;
                int py = y / scale;
                boolean mark = switch (style) {
                    case "pixel_art" -> ((px / 4) + (py / 4)) % 2 == 0;
                    case "cyber" -> px % 8 == (seed & 7) || py % 8 == ((seed >> 3) & 7);
                    case "fantasy" -> Math.floorMod(px * 31 + py * 17 + seed, 23) == 0;
                    default -> Math.floorMod(px + py + seed, 12) < 3;
                };
                image.setRGB(x, y, (mark ? accent : main).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        JsonObject json = ok();
        json.addProperty("capePngBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
        json.addProperty("promptUsed", prompt + " (" + style + ", " + colour + ", " + quality + ")");
        return json;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int send(HttpExchange exchange, int status, JsonObject json) {
        return send(exchange, status, json.toString());
    }

    private static int send(HttpExchange exchange, int status, String body) {
        try {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                return status;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException exception) {
            System.out.println("[StubServer] answer failed: " + exception);
        }
        return status;
    }

    private static String segment(String path, String prefix) {
        return URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject refusal() {
        JsonObject json = new JsonObject();
        json.addProperty("ok", false);
        return json;
    }

    private static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        return json;
    }

    private static JsonObject error(String message) {
        JsonObject json = refusal();
        json.addProperty("error", message);
        return json;
    }
}
