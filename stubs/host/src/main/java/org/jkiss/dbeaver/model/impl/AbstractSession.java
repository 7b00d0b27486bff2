/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractSession implements DBCSession {

    private final DBRProgressMonitor monitor;
    private final DBCExecutionPurpose purpose;

    public AbstractSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        this.monitor = monitor;
        this.purpose = purpose;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    /**
     * Statements of metadata reads stay out of the query manager's log.
     */
    public boolean isLoggingEnabled() {
        return purpose != DBCExecutionPurpose.META;
    }

    @Override
    public void close() {
    }
}
