/*
 * Finds or creates the device container on each write, then adds one content instance holding the
 * serialized map. The container is created to hold at most one instance.
 */
package com.pelranix.things.interworking.device_mgmt.resource;

import static com.pelranix.things.interworking.mapper.ThingResourcesConstants.DEVICE_RESOURCE_LABEL;
import static com.pelranix.things.interworking.mapper.ThingResourcesConstants.DEVICE_RESOURCE_NAME;

import com.pelranix.things.interworking.mapper.content.ContentConverter;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.resource.Container;

import java.util.Map;

/**
 * Writes device data into the "device" container under the linked resource, each write a content
 * instance in the converter's format.
 */
public class DeviceResourceMapper {

    private final Resource linkedResource;
    private final ContentConverter contentConverter;

    public DeviceResourceMapper(Resource linkedResource, ContentConverter contentConverter) {
        this.linkedResource = linkedResource;
        this.contentConverter = contentConverter;
    }

    public void write(Map<String, Object> deviceData) {
        // Looking the child up first means an existing device container is reused as it is,
        // keeping its own limit and labels; the cast assumes that child is a container.
        Container deviceContainer = (Container) linkedResource.child(DEVICE_RESOURCE_NAME)
                .orElseGet(() -> linkedResource.buildContainer()
                        .setMaxNumberOfIntance(1L)
                        .addLabels(DEVICE_RESOURCE_LABEL)
                        .create(DEVICE_RESOURCE_NAME));
        // Content info carries the converter's media type, so a reader knows how to parse the
        // content.
        deviceContainer.buildContentInstance()
                .setContentInfo(contentConverter.getMediaType())
                .setContent(contentConverter.serialize(deviceData))
                .create();
    }
}
