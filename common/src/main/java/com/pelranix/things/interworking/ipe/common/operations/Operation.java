/*
 * Base type for router operations: match selects the operation for a request, execute writes the
 * response, and authorize decides access when the request carries no matching token, refusing by
 * default.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Operation {

    private static UUID SHARED_TOKEN = UUID.randomUUID();
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    public abstract boolean match(Request request);

    public abstract void execute(Request request, Response response) throws IOException;
    
    public boolean authorize(Request request) {
        return false;
    }
}
