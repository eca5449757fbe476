/*
 * Sends a DiscordMessage to one configured channel by POSTing a JSON body to the channel-messages
 * endpoint with a bot token, and turns the HTTP outcome into a DeliveryResult. send checks the
 * closed flag and the secrets, flattens the message and its embeds into nested maps that Gson
 * serializes, then hands the request to executeWithRetry. executeWithRetry and handleResponse call
 * each other recursively, and the attempt counter they pass along is the only retry state. Network
 * errors and 5xx replies retry at once. A 429 reply waits for the delay parsed from the headers or
 * body before retrying. Configuration faults are thrown to the caller, while HTTP and network
 * failures come back as failed results.
 */
package com.norvadex.discord.transport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvadex.discord.config.DiscordConfig;
import com.norvadex.discord.config.DiscordSecrets;
import com.norvadex.discord.model.AllowedMentions;
import com.norvadex.discord.model.DeliveryResult;
import com.norvadex.discord.model.DiscordEmbed;
import com.norvadex.discord.model.DiscordEmbedField;
import com.norvadex.discord.model.DiscordMessage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bot REST API transport implementation for Discord API v10.
 * 
 * <p>This transport sends messages to a specific Discord channel using the Bot REST API.</p>
 * 
 * <h2>Features:</h2>
 * <ul>
 *   <li>Discord API v10 compliance</li>
 *   <li>Bot token authentication</li>
 *   <li>Rate limit handling with retry</li>
 *   <li>Network failure retry</li>
 *   <li>Comprehensive error handling (401/403/404)</li>
 * </ul>
 */
public final class BotRestTransport implements DiscordTransport {

    private static final String DISCORD_API_HOST = "discord.com";
    private static final String DEFAULT_API_BASE = "https://" + DISCORD_API_HOST + "/api/v10";
    /**
     * The %s is filled with the channel ID in send. isValidChannelId restricts that ID to digits,
     * so the resulting path needs no escaping.
     */
    private static final String CHANNEL_MESSAGES_PATH = "/channels/%s/messages";
    
    private static final Gson GSON = new GsonBuilder()
        .serializeNulls()
        .disableHtmlEscaping()
        .create();
    
    /**
     * One client is built per transport and reused for every send and every retry. Only the
     * connect timeout is set here; the per-request timeout goes on each HttpRequest.
     */
    private final HttpClient httpClient;
    private final DiscordConfig.BotConfig botConfig;
    private final DiscordSecrets secrets;
    private final DiscordConfig.TimeoutConfig timeoutConfig;
    private final DiscordConfig.RetryConfig retryConfig;
    private final Logger logger;
    /**
     * Is prefixed directly to the channel path, so it must not end with a slash. The bot config's
     * API base, or the package-private constructor, lets it point somewhere other than the
     * default.
     */
    private final String apiBase;
    
    /**
     * Is volatile so a close() from another thread is seen by later send calls. A send already
     * running, including its retries, is not interrupted.
     */
    private volatile boolean closed = false;

    /**
     * Create a new Bot REST transport that posts to the API base of the bot config, or to the
     * Discord API when none is set.
     * 
     * @param config Discord configuration
     * @param logger Logger instance
     */
    public BotRestTransport(DiscordConfig config, Logger logger) {
        this(config, logger, Objects.requireNonNullElse(config.bot().apiBase(), DEFAULT_API_BASE));
    }
    
    /**
     * Create a new Bot REST transport with custom API base.
     * 
     * @param config Discord configuration
     * @param logger Logger instance
     * @param apiBase Custom API base URL
     */
    BotRestTransport(DiscordConfig config, Logger logger, String apiBase) {
        // The config sections are read once here, so later changes to the DiscordConfig object are
        // not picked up by this instance.
        this.botConfig = config.bot();
        this.secrets = config.secrets();
        this.timeoutConfig = config.timeout();
        this.retryConfig = config.retry();
        this.logger = logger;
        this.apiBase = apiBase;
        
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(timeoutConfig.connectSeconds()))
            .build();
    }

    @Override
    public DeliveryResult send(DiscordMessage message) throws Exception {
        // Returns before validation, so a closed transport reports failure even when its secrets
        // are missing.
        if (closed) {
            return DeliveryResult.failed(0, "Transport closed");
        }
        
        // Validate configuration
        validateConfiguration();
        
        // Read after validateConfiguration, which has already guaranteed credentials exist and
        // that the channel ID is 17 to 19 digits.
        String botToken = secrets.botToken();
        String channelId = secrets.botChannelId();
        
        // Build payload
        Map<String, Object> payload = buildPayload(message);
        String json = GSON.toJson(payload);
        
        // Build URL
        String path = String.format(CHANNEL_MESSAGES_PATH, channelId);
        // URI.create throws IllegalArgumentException on a malformed apiBase. That happens outside
        // executeWithRetry, so it propagates out of send instead of becoming a failed result.
        URI uri = URI.create(apiBase + path);
        
        // Build request
        HttpRequest request = HttpRequest.newBuilder()
            .uri(uri)
            .header("Authorization", "Bot " + botToken)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", "NorvaDex/26.3 (Discord Bot)")
            .timeout(Duration.ofSeconds(timeoutConfig.requestSeconds()))
            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
            .build();
        
        // Attempt 0 is the first request. Each retry passes attempt + 1 down the recursion.
        return executeWithRetry(request, 0);
    }

    @Override
    public boolean isConfigured() {
        // Applies the same two checks that validateConfiguration enforces, but returns false
        // instead of throwing.
        return secrets.hasBotCredentials() && 
               isValidChannelId(secrets.botChannelId());
    }

    @Override
    public String name() {
        return "BOT";
    }

    @Override
    public void close() {
        closed = true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Configuration Validation
    // ─────────────────────────────────────────────────────────────────────────

    private void validateConfiguration() throws IllegalStateException {
        // The IllegalStateException thrown here is not caught anywhere in this class, so callers
        // of send receive it directly.
        if (!secrets.hasBotCredentials()) {
            throw new IllegalStateException("Bot token and channel ID not configured in discord-secrets.yml");
        }
        
        if (!isValidChannelId(secrets.botChannelId())) {
            throw new IllegalStateException("Invalid bot channel ID format");
        }
    }

    private boolean isValidChannelId(String channelId) {
        // Null and blank are rejected first so that matches is never called on null.
        if (channelId == null || channelId.isBlank()) {
            return false;
        }
        // Discord snowflake IDs are numeric strings
        return channelId.matches("\\d{17,19}");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Payload building
    // ─────────────────────────────────────────────────────────────────────────

    private Map<String, Object> buildPayload(DiscordMessage message) {
        Map<String, Object> payload = new HashMap<>();
        
        // Content
        if (message.content() != null && !message.content().isBlank()) {
            // Blank content is left out entirely, so a message with only embeds carries no content
            // key.
            payload.put("content", message.content());
        }
        
        // Allowed mentions
        AllowedMentions mentions = message.allowedMentions();
        if (mentions != null) {
            // When mentions is present but all its lists are empty and repliedUser is false, an
            // empty allowed_mentions object is still sent.
            Map<String, Object> allowedMentions = new HashMap<>();
            if (!mentions.parse().isEmpty()) {
                allowedMentions.put("parse", mentions.parse());
            }
            if (!mentions.roles().isEmpty()) {
                allowedMentions.put("roles", mentions.roles());
            }
            if (!mentions.users().isEmpty()) {
                allowedMentions.put("users", mentions.users());
            }
            if (mentions.repliedUser()) {
                allowedMentions.put("replied_user", true);
            }
            // Omitted lists stay absent rather than appearing as empty arrays.
            payload.put("allowed_mentions", allowedMentions);
        }
        
        // Embeds
        if (!message.embeds().isEmpty()) {
            List<Map<String, Object>> embedsJson = new ArrayList<>();
            for (DiscordEmbed embed : message.embeds()) {
                embedsJson.add(buildEmbedJson(embed));
            }
            // The list is never empty at this point because the loop adds one map per embed;
            // embeds without any set properties still produce an empty object.
            if (!embedsJson.isEmpty()) {
                payload.put("embeds", embedsJson);
            }
        }
        
        return payload;
    }

    private Map<String, Object> buildEmbedJson(DiscordEmbed embed) {
        Map<String, Object> embedJson = new HashMap<>();
        
        if (embed.title() != null) {
            embedJson.put("title", embed.title());
        }
        if (embed.description() != null) {
            embedJson.put("description", embed.description());
        }
        if (embed.url() != null) {
            embedJson.put("url", embed.url());
        }
        if (embed.color() != null) {
            embedJson.put("color", embed.color());
        }
        if (embed.timestamp() != null) {
            embedJson.put("timestamp", embed.timestamp().toString());
        }
        
        // Footer
        if (embed.footer() != null) {
            Map<String, Object> footerJson = new HashMap<>();
            // The footer text is put even when null; with serializeNulls it is written as "text":
            // null.
            footerJson.put("text", embed.footer().text());
            if (embed.footer().iconUrl() != null) {
                footerJson.put("icon_url", embed.footer().iconUrl());
            }
            embedJson.put("footer", footerJson);
        }
        
        // Author
        if (embed.author() != null) {
            Map<String, Object> authorJson = new HashMap<>();
            // As with the footer, name is always present and may be null.
            authorJson.put("name", embed.author().name());
            if (embed.author().url() != null) {
                authorJson.put("url", embed.author().url());
            }
            if (embed.author().iconUrl() != null) {
                authorJson.put("icon_url", embed.author().iconUrl());
            }
            embedJson.put("author", authorJson);
        }
        
        // Fields
        if (!embed.fields().isEmpty()) {
            List<Map<String, Object>> fieldsJson = new ArrayList<>();
            for (DiscordEmbedField field : embed.fields()) {
                Map<String, Object> fieldJson = new HashMap<>();
                fieldJson.put("name", field.name());
                fieldJson.put("value", field.value());
                // inline is always written, so every field object has all three keys.
                fieldJson.put("inline", field.inline());
                fieldsJson.add(fieldJson);
            }
            embedJson.put("fields", fieldsJson);
        }
        
        // Thumbnail
        if (embed.thumbnail() != null) {
            Map<String, Object> thumbJson = new HashMap<>();
            thumbJson.put("url", embed.thumbnail().url());
            embedJson.put("thumbnail", thumbJson);
        }
        
        // Image
        if (embed.image() != null) {
            Map<String, Object> imageJson = new HashMap<>();
            imageJson.put("url", embed.image().url());
            embedJson.put("image", imageJson);
        }
        
        return embedJson;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Request execution with retry
    // ─────────────────────────────────────────────────────────────────────────

    private DeliveryResult executeWithRetry(HttpRequest request, int attempt) {
        try {
            // The response body is read fully into a String, which handleResponse and the parsers
            // below scan.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return handleResponse(request, response, attempt);
            
        } catch (IOException e) {
            // Network error - retry if configured
            if (shouldRetry(attempt, e)) {
                // Retries immediately with no delay; only the 429 path sleeps.
                return executeWithRetry(request, attempt + 1);
            }
            logger.log(Level.WARNING, "Bot REST network error after retries: " + e.getMessage());
            // Status 0 marks that no HTTP response was received.
            return DeliveryResult.failed(0, "Network error: " + e.getMessage());
            
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still observes the
            // interruption.
            Thread.currentThread().interrupt();
            return DeliveryResult.failed(0, "Interrupted");
            
        } catch (Exception e) {
            // Catches anything else httpClient.send throws, such as an IllegalArgumentException,
            // so send does not propagate it.
            logger.log(Level.WARNING, "Bot REST unexpected error: " + e.getMessage());
            return DeliveryResult.failed(0, "Unexpected error: " + e.getMessage());
        }
    }

    private DeliveryResult handleResponse(HttpRequest request, HttpResponse<String> response, int attempt) {
        int statusCode = response.statusCode();
        
        // Success - Discord bot messages return 200 OK
        if (statusCode == 200) {
            // Only exactly 200 counts as success. Other 2xx codes such as 204 fall through to the
            // unexpected-response result at the end.
            String messageId = extractMessageId(response.body());
            return DeliveryResult.success(statusCode, messageId);
        }
        
        // Client errors (4xx)
        if (statusCode >= 400 && statusCode < 500) {
            // 401, 403 and 404 are logged as severe and never retried, because repeating the same
            // request cannot change the outcome.
            switch (statusCode) {
                case 401:
                    logger.severe("Bot token invalid or revoked (HTTP 401)");
                    return DeliveryResult.failed(statusCode, "Invalid bot token");
                    
                case 403:
                    logger.severe("Bot missing channel permissions (HTTP 403) - check View Channel, Send Messages, Embed Links");
                    return DeliveryResult.failed(statusCode, "Missing channel permissions");
                    
                case 404:
                    logger.severe("Channel not found or inaccessible (HTTP 404) - check channel ID");
                    return DeliveryResult.failed(statusCode, "Channel not found");
                    
                case 429:
                    // Reached only for 429, even though the generic shouldRetry also accepts 5xx
                    // codes.
                    return handleRateLimit(request, response, attempt);
                    
                case 400:
                    // The raw response body is appended so that Discord's validation message
                    // reaches the caller.
                    return DeliveryResult.failed(statusCode, "Invalid payload: " + response.body());
                    
                default:
                    return DeliveryResult.failed(statusCode, "Client error: " + response.body());
            }
        }
        
        // Server errors (5xx) - retry if configured
        if (statusCode >= 500) {
            // Statuses of 600 and above pass this branch, but shouldRetry rejects them, so they
            // fail without retry.
            if (shouldRetry(attempt, statusCode)) {
                return executeWithRetry(request, attempt + 1);
            }
            return DeliveryResult.failed(statusCode, "Server error: " + response.body());
        }
        
        // Unexpected status
        return DeliveryResult.failed(statusCode, "Unexpected response: " + response.body());
    }

    private DeliveryResult handleRateLimit(HttpRequest request, HttpResponse<String> response, int attempt) {
        // Parse Retry-After header
        long retryAfter = parseRetryAfter(response);
        
        // The retry limit is shared across all failure kinds. For example, with maxAttempts 3,
        // attempts 0, 1 and 2 may each retry, giving at most four requests in total, whatever mix
        // of 429, 5xx and network errors occurs.
        if (shouldRetry(attempt, 429)) {
            logger.warning("Rate limited (HTTP 429), retrying after " + retryAfter + "ms (attempt " + (attempt + 1) + "/" + retryConfig.maxAttempts() + ")");
            try {
                // Blocks the calling thread for the whole delay. With the 5000 ms fallback and
                // several retries, a send can take tens of seconds.
                Thread.sleep(retryAfter);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return DeliveryResult.failed(429, "Interrupted during rate limit wait");
            }
            return executeWithRetry(request, attempt + 1);
        }
        
        // No sleep happens here; the delay is reported back so the caller can decide when to
        // resend.
        return DeliveryResult.rateLimited(retryAfter);
    }

    private long parseRetryAfter(HttpResponse<String> response) {
        // Try Retry-After header (seconds)
        var retryAfterHeader = response.headers().firstValue("Retry-After");
        if (retryAfterHeader.isPresent()) {
            try {
                // Retry-After is parsed as whole seconds; for example, "2" gives 2000 ms. A
                // fractional value like "1.5" fails parseLong and falls through to the next
                // source.
                return Long.parseLong(retryAfterHeader.get().trim()) * 1000;
            } catch (NumberFormatException e) {
                // Ignore, try next method
            }
        }
        
        // Try X-RateLimit-Reset-After header (seconds with decimal)
        var resetAfterHeader = response.headers().firstValue("X-RateLimit-Reset-After");
        if (resetAfterHeader.isPresent()) {
            try {
                // Accepts fractions; for example, "1.337" gives 1337 ms after truncation by the
                // long cast.
                double seconds = Double.parseDouble(resetAfterHeader.get().trim());
                return (long) (seconds * 1000);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        
        // Try parsing from JSON body
        String body = response.body();
        if (body != null && body.contains("retry_after")) {
            try {
                // Simple extraction - could be improved with proper JSON parsing
                int idx = body.indexOf("retry_after");
                // Scans text rather than parsing JSON. For {"message":"x","retry_after":
                // 0.5,"global":false}, start lands after the colon, end at the next comma, and "
                // 0.5" trims and parses to 500 ms.
                if (idx >= 0) {
                    int start = body.indexOf(':', idx) + 1;
                    int end = body.indexOf(',', start);
                    // When retry_after is the last key, no comma follows, so the closing brace
                    // ends the value.
                    if (end < 0) end = body.indexOf('}', start);
                    if (end > start) {
                        String value = body.substring(start, end).trim();
                        double seconds = Double.parseDouble(value);
                        return (long) (seconds * 1000);
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // Default: 5 seconds
        return 5000;
    }

    private boolean shouldRetry(int attempt, int statusCode) {
        // Checked first, so once the limit is reached nothing is retried regardless of status.
        if (attempt >= retryConfig.maxAttempts()) {
            return false;
        }
        
        // Retry on rate limit and server errors
        return statusCode == 429 || (statusCode >= 500 && statusCode < 600);
    }

    private boolean shouldRetry(int attempt, Exception e) {
        // The instanceof check only matters to callers passing other exception types; the only
        // caller passes an IOException.
        if (attempt >= retryConfig.maxAttempts()) {
            return false;
        }
        
        // Retry on network errors
        return e instanceof IOException;
    }

    private String extractMessageId(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        
        try {
            // Matches the first "id" key anywhere in the text, so the top-level id is found only
            // if it appears before any nested object containing an id.
            int idx = body.indexOf("\"id\"");
            if (idx < 0) return null;
            
            int start = body.indexOf(':', idx) + 1;
            int end = body.indexOf(',', start);
            if (end < 0) end = body.indexOf('}', start);
            if (end > start) {
                // For {"id":"1234","type":0}, the slice between the colon and the comma is
                // "\"1234\"", and stripping the quotes returns 1234.
                return body.substring(start, end).trim().replace("\"", "");
            }
        } catch (Exception e) {
            // Ignore
        }
        
        return null;
    }
}
