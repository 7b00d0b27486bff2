/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver;

public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
