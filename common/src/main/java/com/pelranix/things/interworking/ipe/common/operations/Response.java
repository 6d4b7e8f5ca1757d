/*
 * Sends status, content and content type to one of two sinks, a servlet response or a oneM2M
 * response primitive, so callers answer both transports with the same calls. Which sink is used
 * depends on the constructor that built it: the other field is left null and every setter checks
 * for the servlet response first. The HTTP status is also kept here, because the primitive only
 * receives the converted oneM2M code. setStatus returns this so it can be chained before
 * setContent.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;

/**
 * The answer to an operation, over HTTP or in a oneM2M response primitive, where the HTTP status
 * becomes the matching oneM2M response status code.
 */
public class Response {

    private final HttpServletResponse httpResponse;
    private final ResponsePrimitive responsePrimitive;
    /**
     * The raw HTTP number last passed to setStatus, kept for either sink; it stays 0 until
     * setStatus is called.
     */
    private int status;

    public Response(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
        this.responsePrimitive = null;
    }

    public Response(ResponsePrimitive responsePrimitive) {
        this.httpResponse = null;
        this.responsePrimitive = responsePrimitive;
    }

    /**
     * The HTTP status set, 0 until one is.
     */
    public int getStatus() {
        return status;
    }

    public Response setStatus(int status) {
        this.status = status;
        if (httpResponse != null) {
            httpResponse.setStatus(status);
        } else {
            // The primitive carries oneM2M codes, so the HTTP number is translated here, while the
            // field above keeps the original HTTP value.
            responsePrimitive.setResponseStatusCode(toResponseStatusCode(status));
        }
        return this;
    }

    public void setContent(String content) throws IOException {
        if (httpResponse != null) {
            // Goes through the servlet's writer, so a second call adds to what was written before,
            // while on the primitive it is set through setContent.
            httpResponse.getWriter().write(content);
        } else {
            responsePrimitive.setContent(content);
        }
    }

    public void setContentType(String contentType) {
        if (httpResponse != null) {
            httpResponse.setContentType(contentType);
        } else {
            responsePrimitive.setContentType(contentType);
        }
    }

    /**
     * Only the listed HTTP statuses have their own oneM2M code: 401 and 403 both give
     * ACCESS_DENIED, and anything else, for example 409 or 500, falls to INTERNAL_SERVER_ERROR.
     */
    private static int toResponseStatusCode(int status) {
        switch (status) {
            case 200:
                return ResponseStatusCode.OK;
            case 201:
                return ResponseStatusCode.CREATED;
            case 202:
                return ResponseStatusCode.ACCEPTED;
            case 400:
                return ResponseStatusCode.BAD_REQUEST;
            case 401:
            case 403:
                return ResponseStatusCode.ACCESS_DENIED;
            case 404:
                return ResponseStatusCode.NOT_FOUND;
            default:
                return ResponseStatusCode.INTERNAL_SERVER_ERROR;
        }
    }
}
