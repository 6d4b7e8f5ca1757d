package org.eclipse.om2m.commons.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OM2M's RequestPrimitive (OM2M is not served): a oneM2M request with its content as
 * JSON text and its query strings as they came, undecoded.
 */
public class RequestPrimitive {

    // oneM2M operations
    public static final int CREATE = 1;
    public static final int RETRIEVE = 2;
    public static final int UPDATE = 3;
    public static final int DELETE = 4;

    /**
     * Operation and resource type are an int and an Integer here, where OM2M's RequestPrimitive
     * holds both as BigInteger.
     */
    private int operation;
    private String to;
    private String from;
    private String requestIdentifier;
    private Integer resourceType;
    private String content;
    private final Map<String, List<String>> queryStrings = new HashMap<>();

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getRequestIdentifier() {
        return requestIdentifier;
    }

    public void setRequestIdentifier(String requestIdentifier) {
        this.requestIdentifier = requestIdentifier;
    }

    public Integer getResourceType() {
        return resourceType;
    }

    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, List<String>> getQueryStrings() {
        return queryStrings;
    }

    @Override
    public String toString() {
        return "RequestPrimitive{op=" + operation + ", to=" + to + ", from=" + from + ", ri=" + requestIdentifier
                + ", ty=" + resourceType + ", query=" + queryStrings + "}";
    }
}
