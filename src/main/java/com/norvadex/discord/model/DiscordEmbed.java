/*
 * Represents one embed of a webhook message as an immutable record whose compact constructor
 * truncates title and description, turns blank text and URLs into null, and filters the field
 * list. The nested Builder gathers values in mutable fields and passes them all to that
 * constructor in build(), so every embed, however it is made, goes through the same normalisation.
 * Truncation uses DiscordEmbedField.truncate, which cuts by char count.
 */
package com.norvadex.discord.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Discord embed object. Enforces Discord API length limits on construction
 * via truncation so callers do not need to validate lengths themselves.
 *
 * @param title the embed title, truncated to 256 characters
 * @param description the embed description, truncated to 4096 characters
 * @param url the URL of the embed title link
 * @param color the embed color as an RGB integer
 * @param footer the embed footer, or null if not set
 * @param author the embed author, or null if not set
 * @param timestamp the embed timestamp, or null if not set
 * @param fields the embed fields, up to 25 items
 * @param thumbnail the embed thumbnail, or null if not set
 * @param image the embed image, or null if not set
 */
public record DiscordEmbed(
        String title,
        String description,
        String url,
        Integer color,
        DiscordEmbedFooter footer,
        DiscordEmbedAuthor author,
        Instant timestamp,
        List<DiscordEmbedField> fields,
        DiscordEmbedImage thumbnail,
        DiscordEmbedImage image
) {
    public static final int MAX_TITLE_LENGTH = 256;
    public static final int MAX_DESCRIPTION_LENGTH = 4096;
    public static final int MAX_FIELDS = 25;
    public static final int MAX_TOTAL_TEXT_LENGTH = 6_000;

    public DiscordEmbed {
        // A null title is replaced before truncation so truncate never sees null, and a blank
        // result becomes null, so title() is either null or holds at least one non-blank
        // character.
        title = normalize(DiscordEmbedField.truncate(Objects.requireNonNullElse(title, ""), MAX_TITLE_LENGTH));
        description = normalize(DiscordEmbedField.truncate(Objects.requireNonNullElse(description, ""), MAX_DESCRIPTION_LENGTH));
        url = normalize(url);
        fields = sanitizeFields(fields);
    }

    /** Builder for constructing a DiscordEmbed incrementally. */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Drops null fields and fields with a blank name, keeps at most 25 in input order and returns
     * an immutable list; for example, 30 named fields yield the first 25.
     */
    private static List<DiscordEmbedField> sanitizeFields(List<DiscordEmbedField> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        List<DiscordEmbedField> copy = new ArrayList<>(Math.min(input.size(), MAX_FIELDS));
        for (DiscordEmbedField field : input) {
            if (field == null || field.name().isBlank()) continue;
            // The cap is checked after the skip, so a blank-named field early in the list does not
            // use up one of the 25 slots.
            if (copy.size() >= MAX_FIELDS) break;
            copy.add(field);
        }
        return List.copyOf(copy);
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    public static final class Builder {
        private String title;
        private String description;
        private String url;
        private Integer color;
        private DiscordEmbedFooter footer;
        private DiscordEmbedAuthor author;
        private Instant timestamp;
        private final List<DiscordEmbedField> fields = new ArrayList<>();
        private DiscordEmbedImage thumbnail;
        private DiscordEmbedImage image;

        public Builder title(String value) { this.title = value; return this; }
        public Builder description(String value) { this.description = value; return this; }
        public Builder url(String value) { this.url = value; return this; }
        /**
         * Keeps only the low 24 bits, so 0x1FF0000 is stored as 0xFF0000.
         */
        public Builder color(int value) { this.color = value & 0xFFFFFF; return this; }
        /**
         * Removes every '#' and parses base 16, so "#00ff00" sets 0x00FF00; null, blank or
         * unparsable input such as "zz" leaves the current color unchanged.
         */
        public Builder colorHex(String value) {
            if (value == null || value.isBlank()) return this;
            try { return color(Integer.parseInt(value.replace("#", ""), 16)); }
            catch (NumberFormatException ignored) { return this; }
        }
        public Builder footer(String text, String iconUrl) { this.footer = new DiscordEmbedFooter(text, iconUrl); return this; }
        public Builder author(String name, String url, String iconUrl) { this.author = new DiscordEmbedAuthor(name, url, iconUrl); return this; }
        public Builder timestamp(Instant value) { this.timestamp = value; return this; }
        /**
         * Fields past the 25th are ignored; blank-named fields still count here but are removed
         * later by sanitizeFields.
         */
        public Builder addField(String name, String value, boolean inline) {
            if (fields.size() < MAX_FIELDS) fields.add(new DiscordEmbedField(name, value, inline));
            return this;
        }
        /**
         * Replaces the current fields, skipping nulls and stopping additions at 25.
         */
        public Builder fields(List<DiscordEmbedField> values) {
            fields.clear();
            if (values != null) for (DiscordEmbedField v : values) if (v != null && fields.size() < MAX_FIELDS) fields.add(v);
            return this;
        }
        public Builder thumbnail(String imageUrl) { this.thumbnail = new DiscordEmbedImage(imageUrl); return this; }
        public Builder image(String imageUrl) { this.image = new DiscordEmbedImage(imageUrl); return this; }

        /**
         * The builder's own list is passed in, but sanitizeFields copies it, so reusing the
         * builder does not change embeds already built.
         */
        public DiscordEmbed build() {
            return new DiscordEmbed(title, description, url, color, footer, author, timestamp, fields, thumbnail, image);
        }
    }
}
