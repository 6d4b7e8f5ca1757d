package com.pelranix.things.interworking.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An operation that can be run on a thing: its name, its parameters (name to type) and what its
 * URL appends to the IPE's operation URL.
 */
public class OperationData {

    protected String name;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public OperationData() {
    }

    public OperationData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addParameter(String parameterName, Class<?> type) {
        parameters.put(parameterName, type.getSimpleName());
    }

    /**
     * Appended to the operation URL, e.g. "&deviceId=5"; empty by default.
     */
    public String getUrl() {
        return "";
    }
}
