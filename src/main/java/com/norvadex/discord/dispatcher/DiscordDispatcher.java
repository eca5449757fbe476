/*
 * Queues outgoing Discord messages in three bounded per-priority deques and delivers them one at a
 * time through the transport on a single worker thread. Every future returned by dispatch is
 * completed, with the transport's result, a queue-full result or a cancellation. All queue, state
 * and burst-counter access happens under the dispatcher's monitor, while the send itself runs
 * outside it. start must be called before dispatch accepts anything, and a shut-down instance
 * cannot be restarted.
 */
package com.norvadex.discord.dispatcher;

import com.norvadex.discord.config.DiscordConfig;
import com.norvadex.discord.model.DeliveryResult;
import com.norvadex.discord.model.DiscordMessage;
import com.norvadex.discord.transport.DiscordTransport;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** Thread-safe, bounded, priority-aware Discord dispatcher. */
public final class DiscordDispatcher implements AutoCloseable {

  /**
   * These limits set the run lengths: up to three critical entries in a row before a waiting lower
   * queue gets a turn, and up to two events before a waiting chat entry does. With all three
   * queues busy, pollFairly yields C C C E C C C E C C C H, then repeats.
   */
  private static final int CRITICAL_BURST_LIMIT = 3;
  private static final int EVENT_BURST_LIMIT = 2;

  private final DiscordTransport transport;
  private final ThreadFactory threadFactory;
  private final Deque<Entry> criticalQueue;
  private final Deque<Entry> eventQueue;
  private final Deque<Entry> chatQueue;
  private final int criticalCapacity;
  private final int eventCapacity;
  private final int chatCapacity;
  private final AtomicLong acceptedMessages = new AtomicLong();
  private final AtomicLong successfulDeliveries = new AtomicLong();
  private final AtomicLong failedDeliveries = new AtomicLong();
  private final AtomicLong droppedCriticalMessages = new AtomicLong();
  private final AtomicLong droppedEventMessages = new AtomicLong();
  private final AtomicLong droppedChatMessages = new AtomicLong();
  /**
   * Volatile so unlocked reads see it, but every write happens under the monitor. Only the worker
   * sets STOPPED, when it exits.
   */
  private volatile DiscordDispatcherStats.State state = DiscordDispatcherStats.State.NEW;
  private Thread worker;
  /**
   * Run counters for pollFairly. Only the worker touches them, inside the monitor, so they need no
   * atomic type.
   */
  private int criticalBurst;
  private int eventBurst;

  public DiscordDispatcher(DiscordConfig.QueueConfig queueConfig, DiscordTransport transport) {
    this(queueConfig, transport, runnable -> {
      Thread thread = new Thread(runnable, "NorvaDex-Discord");
      thread.setDaemon(true);
      return thread;
    });
  }

  DiscordDispatcher(
      DiscordConfig.QueueConfig queueConfig,
      DiscordTransport transport,
      ThreadFactory threadFactory) {
    Objects.requireNonNull(queueConfig, "queueConfig");
    this.transport = Objects.requireNonNull(transport, "transport");
    this.threadFactory = Objects.requireNonNull(threadFactory, "threadFactory");
    this.criticalCapacity = queueConfig.criticalCapacity();
    this.eventCapacity = queueConfig.eventCapacity();
    this.chatCapacity = queueConfig.chatCapacity();
    this.criticalQueue = new ArrayDeque<>(criticalCapacity);
    this.eventQueue = new ArrayDeque<>(eventCapacity);
    this.chatQueue = new ArrayDeque<>(chatCapacity);
  }

  public synchronized void start() {
    if (state == DiscordDispatcherStats.State.RUNNING) return;
    if (state != DiscordDispatcherStats.State.NEW) {
      throw new IllegalStateException("A stopped dispatcher cannot be restarted");
    }
    // RUNNING is set before the thread exists so the worker's first check sees it and does not
    // exit at once.
    state = DiscordDispatcherStats.State.RUNNING;
    worker = threadFactory.newThread(this::runWorker);
    if (worker == null) {
      // Rolling back to NEW lets a later start try again.
      state = DiscordDispatcherStats.State.NEW;
      throw new IllegalStateException("Discord worker factory returned null");
    }
    worker.setDaemon(true);
    worker.start();
    // Wait until the worker thread has actually started.
    while (worker.getState() == Thread.State.NEW) Thread.onSpinWait();
  }

  public CompletableFuture<DeliveryResult> dispatch(DiscordMessage message) {
    Objects.requireNonNull(message, "message");
    CompletableFuture<DeliveryResult> completion = new CompletableFuture<>();
    synchronized (this) {
      // Before start and after shutdown, nothing is queued or counted, and the future completes as
      // cancelled straight away.
      if (state != DiscordDispatcherStats.State.RUNNING) {
        completion.complete(DeliveryResult.cancelled());
        return completion;
      }
      Entry incoming = new Entry(message, completion);
      boolean accepted = switch (message.priority()) {
        case CRITICAL -> offerRejectingNew(criticalQueue, criticalCapacity, incoming, droppedCriticalMessages);
        case EVENT -> offerRejectingNew(eventQueue, eventCapacity, incoming, droppedEventMessages);
        case CHAT -> offerReplacingOldestChat(incoming);
      };
      if (accepted) {
        acceptedMessages.incrementAndGet();
        notifyAll();
      }
      return completion;
    }
  }

  private boolean offerRejectingNew(
      Deque<Entry> queue, int capacity, Entry incoming, AtomicLong dropped) {
    // A full queue refuses the newcomer with queueFull and counts a drop, and queued entries keep
    // their place. With capacity 0, every message is refused.
    if (queue.size() >= capacity) {
      dropped.incrementAndGet();
      incoming.completion.complete(DeliveryResult.queueFull());
      return false;
    }
    queue.addLast(incoming);
    return true;
  }

  private boolean offerReplacingOldestChat(Entry incoming) {
    if (chatQueue.size() >= chatCapacity) {
      // Chat always accepts the new message. The evicted oldest entry's caller sees queueFull, and
      // that eviction is the counted drop.
      Entry evicted = chatQueue.pollFirst();
      if (evicted != null) {
        droppedChatMessages.incrementAndGet();
        evicted.completion.complete(DeliveryResult.queueFull());
      }
    }
    chatQueue.addLast(incoming);
    return true;
  }

  private void runWorker() {
    while (true) {
      Entry next;
      synchronized (this) {
        while (state == DiscordDispatcherStats.State.RUNNING && queuesAreEmpty()) {
          try {
            wait();
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            stopAndCancelPending();
            return;
          }
        }
        if (state != DiscordDispatcherStats.State.RUNNING) {
          stopAndCancelPending();
          return;
        }
        next = pollFairly();
      }
      // Sending outside the monitor lets dispatch, snapshot and shutdown proceed while a slow
      // request is in flight.
      deliver(next);
    }
  }

  private void deliver(Entry entry) {
    try {
      DeliveryResult result = transport.send(entry.message);
      // A null result counts as a failure with status 0, so the future still completes with a real
      // result.
      if (result == null) result = DeliveryResult.failed(0, "Transport returned no result");
      if (result.isSuccess()) successfulDeliveries.incrementAndGet();
      else failedDeliveries.incrementAndGet();
      entry.completion.complete(result);
    } catch (Exception exception) {
      failedDeliveries.incrementAndGet();
      entry.completion.complete(DeliveryResult.failed(0, "Transport failure"));
    }
  }

  private Entry pollFairly() {
    // Critical wins until its run reaches the limit, unless nothing else waits. Events are capped
    // only while chat waits, and eventBurst is cleared only by a chat pick, so critical picks in
    // between do not reset it.
    if (!criticalQueue.isEmpty()
        && (criticalBurst < CRITICAL_BURST_LIMIT
            || (eventQueue.isEmpty() && chatQueue.isEmpty()))) {
      criticalBurst++;
      return criticalQueue.removeFirst();
    }
    if (!eventQueue.isEmpty() && (eventBurst < EVENT_BURST_LIMIT || chatQueue.isEmpty())) {
      criticalBurst = 0;
      eventBurst++;
      return eventQueue.removeFirst();
    }
    if (!chatQueue.isEmpty()) {
      criticalBurst = 0;
      eventBurst = 0;
      return chatQueue.removeFirst();
    }
    if (!eventQueue.isEmpty()) {
      criticalBurst = 0;
      eventBurst++;
      return eventQueue.removeFirst();
    }
    criticalBurst++;
    return criticalQueue.removeFirst();
  }

  public synchronized void shutdown() {
    if (state == DiscordDispatcherStats.State.STOPPED
        || state == DiscordDispatcherStats.State.STOPPING) return;
    state = DiscordDispatcherStats.State.STOPPING;
    // Queued futures are cancelled here rather than by the worker, so callers are released even
    // mid-delivery. The in-flight entry is still completed by deliver.
    cancel(criticalQueue);
    cancel(eventQueue);
    cancel(chatQueue);
    notifyAll();
    if (worker != null) worker.interrupt();
  }

  private void stopAndCancelPending() {
    synchronized (this) {
      cancel(criticalQueue);
      cancel(eventQueue);
      cancel(chatQueue);
      state = DiscordDispatcherStats.State.STOPPED;
      notifyAll();
    }
  }

  private void cancel(Deque<Entry> queue) {
    Entry entry;
    while ((entry = queue.pollFirst()) != null) {
      entry.completion.complete(DeliveryResult.cancelled());
    }
  }

  private boolean queuesAreEmpty() {
    return criticalQueue.isEmpty() && eventQueue.isEmpty() && chatQueue.isEmpty();
  }

  /**
   * Synchronized so the depths and state come from one moment. Counters may still move, because
   * deliver updates them outside the lock.
   */
  public synchronized DiscordDispatcherStats snapshot() {
    return new DiscordDispatcherStats(
        criticalQueue.size(),
        criticalCapacity,
        eventQueue.size(),
        eventCapacity,
        chatQueue.size(),
        chatCapacity,
        acceptedMessages.get(),
        successfulDeliveries.get(),
        failedDeliveries.get(),
        droppedCriticalMessages.get(),
        droppedEventMessages.get(),
        droppedChatMessages.get(),
        state);
  }

  @Override
  public void close() {
    shutdown();
    transport.close();
  }

  private record Entry(DiscordMessage message, CompletableFuture<DeliveryResult> completion) {}
}
