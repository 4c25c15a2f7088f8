// Stand-in for the launcher core API that hosts this runtime (README, "Stand-ins").
package pro.gravit.launcher.base.request;

/**
 * Stand-in for the launcher core API (the host that loads this runtime): a request that failed; the message is the LaunchServer's error text, or
 * "Connection failed" when there is no connection.
 */
public class RequestException extends Exception {
    public static final String CONNECTION_FAILED = "Connection failed";

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
