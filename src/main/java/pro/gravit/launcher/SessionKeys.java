/*
 * String constants naming session payload fields, so writers and readers share one spelling;
 * values are lower snake case, as IP_ADDRESS is "ip_address".
 */
package pro.gravit.launcher;

/**
 * JSON keys of the session payload.
 */
public final class SessionKeys {
    public static final String SID = "sid";
    public static final String DID = "did";
    public static final String INIT = "init";
    public static final String STARTED = "started";
    public static final String STATUS = "status";
    public static final String SEQ = "seq";
    public static final String ERRORS = "errors";
    public static final String DURATION = "duration";
    public static final String TIMESTAMP = "timestamp";
    public static final String ATTRS = "attrs";
    public static final String RELEASE = "release";
    public static final String ENVIRONMENT = "environment";
    public static final String IP_ADDRESS = "ip_address";
    public static final String USER_AGENT = "user_agent";
    public static final String ABNORMAL_MECHANISM = "abnormal_mechanism";
}
