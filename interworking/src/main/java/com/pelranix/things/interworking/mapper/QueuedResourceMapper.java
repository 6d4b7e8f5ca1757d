/*
 * Decouples callers from resource writes: write only queues things without blocking, and one
 * daemon worker started by the constructor takes them one at a time and builds each thing's
 * container tree. The names of the thing containers created so far are kept, so clear can delete
 * them. writeThing and clear are synchronized on this mapper, so a clear never interleaves with
 * the building of a thing.
 */
package com.pelranix.things.interworking.mapper;

import static com.pelranix.things.interworking.mapper.ThingResourcesConstants.*;

import com.pelranix.things.interworking.data.Connectivity;
import com.pelranix.things.interworking.data.Device;
import com.pelranix.things.interworking.data.Message;
import com.pelranix.things.interworking.data.OperationData;
import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.data.Topic;
import com.pelranix.things.interworking.mapper.content.ContentConverter;
import com.pelranix.things.interworking.mapper.content.ContentConverters;
import com.pelranix.things.interworking.mapper.content.OperationContent;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;
import com.pelranix.things.onem2m_client.resource.Container;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the things handed to write, at most maxQueueSize waiting, and writes each one under the
 * AE from a worker thread: a container thing_<id> holding the thing, device, connectivity,
 * messages (a container per topic) and operations containers.
 */
public class QueuedResourceMapper implements ResourceMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueuedResourceMapper.class);

    // Content instances kept in each topic container
    private static final long MAX_MESSAGES = 100L;

    private final ApplicationEntity applicationEntity;
    private final ContentConverter contentConverter;
    private final UUID token;
    private final BlockingQueue<Thing> queue;
    /**
     * A concurrent set, because the worker adds to it while clear may be iterating it from another
     * thread.
     */
    private final Set<String> writtenThings = ConcurrentHashMap.newKeySet();

    public QueuedResourceMapper(ApplicationEntity applicationEntity, ContentConverter contentConverter, UUID token, int maxQueueSize) {
        this.applicationEntity = applicationEntity;
        // OBIX when no converter is given, as for the configuration resource
        this.contentConverter = contentConverter == null ? ContentConverters.OBIX_CONTENT_CONVERTER : contentConverter;
        this.token = token;
        // Bounded capacity; a non-positive maxQueueSize makes this constructor throw.
        this.queue = new LinkedBlockingQueue<>(maxQueueSize);

        Thread worker = new Thread(this::writeQueuedThings, "mapper");
        // Daemon, so the worker does not keep the JVM alive; no reference to it is kept.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void write(Collection<Thing> things) {
        for (Thing thing : things) {
            // offer never waits: with maxQueueSize 10 and ten things waiting, an eleventh is
            // dropped and only logged.
            if (!queue.offer(thing)) {
                LOGGER.warn("Queue full, thing {} dropped", thing.getId());
            }
        }
    }

    @Override
    public synchronized void clear() {
        // Waiting things are discarded first; a thing the worker has already taken still gets
        // written after clear returns.
        queue.clear();
        for (String name : writtenThings) {
            applicationEntity.child(name).ifPresent(Resource::delete);
        }
        writtenThings.clear();
    }

    private void writeQueuedThings() {
        while (true) {
            try {
                writeThing(queue.take());
            } catch (InterruptedException e) {
                // Interruption ends the worker; it is the only exit from the loop.
                return;
            } catch (Exception e) {
                // Any other failure is logged and the loop goes on, so one bad thing does not stop
                // later writes.
                LOGGER.warn("Cannot write thing", e);
            }
        }
    }

    private synchronized void writeThing(Thing thing) {
        String name = THING_RESOURCE_NAME_PREFIX + thing.getId();
        Container thingContainer = container(applicationEntity, name, 1L, THING_RESOURCE_LABEL);
        // Recorded as soon as the container exists, so clear deletes it even if a later step of
        // this write fails.
        writtenThings.add(name);

        Map<String, Object> thingContent = new HashMap<>(thing.getAdditionalProperties());
        // Put after the additional properties are copied, so these two win over entries with the
        // same keys.
        thingContent.put(THING_ID_ATTRIBUTE, thing.getId());
        thingContent.put(THING_NAME_ATTRIBUTE, thing.getName());
        write(container(thingContainer, THING_RESOURCE_NAME, 1L), thingContent);

        Device device = thing.getDevice();
        if (device != null) {
            Map<String, Object> deviceContent = new HashMap<>();
            deviceContent.put(DEVICE_ID_ATTRIBUTE, device.getId());
            deviceContent.put(DEVICE_NAME_ATTRIBUTE, device.getName());
            deviceContent.put("deviceType", device.getDeviceType());
            write(container(thingContainer, DEVICE_RESOURCE_NAME, 1L, DEVICE_RESOURCE_LABEL), deviceContent);
        }

        Connectivity connectivity = thing.getConnectivity();
        if (connectivity != null) {
            Map<String, Object> connectivityContent = new HashMap<>();
            connectivityContent.put(CONNECTIVITY_RAW_STATUS_ATTRIBUTE, connectivity.getRawStatus());
            // A missing type is written as a null value rather than skipped.
            connectivityContent.put(CONNECTIVITY_NETWORK_TYPE_ATTRIBUTE, connectivity.getType() == null ? null : connectivity.getType().name());
            write(container(thingContainer, CONNECTIVITY_RESOURCE_NAME, 1L), connectivityContent);
        }

        Container messages = container(thingContainer, MESSAGE_RESOURCE_NAME, 1L);
        for (Topic topic : thing.getTopics()) {
            // Each topic container keeps MAX_MESSAGES instances, while the other containers are
            // created to hold one.
            Container topicContainer = container(messages, topic.getName(), MAX_MESSAGES);
            // All current messages of the topic are written on every write of the thing, one
            // content instance each.
            for (Message message : topic.getMessages()) {
                Map<String, Object> messageContent = new HashMap<>();
                messageContent.put(MESSAGE_PAYLOAD_ATTRIBUTE, message.getPayload());
                // String.valueOf turns a missing timestamp into the text "null" rather than
                // failing.
                messageContent.put(MESSAGE_TIMESTAMP_ATTRIBUTE, String.valueOf(message.getTimestamp()));
                write(topicContainer, messageContent);
            }
        }

        Map<String, Object> operations = new HashMap<>();
        for (OperationData operation : thing.getOperations()) {
            // Operations sharing a name keep only the last. With the oBIX converter each
            // OperationContent is a bean, turned into an obj of name, url and parameters.
            operations.put(operation.getName(), new OperationContent(applicationEntity, operation, token));
        }
        // Written even when the thing has no operations, as an empty map.
        write(container(thingContainer, OPERATIONS_RESOURCE_NAME, 1L), operations);
    }

    private Container container(Resource parent, String name, long maxInstances, String... labels) {
        // Reuses an existing child as it is, so its limit and labels are not changed; with no
        // labels given, the varargs array is empty.
        return (Container) parent.child(name)
                .orElseGet(() -> parent.buildContainer()
                        .setMaxNumberOfIntance(maxInstances)
                        .addLabels(labels)
                        .create(name));
    }

    private void write(Container container, Map<String, Object> content) {
        container.buildContentInstance()
                .setContentInfo(contentConverter.getMediaType())
                .setContent(contentConverter.serialize(content))
                .create();
    }
}
