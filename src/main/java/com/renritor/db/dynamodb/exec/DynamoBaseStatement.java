/*
 * Common base for DynamoDB statements that send a single request when executed and produce no
 * rows. Result-set calls return nothing, the update count is -1, and timeout and fetch-size
 * settings are accepted and ignored. The class records a paging window from setLimit and reports
 * the statement as opened to the query manager when the session has logging on. Subclasses get a
 * lookup that turns a table name taken from SQL into a loaded table or a DBCException.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.model.document.exec.DocumentReadStatement;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class DynamoBaseStatement extends DocumentReadStatement<DynamoSession> {

    /**
     * Paging window as last passed to setLimit, read back through getOffset and getLimit.
     */
    protected long offset;
    protected long limit;

    protected DynamoBaseStatement(DynamoSession session, DBCExecutionSource source) {
        super(session);
        // The source is set before the open event is reported, so it is already in place when the
        // handler sees the statement.
        setStatementSource(source);
        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    protected DynamoBaseStatement(DynamoSession session) {
        this(session, null);
    }

    @Override
    public abstract DynamoTable getSourceEntity();

    ///////////////////////////////////////////////////////////////////
    // Execute/Cancel/Close
    ///////////////////////////////////////////////////////////////////

    @Override
    public long getUpdateRowCount() {
        // -1 means no affected-row count is reported for these statements.
        return -1;
    }

    ////////////////////////////////////////////////////////////
    // Results

    @Override
    public DBCResultSet openResultSet() throws DBCException {
        return null;
    }

    @Override
    public boolean nextResults() throws DBCException {
        return false;
    }

    @Override
    public void setLimit(long offset, long limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }

    public Throwable[] getStatementWarnings() throws DBCException {
        return null;
    }

    @Override
    public void setStatementTimeout(int timeout) throws DBCException
    {
        //do nothing
    }

    @Override
    public void setResultsFetchSize(int fetchSize) throws DBCException {
        // do nothing
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread)
        throws DBException
    {
        // Cancelling works only by interrupting the blocked thread; when no thread is given there
        // is nothing to interrupt, so the call fails instead.
        if (blockThread != null) {
            blockThread.interrupt();
        } else {
            throw new DBException("DynamoDB query cancel not implemented");
        }
    }

    protected DynamoTable getDynamoTable(String tableName) throws DBCException {
        try {
            // The name is first unquoted by the data source's quoting rules, so a quoted
            // identifier from SQL matches the stored table name.
            final DynamoTable table = getSession().getDataSource().getTable(
                getSession().getProgressMonitor(),
                DBUtils.getUnQuotedIdentifier(getSession().getDataSource(), tableName));
            if (table == null) {
                throw new DBCException("DynamoDB table '" + tableName + "' not found");
            }
            return table;
        } catch (DBException ex) {
            // The not-found DBCException above is itself a DBException, so it is also caught here
            // and rethrown as a new DBCException carrying only the same message.
            throw new DBCException(ex.getMessage());
        }
    }
}
