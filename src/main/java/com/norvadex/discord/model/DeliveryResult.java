/*
 * Describes the outcome of one webhook send as a status plus an optional code, detail, retry delay
 * and message id. The static factories fill only the fields that apply to each status and leave
 * the rest null; queue-full and cancelled results carry status code 0.
 */
package com.norvadex.discord.model;

/**
 * Result of a Discord webhook delivery attempt.
 */
public record DeliveryResult(
        Status status,
        int statusCode,
        /** A human-readable detail string, e.g. an error description. */
        String detail,
        /** In milliseconds, used when status is RATE_LIMITED. */
        Long retryAfterMillis,
        /** The message ID returned on success, or null. */
        String messageId
) {
    public enum Status {
        SUCCESS,
        FAILED,
        RATE_LIMITED,
        QUEUE_FULL,
        CANCELLED
    }

    /** Returns true when the delivery was successful. */
    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public static DeliveryResult success(int statusCode) {
        return new DeliveryResult(Status.SUCCESS, statusCode, null, null, null);
    }

    public static DeliveryResult success(int statusCode, String messageId) {
        return new DeliveryResult(Status.SUCCESS, statusCode, null, null, messageId);
    }

    public static DeliveryResult failed(int statusCode, String detail) {
        return new DeliveryResult(Status.FAILED, statusCode, detail, null, null);
    }

    /**
     * The delay is clamped at zero, so an input of -500 is stored as 0, and the status code is
     * always 429.
     */
    public static DeliveryResult rateLimited(long retryAfterMillis) {
        return new DeliveryResult(Status.RATE_LIMITED, 429, "Rate limited",
                Math.max(0L, retryAfterMillis), null);
    }

    public static DeliveryResult queueFull() {
        return new DeliveryResult(Status.QUEUE_FULL, 0, "Dispatcher queue is full", null, null);
    }

    public static DeliveryResult cancelled() {
        return new DeliveryResult(Status.CANCELLED, 0, "Dispatcher stopped", null, null);
    }
}
