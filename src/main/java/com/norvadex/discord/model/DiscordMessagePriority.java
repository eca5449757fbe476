/*
 * Ranks dispatch priorities by an explicit order number, with CRITICAL lowest, and fromOrdinal
 * maps that number back to a constant.
 */
package com.norvadex.discord.model;

/**
 * Priority level for messages enqueued for dispatch.
 */
public enum DiscordMessagePriority {
    CRITICAL(0),

    EVENT(1),

    CHAT(2);

    private final int order;

    DiscordMessagePriority(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Matches on the order field, not the Java ordinal, and returns CHAT for any unknown number
     * such as 7 or -1.
     */
    public static DiscordMessagePriority fromOrdinal(int order) {
        for (DiscordMessagePriority p : values()) {
            if (p.order == order) return p;
        }
        return CHAT;
    }
}
