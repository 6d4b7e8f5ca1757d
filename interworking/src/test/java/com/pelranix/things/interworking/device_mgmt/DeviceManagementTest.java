/*
 * Exercises the device management path end to end against an in-memory CSE. The default source
 * feeds the scheduler, whose mapper writes under the CSE root, and the test reads the result back
 * with raw retrieve requests. A second test checks that an unregistered source name is refused.
 */
package com.pelranix.things.interworking.device_mgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelranix.things.interworking.device_mgmt.resource.DeviceResourceMapper;
import com.pelranix.things.interworking.device_mgmt.source.DeviceDataSources;
import com.pelranix.things.interworking.mapper.content.ContentConverters;
import com.pelranix.things.onem2m_client.ResourceFactory;
import com.pelranix.things.onem2m_client.osgi.OsgiResourceFactory;
import com.pelranix.things.onem2m_client.resource.CseBase;
import com.pelranix.things.stubs.InMemoryCse;

import java.net.InetAddress;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.junit.jupiter.api.Test;

class DeviceManagementTest {

    @Test
    void theGatewayDataIsWrittenIntoTheDeviceContainerOfTheLinkedResource() throws Exception {
        InMemoryCse cse = new InMemoryCse("in-name");
        CseBase root = new OsgiResourceFactory("/in-name", cse).retrieveRoot();
        // The first write runs at once, and with a 100 ms period later writes follow quickly.
        DeviceDataRetrieverScheduler scheduler = new DeviceDataRetrieverScheduler(DeviceDataSources.getDataSource("default"),
                new DeviceResourceMapper(root, ContentConverters.JSON_CONTENT_CONVERTER), 100L);
        scheduler.start();

        JsonNode instance = retrieve(cse, "in-name/device/la");
        // Polls up to 50 times at 100 ms, about five seconds, because the write happens on the
        // scheduler's thread. If no instance appears, the checks below fail.
        for (int i = 0; i < 50 && instance == null; i++) {
            Thread.sleep(100);
            instance = retrieve(cse, "in-name/device/la");
        }
        // Stopped before asserting, so no further writes run while the resources are read.
        scheduler.stop();

        assertEquals("com.pelranix.pilot_things.DEVICEINFO", retrieve(cse, "in-name/device").path("lbl").path(0).asText());
        assertEquals("application/json", instance.path("cnf").asText());
        // The content is the serialized map held as a string, so it is parsed a second time.
        JsonNode data = ResourceFactory.JSON_MAPPER.readTree(instance.path("con").asText());
        assertEquals(InetAddress.getLocalHost().getHostName(), data.path("deviceId").asText());
    }

    @Test
    void anUnknownSourceIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> DeviceDataSources.getDataSource("modbus"));
    }

    private JsonNode retrieve(InMemoryCse cse, String address) throws Exception {
        RequestPrimitive request = new RequestPrimitive();
        request.setOperation(RequestPrimitive.RETRIEVE);
        request.setTo(address);
        ResponsePrimitive response = cse.doRequest(request);
        // Any status other than OK gives null, which drives the polling loop; otherwise the value
        // of the response's first top-level field is returned.
        return response.getResponseStatusCode() == ResponseStatusCode.OK ? ResourceFactory.JSON_MAPPER.readTree(response.getContent()).elements().next() : null;
    }
}
