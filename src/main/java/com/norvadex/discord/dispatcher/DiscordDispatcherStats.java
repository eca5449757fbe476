/*
 * Immutable snapshot of dispatcher queue depths, capacities, delivery counters and lifecycle
 * state, built by DiscordDispatcher.snapshot.
 */
package com.norvadex.discord.dispatcher;

public record DiscordDispatcherStats(
    int criticalQueueDepth,
    int criticalQueueCapacity,
    int eventQueueDepth,
    int eventQueueCapacity,
    int chatQueueDepth,
    int chatQueueCapacity,
    long acceptedMessages,
    long successfulDeliveries,
    long failedDeliveries,
    long droppedCriticalMessages,
    long droppedEventMessages,
    long droppedChatMessages,
    State state) {

  public enum State {
    NEW,
    RUNNING,
    STOPPING,
    STOPPED
  }

  /**
   * Sums the three per-priority depths. Compare it with totalQueueCapacity for overall fill.
   */
  public int totalQueueDepth() {
    return criticalQueueDepth + eventQueueDepth + chatQueueDepth;
  }

  public int totalQueueCapacity() {
    return criticalQueueCapacity + eventQueueCapacity + chatQueueCapacity;
  }
}
