/*
 * Polls a subclass-supplied source for things at a fixed rate and hands each batch to the resource
 * mapper to write. start schedules one task on a single named thread, so runs never overlap. Each
 * run passes the newest message timestamp seen so far to retrieveThings, then empties the
 * collection it got back. stop cancels the task, and setPeriod cancels and reschedules it with the
 * new interval.
 */
package com.pelranix.things.interworking.ipe.common;

import com.pelranix.things.interworking.data.Message;
import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.data.Topic;
import com.pelranix.things.interworking.ipe.common.utils.NamedThreadFactory;
import com.pelranix.things.interworking.mapper.ResourceMapper;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThingsRetrieverScheduler {

    public final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * Interval in milliseconds, 60000 by default; a value of zero or less keeps start from
     * scheduling anything.
     */
    protected long period = TimeUnit.SECONDS.toMillis(60);
    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("retrv"));
    protected ScheduledFuture<?> scheduledTask;
    /**
     * Latest message timestamp found in any batch; it stays null until a batch holds a message, so
     * the first call to retrieveThings receives null.
     */
    protected ZonedDateTime lastRetrieveTime = null;
    protected final ResourceMapper resourceMapper;

    protected ThingsRetrieverScheduler(ResourceMapper resourceMapper) {
        this.resourceMapper = resourceMapper;
    }

    protected ThingsRetrieverScheduler(ResourceMapper resourceMapper, long period) {
        this(resourceMapper);
        this.period = period;
    }

    public final void start() {
        // Schedules only when there is no live task, so repeated calls do not stack tasks, and
        // only when the period is positive.
        if ((scheduledTask == null || scheduledTask.isCancelled()) && period > 0) {
            LOGGER.debug("Start scheduler {} to retrieve things every {} milliseconds", this.getClass(), period);
            scheduledTask = executor.scheduleAtFixedRate(() -> {
                Collection<Thing> things = null;
                try {
                    LOGGER.debug("Retrieve things data...");
                    things = retrieveThings(lastRetrieveTime);
                    lastRetrieveTime = fetchLastmessageTime(things, lastRetrieveTime);
                    LOGGER.debug("{} things found, writing...", things.size());
                    resourceMapper.write(things);
                } catch (Exception e) {
                    LOGGER.warn("Cannot retrieve or write things data", e);
                }
                // The returned collection is emptied after every run, so retrieveThings must
                // return a mutable collection.
                clear(things);
                LOGGER.trace("Things data retreived (scheduled task end)");
            }, 1000, period, TimeUnit.MILLISECONDS);
        }
    }

    private void clear(Collection<Thing> things) {
        if (things != null) {
            things.clear();
            things = null;
        }
    }

    public void stop() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
    }

    protected abstract Collection<Thing> retrieveThings(ZonedDateTime since) throws Exception;

    /**
     * Returns the latest message timestamp across all topics of all things, or the given time if
     * no message is later. Example: given 10:00 and messages at 09:50, 10:05 and 10:02, the result
     * is 10:05; an empty batch returns 10:00 unchanged.
     */
    private ZonedDateTime fetchLastmessageTime(Collection<Thing> things, ZonedDateTime lastRetrieveTime) {
        ZonedDateTime time = lastRetrieveTime;
        for (Thing thing : things) {
            for (Topic topic : thing.getTopics()) {
                for (Message message : topic.getMessages()) {
                    if (time == null || message.getTimestamp().isAfter(time)) {
                        time = message.getTimestamp();
                    }
                }
            }
        }
        return time;
    }

    public final synchronized void setPeriod(long period, TimeUnit unit) {
        LOGGER.debug("Set polling frequency to {} {}", period ,unit);
        setPeriod(unit.toMillis(period));
    }

    /**
     * A negative period is clamped to 0. Any existing task is cancelled without interrupting a run
     * in progress, and start then reschedules it; this also restarts a task that stop cancelled.
     * With period 0 the cancel stands and nothing is rescheduled.
     */
    private synchronized void setPeriod(long period) {
        if (period < 0) {
            period = 0;
        }
        this.period = period;
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            start();
        }
    }
}
