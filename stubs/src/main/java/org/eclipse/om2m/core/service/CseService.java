package org.eclipse.om2m.core.service;

import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;

/**
 * Stand-in for OM2M's CseService (OM2M is not served): the CSE that answers request primitives.
 */
public interface CseService {

    ResponsePrimitive doRequest(RequestPrimitive request);
}
