/*
 * Sets "mni" and creates a container of the given name.
 */
package com.pelranix.things.onem2m_client.resource.builder;

import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.resource.Container;

/**
 * Stand-in for the oneM2M client (not served): builds a container.
 */
public class ContainerBuilder extends ResourceBuilder<ContainerBuilder> {

    public ContainerBuilder(Resource parent) {
        super(parent);
    }

    public ContainerBuilder setMaxNumberOfIntance(Long maxNumberOfInstances) {
        attributes.put("mni", maxNumberOfInstances);
        return this;
    }

    public Container create(String name) {
        return (Container) create(Resource.CONTAINER, name);
    }
}
