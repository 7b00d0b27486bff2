/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * One connection of a data source, on which sessions run.
 */
public interface DBCExecutionContext {
    DBPDataSource getDataSource();

    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle);

    void checkContextAlive(DBRProgressMonitor monitor) throws DBException;

    boolean isConnected();

    void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException;

    void close();
}
