/*
 * Tests that ThingsRetrieverScheduler polls its subclass, passes each returned batch to the
 * mapper, uses the newest message time it has seen as the next since value, and that setPeriod can
 * pause and restart polling. The anonymous mapper and retriever put what they receive on blocking
 * queues, so the test thread waits on those queues with timeouts.
 */
package com.pelranix.things.interworking.ipe.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelranix.things.interworking.data.Message;
import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.data.Topic;
import com.pelranix.things.interworking.mapper.ResourceMapper;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThingsRetrieverSchedulerTest {

    /**
     * An hour before the run; every message the retriever returns carries this timestamp, and it
     * is the since value the second poll must receive.
     */
    private static final ZonedDateTime READ_AT = ZonedDateTime.now().minusHours(1);

    @Test
    void pollsTheSubclassHandsEachBatchToTheMapperAndSetPeriodRestartsIt() throws Exception {
        BlockingQueue<List<Thing>> batches = new LinkedBlockingQueue<>();
        BlockingQueue<Object> sinces = new LinkedBlockingQueue<>();
        ResourceMapper mapper = new ResourceMapper() {
            @Override
            public void write(Collection<Thing> things) {
                batches.add(new ArrayList<>(things));
            }

            @Override
            public void clear() {
            }
        };
        ThingsRetrieverScheduler scheduler = new ThingsRetrieverScheduler(mapper, 100) {
            @Override
            protected Collection<Thing> retrieveThings(ZonedDateTime since) {
                // A LinkedBlockingQueue rejects null, so the first poll's null since is recorded
                // as "none".
                sinces.add(since == null ? "none" : since);
                Thing thing = new Thing("1");
                Topic topic = new Topic();
                Message message = new Message(topic);
                message.setTimestamp(READ_AT);
                topic.getMessages().add(message);
                thing.getTopics().add(topic);
                List<Thing> things = new ArrayList<>();
                things.add(thing);
                return things;
            }
        };

        scheduler.start();
        assertEquals("1", batches.poll(3, TimeUnit.SECONDS).get(0).getId());
        assertEquals("none", sinces.poll(1, TimeUnit.SECONDS));
        // The next poll asks for what came after the newest message seen
        assertEquals(READ_AT, sinces.poll(3, TimeUnit.SECONDS));

        // A period of 0 is expected to stop polling. The 300 ms pause lets a poll already under
        // way finish before the queue is cleared, so only batches that arrive later count.
        scheduler.setPeriod(0, TimeUnit.SECONDS);
        Thread.sleep(300);
        batches.clear();
        // Waiting 1.5 seconds, fifteen of the former 100 ms periods, with nothing arriving shows
        // that polling stopped.
        assertNull(batches.poll(1500, TimeUnit.MILLISECONDS));

        // A non-zero period again starts polling, and a new batch has to arrive within 3 seconds.
        scheduler.setPeriod(100, TimeUnit.MILLISECONDS);
        assertEquals("1", batches.poll(3, TimeUnit.SECONDS).get(0).getId());
        scheduler.stop();
    }
}
