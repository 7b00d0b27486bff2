/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Hears about statements for the query manager's log; the stand-in keeps no log.
 */
public interface QMExecutionHandler {
    default void handleStatementOpen(DBCStatement statement) {
    }

    default void handleStatementExecuteBegin(DBCStatement statement) {
    }

    default void handleStatementExecuteEnd(DBCStatement statement, long rows, Throwable error) {
    }
}
