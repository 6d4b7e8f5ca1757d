/*
 * Acts as a liveness probe: a POST on check_status always gets status 200 and a fixed success
 * message, with no call into the service.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import java.io.IOException;

public class CheckStatusOperation extends Operation {

    public static final String NAME = "check_status";

    @Override
    public boolean match(Request request) {
        return request.matchesOperation(NAME, "POST");
    }

    @Override
    public void execute(Request request, Response response) throws IOException {
        response.setStatus(200)
                .setContent(Router.JSON_MAPPER.writeValueAsString(new Message(true, "Hello!")));
    }
}
