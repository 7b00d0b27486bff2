/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * An execution context of a data source, named by its purpose.
 */
public abstract class AbstractExecutionContext<DATASOURCE extends DBPDataSource, CONTEXT_CONTAINER> implements DBCExecutionContext {

    protected final DATASOURCE dataSource;

    public AbstractExecutionContext(DATASOURCE dataSource, String purpose) {
        this.dataSource = dataSource;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    public abstract void connect(DBRProgressMonitor monitor) throws DBCException;

    /**
     * Sets the new connection's defaults; the stand-in has none to set.
     */
    protected void initContextBootstrap(DBRProgressMonitor monitor, boolean autoCommit) throws DBCException {
    }

    /**
     * Releases what the context holds; the stand-in holds nothing.
     */
    protected void closeContext() {
    }
}
