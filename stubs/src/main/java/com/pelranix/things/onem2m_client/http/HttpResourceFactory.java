/*
 * Sends each request over HTTP to the remote node's scheme and authority plus the target address,
 * with method, originator, request id and ty taken from the primitive; the status comes from
 * X-M2M-RSC, or is BAD_REQUEST when that header is missing.
 */
package com.pelranix.things.onem2m_client.http;

import com.pelranix.things.onem2m_client.ResourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.om2m.commons.constants.ResponseStatusCode;
import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;

/**
 * Stand-in for the oneM2M client (not served): sends the requests over the oneM2M HTTP binding to
 * the CSE at the remote node URL, e.g. http://localhost:8282/in-name.
 */
public class HttpResourceFactory extends ResourceFactory {

    private final String baseUrl;

    public HttpResourceFactory(String remoteNode) {
        super(remoteNode);
        URI uri = URI.create(remoteNode);
        this.baseUrl = uri.getScheme() + "://" + uri.getRawAuthority() + "/";
    }

    @Override
    protected ResponsePrimitive send(RequestPrimitive request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request.getTo()).openConnection();
            connection.setRequestMethod(HttpBinding.METHODS.get(request.getOperation()));
            connection.setRequestProperty("X-M2M-Origin", request.getFrom());
            connection.setRequestProperty("X-M2M-RI", request.getRequestIdentifier());
            connection.setRequestProperty("Accept", "application/json");
            if (request.getContent() != null) {
                String type = request.getResourceType() == null ? "" : ";ty=" + request.getResourceType();
                connection.setRequestProperty("Content-Type", "application/json" + type);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getContent().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String responseStatusCode = connection.getHeaderField("X-M2M-RSC");

            ResponsePrimitive response = new ResponsePrimitive(request);
            response.setResponseStatusCode(responseStatusCode == null
                    ? ResponseStatusCode.BAD_REQUEST : Integer.parseInt(responseStatusCode));
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.setContent(body == null ? null : HttpBinding.read(body));
            return response;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
