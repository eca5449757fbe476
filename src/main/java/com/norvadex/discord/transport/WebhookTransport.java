/*
 * Turns a DiscordMessage into a JSON webhook body, POSTs it to the webhook URL taken from the
 * secrets, and maps the HTTP response to a DeliveryResult. The flow is send, then buildPayload and
 * buildEmbedJson, then buildUri, then executeWithRetry. From there, handleResponse and
 * handleRateLimit may call executeWithRetry again with the attempt count raised by one. The only
 * shared mutable state is the closed flag. The config objects and the HttpClient are fixed at
 * construction, so one instance can be reused for many sends.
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
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discord webhook transport implementation.
 * 
 * <p>Sends Discord messages to a configured webhook URL using native Java HttpClient.
 * Retries on 429, 5xx and network errors up to the configured number of attempts.
 * 
 * <h3>Features:</h3>
 * <ul>
 *   <li>Appends {@code ?wait=true} to capture message ID</li>
 *   <li>Handles HTTP 200 (success), 204 (unconfirmed), 429 (rate limit), 4xx, 5xx</li>
 *   <li>Honors {@code Retry-After} header for rate limits</li>
 *   <li>Never logs webhook URL</li>
 * </ul>
 * 
 * <h3>Webhook URL Requirements:</h3>
 * <pre>
 * https://discord.com/api/webhooks/&#123;webhook.id&#125;/&#123;webhook.token&#125;
 * </pre>
 */
public final class WebhookTransport implements DiscordTransport {
    
    /**
     * The host must equal this value or end with a dot plus this value, and the URL path must
     * contain WEBHOOK_PATH_PATTERN somewhere.
     */
    private static final String DISCORD_API_HOST = "discord.com";
    private static final String WEBHOOK_PATH_PATTERN = "/api/webhooks/";
    private static final Gson GSON = new GsonBuilder()
        .serializeNulls()
        .disableHtmlEscaping()
        .create();
    
    /**
     * Built once with the configured connect timeout in seconds; the per-request timeout is set
     * separately on each HttpRequest in send.
     */
    private final HttpClient httpClient;
    private final DiscordConfig.WebhookConfig webhookConfig;
    private final DiscordSecrets secrets;
    private final DiscordConfig.TimeoutConfig timeoutConfig;
    private final DiscordConfig.RetryConfig retryConfig;
    private final Logger logger;
    /**
     * Volatile so a close() on one thread is seen by send() on another. Closing only makes later
     * sends return a failure; the HttpClient is not shut down and requests already in flight carry
     * on.
     */
    private volatile boolean closed = false;
    
    public WebhookTransport(DiscordConfig config, Logger logger) {
        this.webhookConfig = config.webhook();
        this.secrets = config.secrets();
        this.timeoutConfig = config.timeout();
        this.retryConfig = config.retry();
        this.logger = logger;
        
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(timeoutConfig.connectSeconds()))
            .build();
    }
    
    @Override
    public DeliveryResult send(DiscordMessage message) throws Exception {
        // The closed check runs before validation, so a closed transport returns a failed result
        // with code 0 even if it is not configured.
        if (closed) {
            return DeliveryResult.failed(0, "Transport closed");
        }
        
        // Configuration problems and a malformed URL in buildUri are thrown to the caller as
        // exceptions, not returned as a DeliveryResult.
        validateConfiguration();
        
        String webhookUrl = secrets.webhookUrl();
        Map<String, Object> payload = buildPayload(message);
        String json = GSON.toJson(payload);
        
        URI uri = buildUri(webhookUrl);
        
        HttpRequest request = HttpRequest.newBuilder()
            .uri(uri)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", "NorvaDex/26.3 (Discord Webhook)")
            .timeout(Duration.ofSeconds(timeoutConfig.requestSeconds()))
            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
            .build();
        
        // The first try is attempt 0. Retries are allowed while attempt is below maxAttempts, so
        // up to maxAttempts + 1 requests can go out; with maxAttempts 3 that is four sends.
        return executeWithRetry(request, 0);
    }
    
    @Override
    public boolean isConfigured() {
        // Applies the same two checks as validateConfiguration, but returns false instead of
        // throwing.
        return secrets.hasWebhookUrl() && isValidWebhookUrl(secrets.webhookUrl());
    }
    
    @Override
    public String name() {
        return "WEBHOOK";
    }
    
    @Override
    public void close() {
        closed = true;
    }
    
    /**
     * Validates that the webhook URL is configured and properly formatted.
     * 
     * @throws IllegalStateException if configuration is invalid
     */
    private void validateConfiguration() throws IllegalStateException {
        if (!secrets.hasWebhookUrl()) {
            throw new IllegalStateException("Webhook URL not configured in discord-secrets.yml");
        }
        if (!isValidWebhookUrl(secrets.webhookUrl())) {
            throw new IllegalStateException("Invalid webhook URL format");
        }
    }
    
    /**
     * Accepts http or https only, and only for discord.com, any subdomain of it, localhost or
     * 127.0.0.1. For example, canary.discord.com passes through the dot-suffix test, while
     * otherdiscord.com fails because the required dot is missing. A URL that cannot be parsed, or
     * has no host, is rejected rather than thrown.
     */
    private boolean isValidWebhookUrl(String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            boolean discordHost = host.equals(DISCORD_API_HOST) || host.endsWith("." + DISCORD_API_HOST);
            if (!discordHost && !host.equals("localhost") && !host.equals("127.0.0.1")) {
                return false;
            }
            String path = uri.getPath();
            return path != null && path.contains(WEBHOOK_PATH_PATTERN);
        } catch (URISyntaxException e) {
            return false;
        }
    }
    
    /**
     * Forces wait=true so Discord answers 200 with the created message instead of 204. For
     * example, a query thread_id=5 becomes thread_id=5&wait=true, no query becomes wait=true, and
     * a query already holding any wait= value is left as it is.
     */
    private URI buildUri(String webhookUrl) throws URISyntaxException {
        URI base = new URI(webhookUrl);
        String query = base.getQuery();
        
        if (query != null && !query.isBlank()) {
            if (!query.contains("wait=")) {
                return new URI(base.getScheme(), base.getAuthority(), base.getPath(), query + "&wait=true", base.getFragment());
            }
            return base;
        } else {
            return new URI(base.getScheme(), base.getAuthority(), base.getPath(), "wait=true", base.getFragment());
        }
    }
    
    /**
     * Blank strings count as absent. A username or avatar URL set on the message overrides the
     * webhook config default, and if both are blank the key is omitted.
     */
    private Map<String, Object> buildPayload(DiscordMessage message) {
        Map<String, Object> payload = new HashMap<>();
        
        if (message.content() != null && !message.content().isBlank()) {
            payload.put("content", message.content());
        }
        
        String username = message.username();
        if (username != null && !username.isBlank()) {
            payload.put("username", username);
        } else if (webhookConfig.username() != null && !webhookConfig.username().isBlank()) {
            payload.put("username", webhookConfig.username());
        }
        
        String avatarUrl = message.avatarUrl();
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            payload.put("avatar_url", avatarUrl);
        } else if (webhookConfig.avatarUrl() != null && !webhookConfig.avatarUrl().isBlank()) {
            payload.put("avatar_url", webhookConfig.avatarUrl());
        }
        
        AllowedMentions mentions = message.allowedMentions();
        // When mentions is non-null, an allowed_mentions object is always sent, even if every list
        // is empty and repliedUser is false; in that case it is an empty JSON object.
        if (mentions != null) {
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
            payload.put("allowed_mentions", allowedMentions);
        }
        
        if (!message.embeds().isEmpty()) {
            List<Map<String, Object>> embedsJson = new ArrayList<>();
            for (DiscordEmbed embed : message.embeds()) {
                embedsJson.add(buildEmbedJson(embed));
            }
            if (!embedsJson.isEmpty()) {
                payload.put("embeds", embedsJson);
            }
        }
        
        return payload;
    }
    
    /**
     * Scalar fields are added only when non-null. The timestamp is written with its toString form.
     * Nested footer, author, thumbnail and image objects are built only when present. Each field
     * always carries name, value and inline.
     */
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
        
        if (embed.footer() != null) {
            Map<String, Object> footerJson = new HashMap<>();
            footerJson.put("text", embed.footer().text());
            if (embed.footer().iconUrl() != null) {
                footerJson.put("icon_url", embed.footer().iconUrl());
            }
            embedJson.put("footer", footerJson);
        }
        
        if (embed.author() != null) {
            Map<String, Object> authorJson = new HashMap<>();
            authorJson.put("name", embed.author().name());
            if (embed.author().url() != null) {
                authorJson.put("url", embed.author().url());
            }
            if (embed.author().iconUrl() != null) {
                authorJson.put("icon_url", embed.author().iconUrl());
            }
            embedJson.put("author", authorJson);
        }
        
        if (!embed.fields().isEmpty()) {
            List<Map<String, Object>> fieldsJson = new ArrayList<>();
            for (DiscordEmbedField field : embed.fields()) {
                Map<String, Object> fieldJson = new HashMap<>();
                fieldJson.put("name", field.name());
                fieldJson.put("value", field.value());
                fieldJson.put("inline", field.inline());
                fieldsJson.add(fieldJson);
            }
            embedJson.put("fields", fieldsJson);
        }
        
        if (embed.thumbnail() != null) {
            Map<String, Object> thumbJson = new HashMap<>();
            thumbJson.put("url", embed.thumbnail().url());
            embedJson.put("thumbnail", thumbJson);
        }
        
        if (embed.image() != null) {
            Map<String, Object> imageJson = new HashMap<>();
            imageJson.put("url", embed.image().url());
            embedJson.put("image", imageJson);
        }
        
        return embedJson;
    }
    
    /**
     * IOExceptions are retried right away with no delay until shouldRetry refuses; after that a
     * failed result with status 0 is returned. Any other exception, including runtime errors from
     * response handling, also becomes a failed result with status 0.
     */
    private DeliveryResult executeWithRetry(HttpRequest request, int attempt) {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            return handleResponse(request, response, attempt);
            
        } catch (IOException e) {
            if (shouldRetry(attempt, e)) {
                return executeWithRetry(request, attempt + 1);
            }
            logger.log(Level.WARNING, "Webhook network error after retries: " + e.getMessage());
            return DeliveryResult.failed(0, "Network error: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so the calling thread can still see
            // it.
            Thread.currentThread().interrupt();
            return DeliveryResult.failed(0, "Interrupted");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Webhook unexpected error: " + e.getMessage());
            return DeliveryResult.failed(0, "Unexpected error: " + e.getMessage());
        }
    }
    
    /**
     * Only a 200 counts as success. 1xx and 3xx codes fall through to the final
     * unexpected-response failure.
     */
    private DeliveryResult handleResponse(HttpRequest request, HttpResponse<String> response, int attempt) {
        int statusCode = response.statusCode();
        
        if (statusCode == 200) {
            String messageId = extractMessageId(response.body());
            return DeliveryResult.success(statusCode, messageId);
        }
        
        // Since buildUri always asks for wait=true, a 204 with no body gives no message ID to
        // confirm delivery, so it is reported as a failure.
        if (statusCode == 204) {
            logger.warning("Discord returned 204 No Content with wait=true; delivery may not be confirmed");
            return DeliveryResult.failed(statusCode, "Delivery not confirmed (204 with wait=true)");
        }
        
        if (statusCode >= 400 && statusCode < 500) {
            switch (statusCode) {
                case 400:
                    return DeliveryResult.failed(statusCode, "Invalid payload: " + response.body());
                case 401:
                case 403:
                    logger.severe("Webhook credentials invalid or revoked (HTTP " + statusCode + ")");
                    return DeliveryResult.failed(statusCode, "Invalid webhook credentials");
                case 404:
                    logger.severe("Webhook not found (HTTP 404) - webhook may be deleted");
                    return DeliveryResult.failed(statusCode, "Webhook not found (deleted?)");
                case 429:
                    return handleRateLimit(request, response, attempt);
                default:
                    return DeliveryResult.failed(statusCode, "Client error: " + response.body());
            }
        }
        
        // A 5xx is retried immediately with no wait. A code of 600 or above also reaches this
        // branch, but shouldRetry rejects it, so it fails at once.
        if (statusCode >= 500) {
            if (shouldRetry(attempt, statusCode)) {
                return executeWithRetry(request, attempt + 1);
            }
            return DeliveryResult.failed(statusCode, "Server error: " + response.body());
        }
        
        return DeliveryResult.failed(statusCode, "Unexpected response: " + response.body());
    }
    
    /**
     * The wait is worked out before the retry decision so that, once retries run out, rateLimited
     * still tells the caller how long to back off. The sleep blocks the calling thread for the
     * whole delay.
     */
    private DeliveryResult handleRateLimit(HttpRequest request, HttpResponse<String> response, int attempt) {
        long retryAfter = parseRetryAfter(response);
        if (shouldRetry(attempt, 429)) {
            logger.warning("Rate limited (HTTP 429), retrying after " + retryAfter + "ms (attempt " + 
                (attempt + 1) + "/" + retryConfig.maxAttempts() + ")");
            try {
                Thread.sleep(retryAfter);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return DeliveryResult.failed(429, "Interrupted during rate limit wait");
            }
            return executeWithRetry(request, attempt + 1);
        }
        return DeliveryResult.rateLimited(retryAfter);
    }
    
    /**
     * Returns milliseconds, trying three sources in order. First is an integer Retry-After in
     * seconds: 2 gives 2000. Second is a decimal X-RateLimit-Reset-After: 1.5 gives 1500. If a
     * source fails to parse, the next one is tried.
     */
    private long parseRetryAfter(HttpResponse<String> response) {
        String retryAfterHeader = response.headers().firstValue("Retry-After").orElse(null);
        if (retryAfterHeader != null) {
            try {
                return Long.parseLong(retryAfterHeader.trim()) * 1000L;
            } catch (NumberFormatException e) {}
        }
        
        String resetAfterHeader = response.headers().firstValue("X-RateLimit-Reset-After").orElse(null);
        if (resetAfterHeader != null) {
            try {
                return (long) (Double.parseDouble(resetAfterHeader.trim()) * 1000);
            } catch (NumberFormatException e) {}
        }
        
        // Fall back to a simple scan of the JSON body for "retry_after" (seconds)
        String body = response.body();
        // Reads the text between the first colon after retry_after and the next comma, or the
        // closing brace if there is no comma. For example, {"retry_after": 0.75, "global": false}
        // yields 0.75, which gives 750. Any parse error falls through to the 5000 ms default.
        if (body != null && body.contains("retry_after")) {
            try {
                int idx = body.indexOf("retry_after");
                if (idx >= 0) {
                    int start = body.indexOf(':', idx) + 1;
                    int end = body.indexOf(',', start);
                    if (end < 0) {
                        end = body.indexOf('}', start);
                    }
                    if (end > start) {
                        String value = body.substring(start, end).trim();
                        return (long) (Double.parseDouble(value) * 1000);
                    }
                }
            } catch (Exception e) {}
        }
        
        return 5000L;
    }
    
    /**
     * The attempt limit is checked first, so at attempt == maxAttempts nothing is retried whatever
     * the status code.
     */
    private boolean shouldRetry(int attempt, int statusCode) {
        if (attempt >= retryConfig.maxAttempts()) {
            return false;
        }
        if (statusCode == 429) {
            return true;
        }
        if (statusCode >= 500 && statusCode < 600) {
            return true;
        }
        return false;
    }
    
    /**
     * Called only from the IOException handler, so once the limit is not yet reached the
     * instanceof test always passes.
     */
    private boolean shouldRetry(int attempt, Exception e) {
        if (attempt >= retryConfig.maxAttempts()) {
            return false;
        }
        if (e instanceof IOException) {
            return true;
        }
        return false;
    }
    
    /**
     * Takes the text between the colon after the first "id" key and the next comma or closing
     * brace, then strips the quotes. For example, {"id":"123","type":0} gives 123. A blank body or
     * any parsing error gives null, and the send still counts as a success.
     */
    private String extractMessageId(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            int idx = body.indexOf("\"id\"");
            if (idx >= 0) {
                int start = body.indexOf(':', idx) + 1;
                int end = body.indexOf(',', start);
                if (end < 0) {
                    end = body.indexOf('}', start);
                }
                if (end > start) {
                    return body.substring(start, end).trim().replace("\"", "");
                }
            }
        } catch (Exception e) {}
        return null;
    }
}
