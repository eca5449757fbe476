/*
 * Discord credentials, read from discord-secrets.yml in the plug-in's data folder. A blank value
 * counts as not set.
 */
package com.norvadex.discord.config;

public record DiscordSecrets(String webhookUrl, String botToken, String botChannelId) {

    public boolean hasWebhookUrl() {
        return isSet(webhookUrl);
    }

    public boolean hasBotCredentials() {
        return isSet(botToken) && isSet(botChannelId);
    }

    private static boolean isSet(String value) {
        return value != null && !value.isBlank();
    }
}
