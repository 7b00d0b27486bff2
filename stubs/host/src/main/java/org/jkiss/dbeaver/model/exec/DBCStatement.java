/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public interface DBCStatement extends AutoCloseable {
    DBCSession getSession();

    String getQueryString();

    /**
     * The entity the statement reads or changes, or null.
     */
    DBSEntity getSourceEntity();

    /**
     * True when the statement gave a result set.
     */
    boolean executeStatement() throws DBCException;

    DBCResultSet openResultSet() throws DBCException;

    boolean nextResults() throws DBCException;

    long getUpdateRowCount() throws DBCException;

    void setLimit(long offset, long limit) throws DBCException;

    void setStatementTimeout(int timeout) throws DBCException;

    void setResultsFetchSize(int fetchSize) throws DBCException;

    void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException;

    @Override
    void close();
}
