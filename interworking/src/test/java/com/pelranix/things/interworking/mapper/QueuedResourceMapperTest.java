package com.pelranix.things.interworking.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelranix.things.interworking.data.Connectivity;
import com.pelranix.things.interworking.data.ConnectivityType;
import com.pelranix.things.interworking.data.Device;
import com.pelranix.things.interworking.data.Message;
import com.pelranix.things.interworking.data.OperationData;
import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.data.Topic;
import com.pelranix.things.interworking.mapper.content.ContentConverters;
import com.pelranix.things.onem2m_client.osgi.OsgiResourceFactory;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;
import com.pelranix.things.onem2m_client.resource.Container;
import com.pelranix.things.onem2m_client.resource.builder.ApplicationEntityBuilder;
import com.pelranix.things.stubs.InMemoryCse;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class QueuedResourceMapperTest {

    private static final UUID TOKEN = UUID.randomUUID();

    /**
     * JUnit 5 creates a new instance for each test method by default, so each test starts on an
     * empty CSE; the AE's address is "in-name/ipe".
     */
    private final ApplicationEntity ae = new OsgiResourceFactory("/in-name", new InMemoryCse("in-name")).retrieveRoot()
            .buildChild(ApplicationEntityBuilder.class).addPointOfAccess("http://gw/ipe").create("ipe");

    @Test
    void writesEachThingUnderTheAeAndClearDeletesThem() throws Exception {
        // No converter given: oBIX
        QueuedResourceMapper mapper = new QueuedResourceMapper(ae, null, TOKEN, 10);
        mapper.write(Collections.singletonList(thing("100")));

        // Worked case: the url is the point of access, then "?op=SET&token=" and the token, then
        // the suffix the operation's getUrl returns, here "&deviceId=7".
        Map<String, Object> operations = latest("thing_7/operations", "SET");
        assertEquals("http://gw/ipe?op=SET&token=" + TOKEN + "&deviceId=7", ((Map<?, ?>) operations.get("SET")).get("url"));
        assertEquals("7", latest("thing_7/thing", "thing_id").get("thing_id"));
        assertEquals("lamp", latest("thing_7/thing", "thing_id").get("kind"));
        assertEquals("7", latest("thing_7/device", "deviceId").get("deviceId"));
        assertEquals("DALI", latest("thing_7/connectivity", "connectivityNetworkType").get("connectivityNetworkType"));
        assertEquals("100", latest("thing_7/messages/payload", "payload").get("payload"));

        // A later poll reuses the containers and adds its message
        String thingContainerId = ae.child("thing_7").get().getId();
        mapper.write(Collections.singletonList(thing("20")));
        // latest already returns for the first write's "100", so this loop waits for "20" itself,
        // again up to 50 tries of 100 ms.
        for (int i = 0; i < 50 && !"20".equals(latest("thing_7/messages/payload", "payload").get("payload")); i++) {
            Thread.sleep(100);
        }
        assertEquals("20", latest("thing_7/messages/payload", "payload").get("payload"));
        assertEquals(thingContainerId, ae.child("thing_7").get().getId());

        mapper.clear();
        // Checked at once without polling, so clear must have deleted the container before it
        // returns.
        assertFalse(ae.child("thing_7").isPresent());
    }

    private Thing thing(String level) {
        Thing thing = new Thing("7");
        thing.setName("lamp 7");
        thing.getAdditionalProperties().put("kind", "lamp");
        Device device = new Device();
        device.setId("7");
        thing.setDevice(device);
        Connectivity connectivity = new Connectivity();
        connectivity.setType(ConnectivityType.DALI);
        thing.setConnectivity(connectivity);
        Topic topic = new Topic();
        topic.setName("payload");
        Message message = new Message(topic);
        message.setPayload(level);
        message.setTimestamp(ZonedDateTime.now());
        topic.getMessages().add(message);
        thing.getTopics().add(topic);
        thing.getOperations().add(new OperationData("SET") {
            @Override
            public String getUrl() {
                // Only a suffix: the url assertion above expects it right after the token.
                return "&deviceId=" + thing.getId();
            }
        });
        return thing;
    }

    /**
     * The latest content of the container at this path under the AE, once it holds the key.
     */
    private Map<String, Object> latest(String path, String key) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about five seconds; a missing container, no instance yet,
        // or content without the key all count as not yet written.
        for (int i = 0; i < 50; i++) {
            Container container = (Container) ae.child(path).orElse(null);
            if (container != null && container.getLatestInstance() != null) {
                Map<String, Object> content = ContentConverters.OBIX_CONTENT_CONVERTER.deserialize(container.getLatestInstance().getContent());
                if (content.containsKey(key)) {
                    return content;
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets it stand as the return value.
        return fail("Nothing written in " + path);
    }
}
