/*
 * Models an outgoing webhook message as an immutable record, assembled either through the nested
 * Builder or by parsing a webhook JSON payload in fromJson. The compact constructor is the one
 * place where limits and defaults are applied: content and username are truncated and blank values
 * become null, embeds are filtered and capped at ten, and a missing mentions setting, priority, id
 * or creation time gets a default. Both Builder.build and fromJson end in that constructor, so
 * every instance has non-null embeds, mentions, priority, id and timestamp. A message left with
 * neither content nor embeds is rejected with IllegalArgumentException.
 */
package com.norvadex.discord.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A logical Discord webhook message that may contain content and/or embeds.
 * Enforces content and embed limits on construction.
 *
 * @param content optional plain-text message content, max 2000 characters
 * @param embeds list of rich embeds, up to 10
 * @param username override username for the webhook, max 80 characters
 * @param avatarUrl override avatar URL for the webhook
 * @param allowedMentions controls which mentions Discord will actually ping
 * @param priority dispatch priority
 * @param messageId correlation id for this message
 * @param createdAt timestamp of creation
 */
public record DiscordMessage(
        String content,
        List<DiscordEmbed> embeds,
        String username,
        String avatarUrl,
        AllowedMentions allowedMentions,
        DiscordMessagePriority priority,
        UUID messageId,
        Instant createdAt
) {
    public static final int MAX_CONTENT_LENGTH = 2_000;
    public static final int MAX_EMBEDS = 10;

    public DiscordMessage {
        // Null content is replaced before it is cut to 2,000 chars, and blank text then becomes
        // null; the check below relies on this, so whitespace-only content counts as no content.
        content = normalize(DiscordEmbedField.truncate(Objects.requireNonNullElse(content, ""), MAX_CONTENT_LENGTH));
        embeds = copyEmbeds(embeds);
        // The username is cut to 80 chars and, like content, ends as null when blank.
        username = normalize(DiscordEmbedField.truncate(Objects.requireNonNullElse(username, ""), 80));
        avatarUrl = normalize(avatarUrl);
        // requireNonNullElseGet calls its supplier only when the value is null, so a new UUID and
        // the current Instant are created only when none was given.
        allowedMentions = Objects.requireNonNullElseGet(allowedMentions, AllowedMentions::none);
        priority = Objects.requireNonNullElse(priority, DiscordMessagePriority.CHAT);
        messageId = Objects.requireNonNullElseGet(messageId, UUID::randomUUID);
        createdAt = Objects.requireNonNullElseGet(createdAt, Instant::now);

        // Runs after normalisation, so whitespace-only content together with an embed list holding
        // only nulls leaves null content and an empty list, and construction throws.
        if (content == null && embeds.isEmpty()) {
            throw new IllegalArgumentException("Discord message needs content or an embed");
        }
    }

    /** Builder for constructing a message incrementally. */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Skips nulls, keeps at most ten embeds in order and returns an immutable list; the embeds
     * themselves are shared, and each one is already an immutable record.
     */
    private static List<DiscordEmbed> copyEmbeds(List<DiscordEmbed> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        List<DiscordEmbed> copy = new ArrayList<>(Math.min(input.size(), MAX_EMBEDS));
        for (DiscordEmbed embed : input) {
            if (embed == null) continue;
            if (copy.size() >= MAX_EMBEDS) break;
            copy.add(embed);
        }
        return List.copyOf(copy);
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    public static final class Builder {
        private String content;
        private final List<DiscordEmbed> embeds = new ArrayList<>();
        private String username;
        private String avatarUrl;
        /**
         * The builder starts with no-ping mentions and CHAT priority; messageId and createdAt stay
         * null so the constructor assigns them when build() runs.
         */
        private AllowedMentions allowedMentions = AllowedMentions.none();
        private DiscordMessagePriority priority = DiscordMessagePriority.CHAT;
        private UUID messageId;
        private Instant createdAt;

        public Builder content(String value) { this.content = value; return this; }

        /**
         * Adds a fully-built {@link DiscordEmbed} to this message. Embeds are
         * appended in insertion order and the ten-embed limit is enforced.
         */
        public Builder addEmbed(DiscordEmbed value) {
            if (value != null && embeds.size() < MAX_EMBEDS) embeds.add(value);
            return this;
        }

        /**
         * Replaces all embeds on this message with the provided list.
         */
        public Builder embeds(List<DiscordEmbed> values) {
            embeds.clear();
            // Goes through addEmbed, so nulls are skipped and the ten-embed cap applies.
            if (values != null) for (DiscordEmbed v : values) addEmbed(v);
            return this;
        }

        public Builder username(String value) { this.username = value; return this; }
        public Builder avatarUrl(String value) { this.avatarUrl = value; return this; }
        /**
         * Null is accepted here and in priority; the constructor then substitutes
         * AllowedMentions.none() or CHAT.
         */
        public Builder allowedMentions(AllowedMentions value) { this.allowedMentions = value; return this; }
        public Builder priority(DiscordMessagePriority value) { this.priority = value; return this; }
        public Builder messageId(UUID value) { this.messageId = value; return this; }
        public Builder createdAt(Instant value) { this.createdAt = value; return this; }

        /**
         * Each call creates a new message, so without an explicit messageId two builds from one
         * builder get different ids.
         */
        public DiscordMessage build() {
            return new DiscordMessage(content, embeds, username, avatarUrl,
                    allowedMentions, priority, messageId, createdAt);
        }
    }

    /**
     * Reads only the keys handled below and ignores all others. Invalid JSON, a root that is not
     * an object, or a wrong type under a key makes the Gson calls throw, and Instant.parse throws
     * DateTimeParseException for a malformed timestamp.
     */
    public static DiscordMessage fromJson(String json) {
        Objects.requireNonNull(json, "json");

        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

        // Missing content is read as empty text, which the constructor then turns into null.
        String content = obj.has("content") ? obj.get("content").getAsString() : "";
        String username = obj.has("username") ? obj.get("username").getAsString() : null;
        String avatarUrl = obj.has("avatar_url") ? obj.get("avatar_url").getAsString() : null;

        // Parse allowed mentions.
        AllowedMentions allowedMentions = obj.has("allowed_mentions")
                ? AllowedMentions.fromJson(obj.get("allowed_mentions").getAsJsonObject())
                : AllowedMentions.none();

        // Parse embeds.
        List<DiscordEmbed> embeds = new ArrayList<>();
        if (obj.has("embeds")) {
            JsonArray embedsArray = obj.get("embeds").getAsJsonArray();
            for (JsonElement embedElement : embedsArray) {
                JsonObject embedObj = embedElement.getAsJsonObject();

                String title = embedObj.has("title") ? embedObj.get("title").getAsString() : "";
                String description = embedObj.has("description") ? embedObj.get("description").getAsString() : "";
                // An absent color is stored as 0 and an absent timestamp as the current time
                // instead of null, so every parsed embed carries both values.
                int color = embedObj.has("color") ? embedObj.get("color").getAsInt() : 0;
                Instant timestamp = embedObj.has("timestamp")
                        ? Instant.parse(embedObj.get("timestamp").getAsString())
                        : Instant.now();

                // Parse footer.
                DiscordEmbedFooter footer = null;
                if (embedObj.has("footer")) {
                    JsonObject footerObj = embedObj.get("footer").getAsJsonObject();
                    String footerText = footerObj.has("text") ? footerObj.get("text").getAsString() : "";
                    String footerIconUrl = footerObj.has("icon_url") ? footerObj.get("icon_url").getAsString() : null;
                    footer = new DiscordEmbedFooter(footerText, footerIconUrl);
                }

                // Parse fields.
                List<DiscordEmbedField> fields = new ArrayList<>();
                if (embedObj.has("fields")) {
                    JsonArray fieldsArray = embedObj.get("fields").getAsJsonArray();
                    for (JsonElement fieldElement : fieldsArray) {
                        JsonObject fieldObj = fieldElement.getAsJsonObject();
                        String name = fieldObj.has("name") ? fieldObj.get("name").getAsString() : "";
                        String value = fieldObj.has("value") ? fieldObj.get("value").getAsString() : "";
                        boolean inline = fieldObj.has("inline") && fieldObj.get("inline").getAsBoolean();
                        // Fields are added unfiltered here; the DiscordEmbed constructor later
                        // drops blank-named ones and keeps the first 25.
                        fields.add(new DiscordEmbedField(name, value, inline));
                    }
                }

                // Parse author.
                DiscordEmbedAuthor author = null;
                if (embedObj.has("author")) {
                    JsonObject authorObj = embedObj.get("author").getAsJsonObject();
                    String authorName = authorObj.has("name") ? authorObj.get("name").getAsString() : "";
                    String authorUrl = authorObj.has("url") ? authorObj.get("url").getAsString() : null;
                    String authorIconUrl = authorObj.has("icon_url") ? authorObj.get("icon_url").getAsString() : null;
                    author = new DiscordEmbedAuthor(authorName, authorUrl, authorIconUrl);
                }

                // Parse thumbnail.
                DiscordEmbedImage thumbnail = null;
                if (embedObj.has("thumbnail")) {
                    JsonObject thumbObj = embedObj.get("thumbnail").getAsJsonObject();
                    String thumbUrl = thumbObj.has("url") ? thumbObj.get("url").getAsString() : "";
                    thumbnail = new DiscordEmbedImage(thumbUrl);
                }

                // Parse image.
                DiscordEmbedImage image = null;
                if (embedObj.has("image")) {
                    JsonObject imageObj = embedObj.get("image").getAsJsonObject();
                    String imageUrl = imageObj.has("url") ? imageObj.get("url").getAsString() : "";
                    image = new DiscordEmbedImage(imageUrl);
                }

                // The embed url is never read from the JSON, so parsed embeds always have a null
                // url.
                embeds.add(new DiscordEmbed(title, description, null, color, footer,
                        author, timestamp, fields, thumbnail, image));
            }
        }

        // Parsed messages always get CRITICAL priority, a new random id and the current time.
        // Embeds beyond ten are cut by the constructor, and a payload with no usable content or
        // embeds throws IllegalArgumentException.
        return new DiscordMessage(content, embeds, username, avatarUrl, allowedMentions,
                DiscordMessagePriority.CRITICAL, UUID.randomUUID(), Instant.now());
    }
}
