/*
 * Wraps an image URL, storing null when it is blank.
 */
package com.norvadex.discord.model;

public record DiscordEmbedImage(String url) {
    public DiscordEmbedImage {
        url = url == null || url.isBlank() ? null : url;
    }
}
