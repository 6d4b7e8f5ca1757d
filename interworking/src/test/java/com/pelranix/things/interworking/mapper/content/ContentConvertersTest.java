/*
 * Round-trips a map through the JSON and the oBIX content converters and expects an equal map
 * back, covering escaping, number types, null, lists and nested maps. It also checks each
 * converter's media type and how an OperationContent is written: as an object with name, url and
 * parameter types.
 */
package com.pelranix.things.interworking.mapper.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelranix.things.interworking.data.OperationData;
import com.pelranix.things.onem2m_client.ResourceFactory;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ContentConvertersTest {

    private static final List<ContentConverter> CONVERTERS =
            Arrays.asList(ContentConverters.JSON_CONTENT_CONVERTER, ContentConverters.OBIX_CONTENT_CONVERTER);

    @Test
    void deserializeGivesBackWhatSerializeWrote() {
        Map<String, Object> state = new HashMap<>();
        state.put("text", "a <b> & \"c\"");
        state.put("count", 3);
        // 5_000_000_000 is above Integer.MAX_VALUE, 2147483647, so it must come back as a Long,
        // while 3 must come back as an Integer: map equality treats Integer 3 and Long 3 as
        // different.
        state.put("big", 5_000_000_000L);
        state.put("ratio", 0.5);
        state.put("on", true);
        // The key must survive with a null value rather than be dropped.
        state.put("none", null);
        state.put("list", Arrays.asList("x", 2));
        state.put("nested", Collections.singletonMap("k", Collections.singletonMap("deep", false)));

        for (ContentConverter converter : CONVERTERS) {
            // The media type is the assertion message, so a failure names the converter.
            assertEquals(state, converter.deserialize(converter.serialize(state)), converter.getMediaType());
        }
        assertEquals("application/json", ContentConverters.JSON_CONTENT_CONVERTER.getMediaType());
        assertEquals("application/obix+xml", ContentConverters.OBIX_CONTENT_CONVERTER.getMediaType());
    }

    @Test
    void anOperationIsWrittenAsAnObjectWithItsUrl() {
        // No factory is needed here; the point of access is the first entry of the poa array.
        ApplicationEntity ae = new ApplicationEntity(null, "in-name/ipe",
                ResourceFactory.JSON_MAPPER.createObjectNode().set("poa", ResourceFactory.JSON_MAPPER.createArrayNode().add("http://gw/ipe")));
        UUID token = UUID.randomUUID();
        OperationData operation = new OperationData("check_status");
        operation.addParameter("level", Integer.class);

        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "check_status");
        // Point of access, then "?op=" with the operation name, then "&token=" and the token.
        expected.put("url", "http://gw/ipe?op=check_status&token=" + token);
        // Parameter types appear by simple class name: Integer.class gives "Integer".
        expected.put("parameters", Collections.singletonMap("level", "Integer"));
        for (ContentConverter converter : CONVERTERS) {
            Map<String, Object> state = Collections.singletonMap("check_status", new OperationContent(ae, operation, token));
            assertEquals(expected, converter.deserialize(converter.serialize(state)).get("check_status"), converter.getMediaType());
        }
    }
}
