/*
 * Builds oneM2M request primitives for retrieve, create, update and delete on hierarchical
 * addresses, numbering them "req1", "req2" and so on, and hands them to send. It maps each answer
 * to a Resource subclass by its "ty". A NOT_FOUND retrieve gives an empty Optional, and any status
 * from BAD_REQUEST up throws.
 */
package com.pelranix.things.onem2m_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelranix.things.onem2m_client.resource.ApplicationEntity;
import com.pelranix.things.onem2m_client.resource.Container;
import com.pelranix.things.onem2m_client.resource.ContentInstance;
import com.pelranix.things.onem2m_client.resource.CseBase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;

/**
 * Stand-in for the oneM2M client (not served): turns each resource call into a oneM2M request
 * primitive on hierarchical addresses under the CSE base named by the remote node's path. The
 * subclass carries the primitive to the CSE.
 */
public abstract class ResourceFactory {

    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private static final String ORIGINATOR = "CAdmin";

    private final String root;
    private final AtomicLong requestCount = new AtomicLong();

    protected ResourceFactory(String remoteNode) {
        this.root = URI.create(remoteNode).getPath().replaceFirst("^/", "");
    }

    public CseBase retrieveRoot() {
        return (CseBase) retrieve(root).orElseThrow(() -> new IllegalStateException("No CSE base at " + root));
    }

    protected abstract ResponsePrimitive send(RequestPrimitive request);

    Optional<Resource> retrieve(String address) {
        ResponsePrimitive response = request(RequestPrimitive.RETRIEVE, address, null, null);
        if (response.getResponseStatusCode() == ResponseStatusCode.NOT_FOUND) {
            return Optional.empty();
        }
        return Optional.of(toResource(address, check(response)));
    }

    Resource create(String parentAddress, int type, ObjectNode attributes) {
        ObjectNode content = JSON_MAPPER.createObjectNode().set(Resource.shortName(type), attributes);
        JsonNode created = check(request(RequestPrimitive.CREATE, parentAddress, type, content));
        return toResource(parentAddress + "/" + created.path("rn").asText(), created);
    }

    void update(String address, int type) {
        ObjectNode content = JSON_MAPPER.createObjectNode();
        content.putObject(Resource.shortName(type));
        check(request(RequestPrimitive.UPDATE, address, null, content));
    }

    void delete(String address) {
        check(request(RequestPrimitive.DELETE, address, null, null));
    }

    private ResponsePrimitive request(int operation, String to, Integer type, JsonNode content) {
        RequestPrimitive request = new RequestPrimitive();
        request.setOperation(operation);
        request.setTo(to);
        request.setFrom(ORIGINATOR);
        request.setRequestIdentifier("req" + requestCount.incrementAndGet());
        request.setResourceType(type);
        request.setContent(content == null ? null : content.toString());
        return send(request);
    }

    /**
     * Returns the attributes of the resource the response holds, or throws on an error status.
     */
    private JsonNode check(ResponsePrimitive response) {
        if (response.getResponseStatusCode() >= ResponseStatusCode.BAD_REQUEST) {
            throw new IllegalStateException("oneM2M request " + response.getRequestIdentifier() + " failed: "
                    + response.getResponseStatusCode() + " " + response.getContent());
        }
        try {
            String content = response.getContent();
            JsonNode root = JSON_MAPPER.readTree(content == null || content.isEmpty() ? "{}" : content);
            return root.size() == 1 ? root.elements().next() : root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Resource toResource(String address, JsonNode attributes) {
        switch (attributes.path("ty").asInt()) {
            case Resource.CSE_BASE:
                return new CseBase(this, address, attributes);
            case Resource.APPLICATION_ENTITY:
                return new ApplicationEntity(this, address, attributes);
            case Resource.CONTAINER:
                return new Container(this, address, attributes);
            case Resource.CONTENT_INSTANCE:
                return new ContentInstance(this, address, attributes);
            default:
                return new Resource(this, address, attributes);
        }
    }
}
