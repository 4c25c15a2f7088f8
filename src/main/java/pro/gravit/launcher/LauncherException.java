/*
 * Defines an unchecked launcher exception whose four constructors hand the message and cause
 * straight to RuntimeException.
 */
package pro.gravit.launcher;

public class LauncherException extends RuntimeException {
    public LauncherException() {
        super();
    }

    public LauncherException(String s) {
        super(s);
    }

    /**
     * Keeps both the message and the underlying cause for stack traces.
     */
    public LauncherException(String s, Throwable e) {
        super(s, e);
    }

    public LauncherException(Throwable e) {
        super(e);
    }
}
