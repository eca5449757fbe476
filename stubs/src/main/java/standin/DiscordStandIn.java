/*
 * Stand-in for Discord's HTTP API, for sending NorvaDex messages on this machine; not Discord. It
 * listens on 127.0.0.1 only and answers the two calls that the transports make, as Discord would:
 *   POST /api/webhooks/{id}/{token}[?wait=true]   200 with the created message when wait=true,
 *                                                 204 without it, 404 for an unknown token
 *   POST /api/v10/channels/{id}/messages          with "Authorization: Bot <token>": 200 with the
 *                                                 created message, 401 for a wrong token
 * Both answer 400 for a body with neither content nor embeds. Each accepted message gets a new id
 * and is printed.
 *
 * Usage: java -cp norvadex-stubs-26.3.jar standin.DiscordStandIn <port> <webhook-token> <bot-token>
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public final class DiscordStandIn {
    /** Ids are snowflakes: milliseconds since 2015 shifted left 22 bits, plus a counter. */
    private static final long DISCORD_EPOCH = 1_420_070_400_000L;
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private DiscordStandIn() {}

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: java -cp norvadex-stubs-26.3.jar standin.DiscordStandIn <port> <webhook-token> <bot-token>");
            System.exit(2);
        }
        String webhookToken = args[1];
        String botToken = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/webhooks/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 5 || !path[4].equals(webhookToken)) {
                respond(exchange, 404, "{\"message\": \"Unknown Webhook\", \"code\": 10015}");
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            accept(exchange, "webhook " + path[3], "webhook_id", path[3], query != null && query.contains("wait=true"));
        });
        server.createContext("/api/v10/channels/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 6 || !path[5].equals("messages")) {
                respond(exchange, 404, "{\"message\": \"404: Not Found\", \"code\": 0}");
            } else if (!("Bot " + botToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "{\"message\": \"401: Unauthorized\", \"code\": 0}");
            } else {
                accept(exchange, "channel " + path[4], "channel_id", path[4], true);
            }
        });
        server.start();
        System.out.println("Discord stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Creates the message from a POSTed body, prints it and answers with it, or with 204. */
    private static void accept(HttpExchange exchange, String target, String idKey, String idValue, boolean answer) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            respond(exchange, 405, "{\"message\": \"405: Method Not Allowed\", \"code\": 0}");
            return;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"message\": \"The request body contains invalid JSON.\", \"code\": 50109}");
            return;
        }
        JsonElement content = body.get("content");
        JsonElement embeds = body.get("embeds");
        boolean hasContent = content != null && content.isJsonPrimitive() && !content.getAsString().isBlank();
        boolean hasEmbeds = embeds != null && embeds.isJsonArray() && !embeds.getAsJsonArray().isEmpty();
        if (!hasContent && !hasEmbeds) {
            respond(exchange, 400, "{\"message\": \"Cannot send an empty message\", \"code\": 50006}");
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", String.valueOf((System.currentTimeMillis() - DISCORD_EPOCH) << 22 | SEQUENCE.incrementAndGet() & 0xFFF));
        message.addProperty("type", 0);
        message.addProperty(idKey, idValue);
        message.addProperty("content", hasContent ? content.getAsString() : "");
        message.add("embeds", hasEmbeds ? embeds : new JsonArray());
        System.out.println("[" + target + "] message " + message.get("id").getAsString() + ": " + body);
        if (answer) respond(exchange, 200, message.toString());
        else respond(exchange, 204, null);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
