/*
 * Answers a POST on the check_config operation with status 200 and the JSON form of whatever the
 * service's configuration check returns; serialization errors propagate to the caller as
 * IOException.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import com.pelranix.things.interworking.ipe.common.IpeService;
import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;

import java.io.IOException;

public class CheckConfigurationOperation<C extends IpeConfiguration> extends Operation {

    public static final String NAME = "check_config";
    private final IpeService<C> service;

    public CheckConfigurationOperation(IpeService<C> service) {
        this.service = service;
    }

    @Override
    public boolean match(Request request) {
        return request.matchesOperation(NAME, "POST");
    }

    @Override
    public void execute(Request request, Response response) throws IOException {
        // Uses Router's mapper, which has Jackson's default settings rather than the lenient
        // configuration mapper.
        response.setStatus(200)
                .setContent(Router.JSON_MAPPER.writeValueAsString(service.checkConfiguration()));
    }

    public IpeService getService() {
        return service;
    }
}
