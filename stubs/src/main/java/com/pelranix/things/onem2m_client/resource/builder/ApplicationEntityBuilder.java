/*
 * Adds poa entries, "api" and "apn" to the attributes and creates the AE under the parent.
 */
package com.pelranix.things.onem2m_client.resource.builder;

import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;

/**
 * Stand-in for the oneM2M client (not served): builds an application entity.
 */
public class ApplicationEntityBuilder extends ResourceBuilder<ApplicationEntityBuilder> {

    public ApplicationEntityBuilder(Resource parent) {
        super(parent);
    }

    public ApplicationEntityBuilder addPointOfAccess(String pointOfAccess) {
        attributes.withArray("poa").add(pointOfAccess);
        return this;
    }

    public ApplicationEntityBuilder setAppId(String appId) {
        attributes.put("api", appId);
        return this;
    }

    public ApplicationEntityBuilder setAppName(String appName) {
        attributes.put("apn", appName);
        return this;
    }

    public ApplicationEntity create(String name) {
        return (ApplicationEntity) create(Resource.APPLICATION_ENTITY, name);
    }
}
