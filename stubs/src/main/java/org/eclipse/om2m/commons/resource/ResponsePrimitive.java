package org.eclipse.om2m.commons.resource;

/**
 * Stand-in for OM2M's ResponsePrimitive (OM2M is not served): the answer to a request primitive,
 * with its content as text.
 */
public class ResponsePrimitive {

    /**
     * The status code is an int here; OM2M's ResponsePrimitive holds it as a BigInteger.
     */
    private int responseStatusCode;
    private String requestIdentifier;
    private String content;
    private String contentType;

    public ResponsePrimitive(RequestPrimitive request) {
        this.requestIdentifier = request.getRequestIdentifier();
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public void setResponseStatusCode(int responseStatusCode) {
        this.responseStatusCode = responseStatusCode;
    }

    public String getRequestIdentifier() {
        return requestIdentifier;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
