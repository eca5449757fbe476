/*
 * Runs WebhookTransport and BotRestTransport against a local HttpServer whose replies are scripted
 * per request. serve loads a script and resets the request counter, starting the server on first
 * use, and config points both the webhook URL and the bot API base at it, so tests compare the
 * delivery result and the request count. The last test checks URL, channel ID, token and
 * closed-state handling without a server.
 */
package com.norvadex.discord.transport;

import com.norvadex.discord.config.DiscordConfig;
import com.norvadex.discord.config.DiscordSecrets;
import com.norvadex.discord.model.DeliveryResult;
import com.norvadex.discord.model.DiscordMessage;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Retries, results and configuration checks of both transports, against a scripted local server. */
class DiscordTransportTest {

    private static final Logger LOGGER = Logger.getLogger("test");
    private static final DiscordMessage MESSAGE = DiscordMessage.builder().content("hi").build();

    /** One scripted answer; retryAfter is the Retry-After header, or null. */
    private record Reply(int status, String retryAfter, String body) {}

    private final Deque<Reply> script = new ArrayDeque<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    private String serve(Reply... replies) throws Exception {
        script.clear();
        script.addAll(List.of(replies));
        requests.set(0);
        if (server == null) {
            // Port 0 lets the system pick a free port; later serve calls in the same test reuse
            // this server and only swap the script.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                // Poll while more than one reply is left, then peek, so the last reply answers
                // every further retry.
                Reply reply = script.size() > 1 ? script.poll() : script.peek();
                if (reply.retryAfter() != null) exchange.getResponseHeaders().set("Retry-After", reply.retryAfter());
                byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
                // For 204, length -1 tells HttpServer to send no body, so the bot's 204 reason
                // ends with nothing after the colon.
                exchange.sendResponseHeaders(reply.status(), reply.status() == 204 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        // JUnit creates a new instance for each test, so each test starts its own server and this
        // stops it.
        if (server != null) server.stop(0);
    }

    private static DiscordConfig config(int maxAttempts, String base, String webhookUrl, String token, String channelId) {
        // Bot requests go to base + /api/v10 on the same local server; only the retry count and
        // the secrets vary between calls.
        return new DiscordConfig("WEBHOOK", new DiscordConfig.QueueConfig(1, 1, 1),
            new DiscordConfig.WebhookConfig("NorvaDex", null), new DiscordConfig.BotConfig(base + "/api/v10"),
            new DiscordConfig.TimeoutConfig(5, 10), new DiscordConfig.RetryConfig(maxAttempts),
            new DiscordSecrets(webhookUrl, token, channelId));
    }

    /** Builds each transport on the scripted server. */
    private static List<Function<DiscordConfig, DiscordTransport>> transports() {
        return List.of(c -> new WebhookTransport(c, LOGGER), c -> new BotRestTransport(c, LOGGER));
    }

    private static DiscordConfig validConfig(int maxAttempts, String base) {
        return config(maxAttempts, base, base + "/api/webhooks/1/tok", "token", "112233445566778899");
    }

    @Test
    void serverErrorsAndRateLimitsAreRetriedUpToMaxAttempts() throws Exception {
        for (Function<DiscordConfig, DiscordTransport> transport : transports()) {
            // maxAttempts 2 yields three requests, one first try plus two retries, and the id in
            // the 200 body becomes the messageId.
            String base = serve(new Reply(503, null, "down"), new Reply(502, null, "down"), new Reply(200, null, "{\"id\":\"7\",\"type\":0}"));
            assertEquals(DeliveryResult.success(200, "7"), transport.apply(validConfig(2, base)).send(MESSAGE));
            assertEquals(3, requests.get());

            serve(new Reply(503, null, "down"));
            DeliveryResult failed = transport.apply(validConfig(1, base)).send(MESSAGE);
            // With maxAttempts 1 a lasting 503 gives two requests and then fails with the body in
            // the reason.
            assertEquals(DeliveryResult.failed(503, "Server error: down"), failed);
            assertEquals(2, requests.get());

            serve(new Reply(429, "1", "{}"), new Reply(200, null, "{\"id\":\"8\"}"));
            long start = System.nanoTime();
            assertEquals("8", transport.apply(validConfig(1, base)).send(MESSAGE).messageId());
            // A Retry-After of 1 must delay the retry by at least one second.
            assertTrue(System.nanoTime() - start >= 1_000_000_000L, "waits for Retry-After");

            serve(new Reply(429, "2", "{}"));
            // With no retries allowed, a 429 with Retry-After 2 comes back as rateLimited(2000),
            // the seconds turned into milliseconds, after one request.
            assertEquals(DeliveryResult.rateLimited(2000), transport.apply(validConfig(0, base)).send(MESSAGE));
            assertEquals(1, requests.get());
        }
    }

    @Test
    void clientErrorsFailAtOnceWithTheirReason() throws Exception {
        // The webhook treats a 204 as unconfirmed delivery; a status without its own reason, such
        // as 418, gets "Client error:" plus the body.
        Map<Integer, String> webhook = Map.of(400, "Invalid payload: bad", 401, "Invalid webhook credentials",
            404, "Webhook not found (deleted?)", 204, "Delivery not confirmed (204 with wait=true)", 418, "Client error: bad");
        Map<Integer, String> bot = Map.of(400, "Invalid payload: bad", 401, "Invalid bot token",
            403, "Missing channel permissions", 404, "Channel not found", 204, "Unexpected response: ");
        // i indexes transports(): 0 is the webhook and 1 the bot transport, each checked against
        // its own reason table.
        for (int i = 0; i < 2; i++) {
            for (Map.Entry<Integer, String> expected : (i == 0 ? webhook : bot).entrySet()) {
                String base = serve(new Reply(expected.getKey(), null, "bad"));
                DeliveryResult result = transports().get(i).apply(validConfig(3, base)).send(MESSAGE);
                assertEquals(DeliveryResult.failed(expected.getKey(), expected.getValue()), result);
                // Although three retries are allowed, a client error stops after the first
                // request.
                assertEquals(1, requests.get());
            }
        }
    }

    @Test
    void webhookUrlAndBotChannelAreCheckedBeforeSending() throws Exception {
        // Accepted: discord.com and canary.discord.com over https, and localhost over http.
        for (String url : List.of("https://discord.com/api/webhooks/1/t", "https://canary.discord.com/api/webhooks/1/t",
                "http://localhost:1/api/webhooks/1/t")) {
            assertTrue(new WebhookTransport(config(0, "", url, null, null), LOGGER).isConfigured(), url);
        }
        // Rejected: a host that merely ends in discord.com, a non-http scheme, a path outside
        // /api/webhooks, plain http to another host, and an unparsable string.
        for (String url : List.of("https://otherdiscord.com/api/webhooks/1/t", "ftp://discord.com/api/webhooks/1/t",
                "https://discord.com/api/channels/1", "http://example.org/api/webhooks/1/t", "not a url")) {
            WebhookTransport transport = new WebhookTransport(config(0, "", url, null, null), LOGGER);
            assertFalse(transport.isConfigured(), url);
            // isConfigured only reports the problem; send throws with this message.
            assertEquals("Invalid webhook URL format", assertThrows(IllegalStateException.class, () -> transport.send(MESSAGE)).getMessage());
        }
        assertThrows(IllegalStateException.class, () -> new WebhookTransport(config(0, "", " ", null, null), LOGGER).send(MESSAGE));

        assertTrue(new BotRestTransport(config(0, "", null, "t", "12345678901234567"), LOGGER).isConfigured());
        // 17 and 18 digits pass, while 16, 20 and a trailing letter fail.
        for (String channel : List.of("1234567890123456", "12345678901234567890", "1234567890123456a")) {
            BotRestTransport transport = new BotRestTransport(config(0, "", null, "t", channel), LOGGER);
            assertFalse(transport.isConfigured(), channel);
            assertEquals("Invalid bot channel ID format", assertThrows(IllegalStateException.class, () -> transport.send(MESSAGE)).getMessage());
        }
        assertFalse(new BotRestTransport(config(0, "", null, "", "12345678901234567"), LOGGER).isConfigured());

        BotRestTransport closed = new BotRestTransport(config(0, "", null, null, null), LOGGER);
        closed.close();
        // With no token or channel set, send still returns this result instead of throwing, so the
        // closed state is checked before the configuration.
        assertEquals(DeliveryResult.failed(0, "Transport closed"), closed.send(MESSAGE));
    }
}
