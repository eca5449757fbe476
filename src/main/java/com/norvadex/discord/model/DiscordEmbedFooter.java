/*
 * Holds embed footer text, cut to 2,048 characters after null becomes empty, and an icon URL that
 * becomes null when blank.
 */
package com.norvadex.discord.model;

import java.util.Objects;

public record DiscordEmbedFooter(
        String text,
        String iconUrl
) {
    public static final int MAX_TEXT_LENGTH = 2_048;

    public DiscordEmbedFooter {
        text = DiscordEmbedField.truncate(Objects.requireNonNullElse(text, ""), MAX_TEXT_LENGTH);
        iconUrl = normalize(iconUrl);
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
