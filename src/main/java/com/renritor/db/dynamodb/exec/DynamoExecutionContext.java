/*
 * Execution context for a DynamoDB data source, in which both type parameters are the data source
 * itself. connect bootstraps the context and registers it with the data source, and close
 * unregisters it. Invalidation rebuilds the data source's client between a close and a new
 * connect. Liveness is tested with a DescribeEndpoints call, and the context counts as connected
 * while the data source holds a client. Each session opened here is a new DynamoSession bound to
 * this context.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.model.DynamoDataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DynamoExecutionContext extends AbstractExecutionContext<DynamoDataSource, DynamoDataSource>
{

    private static final Log log = Log.getLog(DynamoExecutionContext.class);

    public DynamoExecutionContext(DynamoDataSource dataSource, String purpose) {
        super(dataSource, purpose);
    }

    @Override
    public void connect(DBRProgressMonitor monitor) throws DBCException {
        // Start and finish of initiation are paired through the finally block, so the container's
        // initiation state is closed even when bootstrap fails.
        DBExecUtils.startContextInitiation(dataSource.getContainer());
        try {
            monitor.subTask("Open DynamoDB session");

            dataSource.getContainer().getActualConnectionConfiguration();

            super.initContextBootstrap(monitor, true);

            // The context is registered only after bootstrap succeeds, so a failed connect leaves
            // the data source's context list unchanged.
            dataSource.addExecutionContext(this);

        } catch (Exception e) {
            // Any failure, runtime ones included, surfaces as a DBCException tied to this context.
            throw new DBCException(e, this);
        } finally {
            DBExecUtils.finishContextInitiation(dataSource.getContainer());
        }
    }

    @Override
    public DynamoSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        return new DynamoSession(monitor, purpose, taskTitle, this);
    }

    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
        try {
            // The call serves only as a ping: its response is discarded, and only a thrown
            // exception marks the context as not alive.
            dataSource.getClient().describeEndpoints();
        } catch (Exception e) {
            throw new DBException("Error pinging Dynamo", e);
        }
    }

    @Override
    public boolean isConnected() {
        return dataSource.getClient() != null;
    }

    @Override
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException {
        // Other phases are ignored. The order matters: close unregisters the context, the client
        // is rebuilt, and connect registers the context again against the new client.
        if (phase == DBCInvalidatePhase.INVALIDATE) {
            monitor.subTask("Recreating client");
            close();
            dataSource.recreateClient(monitor);
            connect(monitor);
        }
    }

    @Override
    public void close() {
        // Unregistering and closing happen under this context's lock, so concurrent close calls do
        // not interleave.
        synchronized (this) {
            dataSource.removeExecutionContext(this);
            super.closeContext();
        }
    }
}
