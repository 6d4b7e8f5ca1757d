package com.pelranix.things.interworking.ipe.common.operations;

import embedded_libs.com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.om2m.commons.resource.RequestPrimitive;

/**
 * An operation request, from HTTP or from a oneM2M request primitive. The query values are kept as
 * they came, undecoded.
 */
public class Request {

    // The HTTP method that each oneM2M operation stands for, at the operation's number
    private static final List<String> METHODS = Arrays.asList(null, "POST", "GET", "PUT", "DELETE", "POST");

    private final Map<String, List<String>> queryParams;
    private final String method;
    private final String body;
    private final String target;

    public Request(HttpServletRequest request, String applicationEntityId) throws IOException {
        this.queryParams = new HashMap<>();
        if (request.getQueryString() != null) {
            for (String parameter : request.getQueryString().split("&")) {
                String[] pair = parameter.split("=", 2);
                queryParams.computeIfAbsent(pair[0], key -> new ArrayList<>()).add(pair.length > 1 ? pair[1] : "");
            }
        }
        this.method = request.getMethod();
        this.body = request.getReader().lines().collect(Collectors.joining("\n"));
        this.target = applicationEntityId;
    }

    public Request(RequestPrimitive request) {
        this.queryParams = request.getQueryStrings();
        this.method = METHODS.get(request.getOperation());
        this.body = request.getContent();
        this.target = request.getTo();
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    /**
     * The token query value as a UUID, or null without one.
     */
    public UUID getToken() {
        List<String> token = queryParams.get("token");
        return token == null ? null : UUID.fromString(token.get(0));
    }

    public String getBody() {
        return body;
    }

    /**
     * True when the op query value is this name and the request has this method.
     */
    public boolean matchesOperation(String name, String method) {
        List<String> operation = queryParams.get("op");
        return operation != null && name.equals(operation.get(0)) && method.equalsIgnoreCase(this.method);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("method", method).add("target", target).add("query", queryParams).toString();
    }
}
