package com.norvadex.discord.transport;

import com.norvadex.discord.model.DeliveryResult;
import com.norvadex.discord.model.DiscordMessage;

/**
 * Transport interface for sending Discord messages.
 */
public interface DiscordTransport {

    /**
     * Send a message to Discord.
     * 
     * @param message The message to send
     * @return DeliveryResult indicating success or failure
     * @throws Exception if transport encounters an unrecoverable error
     */
    DeliveryResult send(DiscordMessage message) throws Exception;

    /**
     * Check if this transport is properly configured.
     * 
     * @return true if configured and ready to send
     */
    boolean isConfigured();

    /**
     * Get the transport name for logging purposes.
     * 
     * @return Human-readable transport name
     */
    String name();

    /**
     * Close any resources held by this transport.
     */
    default void close() {
        // No-op by default, override if needed
    }
}
