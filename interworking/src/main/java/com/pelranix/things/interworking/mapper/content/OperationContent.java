package com.pelranix.things.interworking.mapper.content;

import com.pelranix.things.interworking.data.OperationData;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;

import java.util.Map;
import java.util.UUID;

/**
 * What is published of an operation: its name, the URL that runs it (the AE's point of access
 * with op, token and what the operation data appends) and its parameters.
 */
public class OperationContent {

    private final String name;
    private final String url;
    private final Map<String, String> parameters;

    public OperationContent(ApplicationEntity applicationEntity, OperationData operationData, UUID token) {
        this.name = operationData.getName();
        this.url = applicationEntity.getPointOfAccess() + "?op=" + name + "&token=" + token + operationData.getUrl();
        this.parameters = operationData.getParameters();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
