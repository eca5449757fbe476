/*
 * Holds one embed field, cutting name and value to their limits after null is replaced by empty
 * text. The truncate helper is shared with the other embed and message records.
 */
package com.norvadex.discord.model;

import java.util.Objects;

/**
 * A single field in a Discord embed. Name and value are truncated
 * to the maximum allowed lengths.
 */
public record DiscordEmbedField(
        String name,
        String value,
        boolean inline
) {
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_VALUE_LENGTH = 1_024;

    public DiscordEmbedField {
        name = truncate(Objects.requireNonNullElse(name, ""), MAX_NAME_LENGTH);
        value = truncate(Objects.requireNonNullElse(value, ""), MAX_VALUE_LENGTH);
    }

    public static DiscordEmbedField of(String name, String value, boolean inline) {
        return new DiscordEmbedField(name, value, inline);
    }

    /**
     * Returns the same instance when it fits, otherwise the first max chars; the argument must be
     * non-null, which every caller ensures first.
     */
    static String truncate(String value, int max) {
        if (value.length() <= max) return value;
        return value.substring(0, max);
    }
}
