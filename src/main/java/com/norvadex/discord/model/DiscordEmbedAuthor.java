/*
 * Holds an embed author whose name is cut to 256 characters, with null treated as empty, and whose
 * URLs become null when blank.
 */
package com.norvadex.discord.model;

import java.util.Objects;

public record DiscordEmbedAuthor(
        String name,
        String url,
        String iconUrl
) {
    public static final int MAX_NAME_LENGTH = 256;

    public DiscordEmbedAuthor {
        name = DiscordEmbedField.truncate(Objects.requireNonNullElse(name, ""), MAX_NAME_LENGTH);
        url = normalize(url);
        iconUrl = normalize(iconUrl);
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
