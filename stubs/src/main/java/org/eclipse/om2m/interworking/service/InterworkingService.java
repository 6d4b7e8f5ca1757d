package org.eclipse.om2m.interworking.service;

import org.eclipse.om2m.commons.resource.RequestPrimitive;
import org.eclipse.om2m.commons.resource.ResponsePrimitive;

/**
 * Stand-in for OM2M's InterworkingService (OM2M is not served): an IPE that the CSE hands the
 * requests for its point of access (getAPOCPath) to.
 */
public interface InterworkingService {

    ResponsePrimitive doExecute(RequestPrimitive requestPrimitive);

    String getAPOCPath();
}
