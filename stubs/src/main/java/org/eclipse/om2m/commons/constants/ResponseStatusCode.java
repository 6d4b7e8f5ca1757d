package org.eclipse.om2m.commons.constants;

/**
 * Stand-in for OM2M's ResponseStatusCode (OM2M is not served): the oneM2M response status codes
 * that the IPE, the oneM2M client and the CSE stand-in use.
 */
public final class ResponseStatusCode {

    public static final int ACCEPTED = 1000;
    public static final int OK = 2000;
    public static final int CREATED = 2001;
    public static final int DELETED = 2002;
    public static final int UPDATED = 2004;
    public static final int BAD_REQUEST = 4000;
    public static final int NOT_FOUND = 4004;
    public static final int OPERATION_NOT_ALLOWED = 4005;
    public static final int ACCESS_DENIED = 4103;
    public static final int CONFLICT = 4105;
    public static final int INTERNAL_SERVER_ERROR = 5000;

    private ResponseStatusCode() {
    }
}
