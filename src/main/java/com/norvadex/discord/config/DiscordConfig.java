/*
 * Discord delivery settings, read from config.yml under discord, with the secrets beside them.
 * transport names the transport to build, WEBHOOK or BOT, as the transports' name() gives it.
 */
package com.norvadex.discord.config;

public record DiscordConfig(
        String transport,
        QueueConfig queue,
        WebhookConfig webhook,
        BotConfig bot,
        TimeoutConfig timeout,
        RetryConfig retry,
        DiscordSecrets secrets
) {
    /** Capacity of each of the dispatcher's priority queues. */
    public record QueueConfig(int criticalCapacity, int eventCapacity, int chatCapacity) {}

    /** Defaults for messages that set no username or avatar of their own. */
    public record WebhookConfig(String username, String avatarUrl) {}

    /** The base URL of the API that the bot transport posts to. */
    public record BotConfig(String apiBase) {}

    public record TimeoutConfig(int connectSeconds, int requestSeconds) {}

    /** How many times a failed request is sent again. */
    public record RetryConfig(int maxAttempts) {}
}
