/*
 * Sets "cnf" and "con"; create sends no name, so the CSE names it.
 */
package com.pelranix.things.onem2m_client.resource.builder;

import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.resource.ContentInstance;

/**
 * Stand-in for the oneM2M client (not served): builds a content instance.
 */
public class ContentInstanceBuilder extends ResourceBuilder<ContentInstanceBuilder> {

    public ContentInstanceBuilder(Resource parent) {
        super(parent);
    }

    public ContentInstanceBuilder setContentInfo(String contentInfo) {
        attributes.put("cnf", contentInfo);
        return this;
    }

    public ContentInstanceBuilder setContent(String content) {
        attributes.put("con", content);
        return this;
    }

    public ContentInstance create() {
        return (ContentInstance) create(Resource.CONTENT_INSTANCE, null);
    }
}
