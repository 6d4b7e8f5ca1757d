/*
 * Applies a new configuration sent as the JSON body of a POST on the configure operation, and
 * replies 200 with a confirmation once the service has applied it.
 */
package com.pelranix.things.interworking.ipe.common.operations;

import com.pelranix.things.interworking.ipe.common.IpeService;
import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;

import java.io.IOException;

public class ConfigureOperation<C extends IpeConfiguration> extends Operation {

    public static final String NAME = "configure";
    private final IpeService<C> service;

    public ConfigureOperation(IpeService<C> service) {
        this.service = service;
    }

    @Override
    public boolean match(Request request) {
        return request.matchesOperation(NAME, "POST");
    }

    @Override
    public void execute(Request request, Response response) throws IOException {
        String configContent = request.getBody();
        LOGGER.trace("Read configuration content : {}", configContent);

        // Parses into the runtime class of the current configuration, so subclass fields are kept.
        // Router's default mapper fails on unknown properties, and any exception here reaches
        // Router, which answers 400.
        C config = (C) Router.JSON_MAPPER.readValue(configContent, service.getConfiguration().getClass());

        service.setAndApplyConfiguration(config);

        response.setStatus(200)
                .setContent(Router.JSON_MAPPER.writeValueAsString(new Message(true, "Configuration applied")));
    }
}
