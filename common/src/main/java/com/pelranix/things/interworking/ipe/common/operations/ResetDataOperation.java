/*
 * Resets the IPE on a POST to the reset operation: the service is stopped, the resource mapper's
 * data is cleared, and the service is started again, after which a 200 confirmation is sent.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import com.pelranix.things.interworking.ipe.common.IpeService;

import java.io.IOException;

public class ResetDataOperation extends Operation {

    public static final String NAME = "reset";
    private final IpeService service;

    public ResetDataOperation(IpeService service) {
        this.service = service;
    }

    @Override
    public boolean match(Request request) {
        return request.matchesOperation(NAME, "POST");
    }

    @Override
    public void execute(Request request, Response response) throws IOException {
        // Stopping first means the mapper is cleared while the service is halted.
        service.stopIpe();
        service.getResourceMapper().clear();
        service.startIpe();

        response.setStatus(200)
                .setContent(Router.JSON_MAPPER.writeValueAsString(new Message(true, "Application reset")));
    }
}
