/*
 * Maps oneM2M operations to HTTP methods and status codes to HTTP statuses; unlisted codes give
 * 500 here, though the oneM2M HTTP binding maps some others to their own statuses.
 */
package com.pelranix.things.onem2m_client.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;

/**
 * Stand-in for the oneM2M client (not served): the parts of the oneM2M HTTP binding that
 * HttpResourceFactory and the CSE stand-in share.
 */
public final class HttpBinding {

    // The HTTP method of each oneM2M operation, at the operation's number
    public static final List<String> METHODS = Arrays.asList(null, "POST", "GET", "PUT", "DELETE", "POST");

    private HttpBinding() {
    }

    public static int toHttpStatus(int responseStatusCode) {
        switch (responseStatusCode) {
            case ResponseStatusCode.ACCEPTED:
                return 202;
            case ResponseStatusCode.OK:
            case ResponseStatusCode.DELETED:
            case ResponseStatusCode.UPDATED:
                return 200;
            case ResponseStatusCode.CREATED:
                return 201;
            case ResponseStatusCode.BAD_REQUEST:
                return 400;
            case ResponseStatusCode.ACCESS_DENIED:
                return 403;
            case ResponseStatusCode.NOT_FOUND:
                return 404;
            case ResponseStatusCode.OPERATION_NOT_ALLOWED:
                return 405;
            case ResponseStatusCode.CONFLICT:
                return 409;
            default:
                return 500;
        }
    }

    public static String read(InputStream stream) {
        return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines()
                .collect(Collectors.joining("\n"));
    }
}
