/*
 * Keeps a tree of Nodes under one CSE base and answers request primitives on it. doRequest walks
 * the target address name by name, with "la" picking the last content instance, then creates,
 * retrieves, updates or deletes there, one request at a time under the instance lock. Its static
 * serve carries the oneM2M HTTP binding onto that doRequest, as the counterpart of
 * HttpResourceFactory.
 */
package com.pelranix.things.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelranix.things.onem2m_client.Resource;
import com.pelranix.things.onem2m_client.http.HttpBinding;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.eclipse.om2m.core.service.CseService;

/**
 * CSE stand-in (no oneM2M CSE can be had here): an in-memory CSE holding a CSE base, application
 * entities, containers and content instances, addressed hierarchically from the CSE base name. Its
 * main serves it over the oneM2M HTTP binding: InMemoryCse [port, 8282] [CSE base name, in-name].
 */
public class InMemoryCse implements CseService {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private final Node base;
    private long lastId;

    public InMemoryCse(String name) {
        ObjectNode attributes = JSON_MAPPER.createObjectNode().put("rn", name).put("ri", "cse").put("ty", Resource.CSE_BASE);
        base = new Node(attributes.put("ct", now()).put("lt", now()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8282;
        String name = args.length > 1 ? args[1] : "in-name";
        serve(new InMemoryCse(name), port);
        System.out.println("CSE stand-in serving http://localhost:" + port + "/" + name);
    }

    /**
     * Serves the CSE over the oneM2M HTTP binding: the path is the target address, the method the
     * operation, X-M2M-Origin, X-M2M-RI and the ty of the Content-Type go with it, and the answer
     * carries X-M2M-RSC.
     */
    public static HttpServer serve(CseService cse, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            RequestPrimitive request = new RequestPrimitive();
            request.setOperation(HttpBinding.METHODS.indexOf(exchange.getRequestMethod()));
            request.setTo(exchange.getRequestURI().getPath().substring(1));
            request.setFrom(exchange.getRequestHeaders().getFirst("X-M2M-Origin"));
            request.setRequestIdentifier(exchange.getRequestHeaders().getFirst("X-M2M-RI"));
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.matches(".*ty=\\d+.*")) {
                request.setResourceType(Integer.valueOf(contentType.replaceAll(".*ty=(\\d+).*", "$1")));
            }
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                String[] pair = parameter.split("=", 2);
                // In this stub doRequest never reads these query strings, while a oneM2M CSE acts
                // on parameters such as result content or filter criteria.
                request.getQueryStrings().computeIfAbsent(pair[0], key -> new ArrayList<>()).add(pair.length > 1 ? pair[1] : "");
            }
            String body = HttpBinding.read(exchange.getRequestBody());
            request.setContent(body.isEmpty() ? null : body);

            ResponsePrimitive response = cse.doRequest(request);
            byte[] content = response.getContent() == null ? new byte[0] : response.getContent().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-M2M-RSC", String.valueOf(response.getResponseStatusCode()));
            if (response.getRequestIdentifier() != null) {
                exchange.getResponseHeaders().add("X-M2M-RI", response.getRequestIdentifier());
            }
            if (response.getContentType() != null) {
                exchange.getResponseHeaders().add("Content-Type", response.getContentType());
            }
            exchange.sendResponseHeaders(HttpBinding.toHttpStatus(response.getResponseStatusCode()), content.length == 0 ? -1 : content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * In this stub the originator is never checked, while a oneM2M CSE checks it against access
     * control policies and can answer ACCESS_DENIED.
     */
    @Override
    public synchronized ResponsePrimitive doRequest(RequestPrimitive request) {
        ResponsePrimitive response = new ResponsePrimitive(request);
        String[] names = request.getTo().split("/");
        Node parent = null;
        Node node = names[0].equals(base.name()) ? base : null;
        for (int i = 1; i < names.length && node != null; i++) {
            parent = node;
            // Only "la" is resolved here; the oneM2M oldest virtual resource "ol" is not, so it
            // gives NOT_FOUND.
            node = "la".equals(names[i]) ? node.latest() : node.children.get(names[i]);
        }
        if (node == null) {
            return answer(response, ResponseStatusCode.NOT_FOUND, null);
        }
        try {
            switch (request.getOperation()) {
                case RequestPrimitive.CREATE:
                    return create(node, request, response);
                case RequestPrimitive.RETRIEVE:
                    return answer(response, ResponseStatusCode.OK, node);
                case RequestPrimitive.UPDATE:
                    node.attributes.setAll((ObjectNode) JSON_MAPPER.readTree(request.getContent()).get(Resource.shortName(node.type())));
                    node.attributes.put("lt", now());
                    return answer(response, ResponseStatusCode.UPDATED, node);
                case RequestPrimitive.DELETE:
                    if (parent == null) {
                        return answer(response, ResponseStatusCode.OPERATION_NOT_ALLOWED, null);
                    }
                    parent.children.remove(node.name());
                    return answer(response, ResponseStatusCode.DELETED, node);
                default:
                    return answer(response, ResponseStatusCode.OPERATION_NOT_ALLOWED, null);
            }
        } catch (IOException | RuntimeException e) {
            response.setContent(JSON_MAPPER.createObjectNode().put("m2m:dbg", String.valueOf(e.getMessage())).toString());
            return answer(response, ResponseStatusCode.BAD_REQUEST, null);
        }
    }

    private ResponsePrimitive create(Node parent, RequestPrimitive request, ResponsePrimitive response) throws IOException {
        int type = request.getResourceType();
        ObjectNode attributes = (ObjectNode) JSON_MAPPER.readTree(request.getContent()).get(Resource.shortName(type));
        String id = Resource.shortName(type).substring(4) + (++lastId);
        if (!attributes.hasNonNull("rn")) {
            attributes.put("rn", id);
        }
        if (parent.children.containsKey(attributes.get("rn").asText())) {
            return answer(response, ResponseStatusCode.CONFLICT, null);
        }
        attributes.put("ri", id).put("pi", parent.attributes.path("ri").asText()).put("ty", type);
        Node node = new Node(attributes.put("ct", now()).put("lt", now()));
        parent.children.put(node.name(), node);

        // A container keeps at most its maxNrOfInstances content instances: the oldest go first
        List<String> instances = new ArrayList<>();
        parent.children.forEach((name, child) -> {
            if (child.type() == Resource.CONTENT_INSTANCE) {
                instances.add(name);
            }
        });
        // This stub keeps only maxNrOfInstances, while a oneM2M CSE also enforces maxByteSize and
        // maxInstanceAge and keeps currentNrOfInstances on the container. With mni 10 and 11
        // instances, the first one in insertion order goes.
        long maxInstances = parent.attributes.path("mni").asLong(Long.MAX_VALUE);
        for (int i = 0; i < instances.size() - maxInstances; i++) {
            parent.children.remove(instances.get(i));
        }
        return answer(response, ResponseStatusCode.CREATED, node);
    }

    private static ResponsePrimitive answer(ResponsePrimitive response, int responseStatusCode, Node node) {
        response.setResponseStatusCode(responseStatusCode);
        response.setContentType("application/json");
        if (node != null) {
            response.setContent(JSON_MAPPER.createObjectNode().set(Resource.shortName(node.type()), node.attributes).toString());
        }
        return response;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static class Node {

        final ObjectNode attributes;
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(ObjectNode attributes) {
            this.attributes = attributes;
        }

        String name() {
            return attributes.path("rn").asText();
        }

        int type() {
            return attributes.path("ty").asInt();
        }

        Node latest() {
            Node latest = null;
            for (Node child : children.values()) {
                if (child.type() == Resource.CONTENT_INSTANCE) {
                    latest = child;
                }
            }
            return latest;
        }
    }
}
