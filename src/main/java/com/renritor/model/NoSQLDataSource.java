package com.renritor.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * Base of a document data source. It holds the container it was opened for, its main execution
 * context and every context opened on it, and it is also the object container the navigator
 * shows under the connection.
 */
public abstract class NoSQLDataSource<C extends DBCExecutionContext> implements DBPDataSource, DBSObjectContainer {

    private final DBPDataSourceContainer container;
    /**
     * Guarded by this: add and remove synchronize on it, and shutdown copies the list under the
     * same lock.
     */
    private final List<C> contexts = new ArrayList<>();
    /**
     * Set by the subclass; until then getDefaultContext returns null.
     */
    protected C executionContext;

    protected NoSQLDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public C getDefaultContext() {
        return executionContext;
    }

    /**
     * Contexts register here once connected, so shutdown can close them.
     */
    public synchronized void addExecutionContext(C context) {
        contexts.add(context);
    }

    public synchronized void removeExecutionContext(C context) {
        contexts.remove(context);
    }

    /**
     * Closes every registered context. A context unregisters itself while closing, so a copy of
     * the list is walked.
     */
    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        List<C> openContexts;
        // The copy is taken under the lock so another thread's add or remove can't change the list
        // mid-copy; a context added after the copy is not closed.
        synchronized (this) {
            openContexts = new ArrayList<>(contexts);
        }
        // Closing happens outside the lock because each close calls back into
        // removeExecutionContext.
        for (C context : openContexts) {
            context.close();
        }
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        // The navigator shows the data source under the container it was opened for.
        return container;
    }

    @Override
    public NoSQLDataSource<C> getDataSource() {
        return this;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }
}
