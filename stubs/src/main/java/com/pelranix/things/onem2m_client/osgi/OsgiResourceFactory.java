package com.pelranix.things.onem2m_client.osgi;

import com.pelranix.things.onem2m_client.ResourceFactory;

import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;
import org.eclipse.om2m.core.service.CseService;

/**
 * Stand-in for the oneM2M client (not served): hands the requests to the CseService of the OSGi
 * host.
 */
public class OsgiResourceFactory extends ResourceFactory {

    private final CseService cseService;

    public OsgiResourceFactory(String remoteNode, CseService cseService) {
        super(remoteNode);
        this.cseService = cseService;
    }

    @Override
    protected ResponsePrimitive send(RequestPrimitive request) {
        return cseService.doRequest(request);
    }
}
