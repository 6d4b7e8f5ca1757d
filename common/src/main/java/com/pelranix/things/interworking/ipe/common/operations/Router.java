/*
 * Dispatches requests to registered operations. The first operation whose match accepts the
 * request runs if the request token equals the service token or the operation authorizes the
 * request. The four default operations are registered at construction; registerOperation appends
 * more, which are tried after them. Every response ends as JSON with a non-zero status.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelranix.things.interworking.ipe.common.IpeService;
import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Router<C extends IpeConfiguration> {

    protected final static Logger LOGGER = LoggerFactory.getLogger(Router.class);
    /**
     * Plain Jackson mapper with default settings, shared by the operations for their request and
     * response bodies.
     */
    protected final static ObjectMapper JSON_MAPPER = new ObjectMapper();

    private IpeService<C> service;
    private ArrayList<Operation> operations = new ArrayList<>();

    public Router(IpeService<C> service) {
        this.service = service;
        registerDefaultOperations();
    }

    private void registerDefaultOperations() {
        registerOperation(new ConfigureOperation<>(service));
        registerOperation(new CheckConfigurationOperation<>(service));
        registerOperation(new CheckStatusOperation());
        registerOperation(new ResetDataOperation(service));
    }

    public void registerOperation(Operation operation) {
        operations.add(operation);
    }

    /**
     * No match gives 404, a failed token check gives 401, and any exception gives 400 with the
     * exception message wrapped in a JSON Message.
     */
    public final void route(Request request, Response response) throws IOException {
        LOGGER.trace("Route request {}...", request);
        try {
            Operation operation = findOperation(request);
            if (operation != null) {
                if (isOperationTokenValid(request, operation)) {
                    operation.execute(request, response);
                }
                else {
                    LOGGER.debug("Invalid token");
                    response.setStatus(401);
                }
            } else {
                LOGGER.debug("No route to operation found");
                response.setStatus(404);
            }
        } catch (Exception e) {
            LOGGER.debug("Request execution error", e);
            String jsonContent = JSON_MAPPER.writeValueAsString(new Message(false, e.getMessage()));
            response.setStatus(400)
                    .setContent(jsonContent);

        } finally {
            // An operation that sets no status leaves it at 0, which becomes 404 here.
            if (response.getStatus() == 0) {
                response.setStatus(404);
            }
            response.setContentType("application/json");
        }
        LOGGER.trace("Returned response {}", response);
    }

    /**
     * Registration order decides which operation wins when several match.
     */
    private Operation findOperation(Request request) {
        return operations
                .stream()
                .filter(operation -> {
                    return operation.match(request);
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * A request passes only with a token query parameter whose parsed value equals the token in
     * the service properties. Any error while checking is logged and treated as no match. In those
     * cases the operation's authorize decides instead, and it refuses unless overridden.
     */
    public boolean isOperationTokenValid(Request request, Operation operation) {
        LOGGER.trace("Checking token");
        try {
            if (request.getQueryParams().containsKey("token")) {
                UUID requestToken = request.getToken();
                LOGGER.trace("token: {}", requestToken);
                if (requestToken != null) {
                    UUID staticToken = service.getProperties().getToken();
                    if (staticToken != null && staticToken.equals(requestToken)) {
                        return true;
                    }
                }
            }
            
        } catch (Exception e) {
            LOGGER.warn("Cannot check token validity", e);
        }
        return operation.authorize(request);
    }
}
