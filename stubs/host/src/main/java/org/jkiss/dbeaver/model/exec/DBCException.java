/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

/**
 * An error while running something on a connection.
 */
public class DBCException extends DBException {

    public DBCException(String message) {
        super(message);
    }

    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBCException(Throwable cause, DBCExecutionContext executionContext) {
        super(cause);
    }

    public DBCException(String message, Throwable cause, DBCExecutionContext executionContext) {
        super(message, cause);
    }
}
