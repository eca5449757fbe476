/*
 * Tests the dispatcher's priority queues by parking its worker inside the first send. startHeld
 * dispatches one chat message and waits until GatedTransport has entered send, so every later
 * dispatch stays queued until the test counts down release. Each test then checks the order in the
 * transport's sent list, the futures' statuses and the stats snapshot.
 */
package com.norvadex.discord.dispatcher;

import com.norvadex.discord.config.DiscordConfig;
import com.norvadex.discord.model.DeliveryResult;
import com.norvadex.discord.model.DiscordMessage;
import com.norvadex.discord.model.DiscordMessagePriority;
import com.norvadex.discord.transport.DiscordTransport;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.norvadex.discord.model.DiscordMessagePriority.CHAT;
import static com.norvadex.discord.model.DiscordMessagePriority.CRITICAL;
import static com.norvadex.discord.model.DiscordMessagePriority.EVENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Queueing rules of the dispatcher; the first message holds the worker until released. */
class DiscordDispatcherTest {

    /** Records what it sends; its first send waits until release. */
    private static final class GatedTransport implements DiscordTransport {
        /**
         * Counted down by the first send, so startHeld knows the worker is busy with the held
         * message.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        /**
         * Every send awaits this latch; once a test counts it down, the held send returns and
         * later sends pass straight through.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Written by the worker while startHeld's thread is blocked waiting, so two threads touch
         * it, hence a copy-on-write list.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();
        volatile boolean closed;

        @Override
        public DeliveryResult send(DiscordMessage message) throws Exception {
            // Recording before counting down entered means "held" is already in sent when
            // startHeld returns.
            sent.add(message.content());
            entered.countDown();
            release.await();
            return DeliveryResult.success(200, message.content());
        }

        @Override
        public boolean isConfigured() {
            return true;
        }

        @Override
        public String name() {
            return "GATED";
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private final GatedTransport transport = new GatedTransport();

    /**
     * Uses one capacity for all three queues; the held message has left its queue by the time this
     * returns, so it takes no queue space.
     */
    private DiscordDispatcher startHeld(int capacity) throws InterruptedException {
        DiscordDispatcher dispatcher = new DiscordDispatcher(new DiscordConfig.QueueConfig(capacity, capacity, capacity), transport);
        dispatcher.start();
        dispatcher.dispatch(message("held", CHAT));
        // Fails the test instead of hanging if the worker never reaches send within ten seconds.
        assertTrue(transport.entered.await(10, TimeUnit.SECONDS));
        return dispatcher;
    }

    private static DiscordMessage message(String content, DiscordMessagePriority priority) {
        return DiscordMessage.builder().content(content).priority(priority).build();
    }

    private static DeliveryResult.Status status(CompletableFuture<DeliveryResult> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS).status();
    }

    @Test
    void criticalGoesFirstInBurstsThatLetEventsAndChatThrough() throws Exception {
        DiscordDispatcher dispatcher = startHeld(10);
        List<CompletableFuture<DeliveryResult>> futures = new ArrayList<>();
        for (String name : List.of("H1", "E1", "C1", "C2", "E2", "H2", "C3", "E3", "C4")) {
            // Names beginning with C are critical, with E events and with H chat.
            DiscordMessagePriority priority = name.startsWith("C") ? CRITICAL : name.startsWith("E") ? EVENT : CHAT;
            futures.add(dispatcher.dispatch(message(name, priority)));
        }
        transport.release.countDown();
        for (CompletableFuture<DeliveryResult> future : futures) assertEquals(DeliveryResult.Status.SUCCESS, status(future));

        // Queued order is H1 E1 C1 C2 E2 H2 C3 E3 C4; the expected list sends at most three
        // criticals in a row before one event, then C4, then alternates events and chat once no
        // critical is left.
        assertEquals(List.of("held", "C1", "C2", "C3", "E1", "C4", "E2", "H1", "E3", "H2"), transport.sent);
        assertEquals(10, dispatcher.snapshot().successfulDeliveries());
        dispatcher.close();
    }

    @Test
    void fullQueuesRefuseNewcomersExceptChatWhichDropsItsOldest() throws Exception {
        DiscordDispatcher dispatcher = startHeld(1);
        CompletableFuture<DeliveryResult> critical = dispatcher.dispatch(message("C1", CRITICAL));
        // With capacity 1 the critical queue already holds C1, so C2 completes at once as
        // QUEUE_FULL.
        assertEquals(DeliveryResult.Status.QUEUE_FULL, status(dispatcher.dispatch(message("C2", CRITICAL))));
        CompletableFuture<DeliveryResult> event = dispatcher.dispatch(message("E1", EVENT));
        assertEquals(DeliveryResult.Status.QUEUE_FULL, status(dispatcher.dispatch(message("E2", EVENT))));
        CompletableFuture<DeliveryResult> oldestChat = dispatcher.dispatch(message("H1", CHAT));
        // Chat instead evicts its oldest entry: H2 is queued and H1's future completes as
        // QUEUE_FULL.
        CompletableFuture<DeliveryResult> newestChat = dispatcher.dispatch(message("H2", CHAT));
        assertEquals(DeliveryResult.Status.QUEUE_FULL, status(oldestChat));

        DiscordDispatcherStats stats = dispatcher.snapshot();
        // The five accepted are held, C1, E1, H1 and H2; each queue lost one message.
        assertEquals(List.of(5L, 1L, 1L, 1L), List.of(stats.acceptedMessages(), stats.droppedCriticalMessages(),
            stats.droppedEventMessages(), stats.droppedChatMessages()));
        // C1, E1 and H2 wait in the queues; the held message is inside send and is not counted.
        assertEquals(3, stats.totalQueueDepth());

        transport.release.countDown();
        for (CompletableFuture<DeliveryResult> f : List.of(critical, event, newestChat)) assertEquals(DeliveryResult.Status.SUCCESS, status(f));
        assertEquals(List.of("held", "C1", "E1", "H2"), transport.sent);
        dispatcher.close();
    }

    @Test
    void messagesOutsideTheRunningStateAreCancelled() throws Exception {
        DiscordDispatcher unstarted = new DiscordDispatcher(new DiscordConfig.QueueConfig(1, 1, 1), transport);
        // A dispatcher that was never started completes a dispatch as CANCELLED.
        assertEquals(DeliveryResult.Status.CANCELLED, status(unstarted.dispatch(message("early", CRITICAL))));

        DiscordDispatcher dispatcher = startHeld(5);
        CompletableFuture<DeliveryResult> queued = dispatcher.dispatch(message("queued", EVENT));
        // The worker is still held inside send here, so close cancels the queued message and the
        // transport records only "held".
        dispatcher.close();
        assertEquals(DeliveryResult.Status.CANCELLED, status(queued));
        // After close, dispatch is refused the same way as before start.
        assertEquals(DeliveryResult.Status.CANCELLED, status(dispatcher.dispatch(message("late", CHAT))));
        assertTrue(transport.closed);
        assertEquals(List.of("held"), transport.sent);
    }
}
