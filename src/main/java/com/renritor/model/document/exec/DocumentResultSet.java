package com.renritor.model.document.exec;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Base result set of a document data source. itemNumber is the current row's index, and stands
 * before the first row until nextRow moves onto it.
 */
public abstract class DocumentResultSet<S extends DBCSession, ST extends DBCStatement> implements DBCResultSet {

    protected final ST statement;
    /**
     * -1 stands before the first row; nextRow moves it to 0.
     */
    protected int itemNumber = -1;

    protected DocumentResultSet(ST statement) {
        this.statement = statement;
    }

    @SuppressWarnings("unchecked")
    @Override
    public S getSession() {
        // The cast holds only while the statement's session is of type S.
        return (S) statement.getSession();
    }

    @Override
    public ST getSourceStatement() {
        return statement;
    }

    protected void checkRowFetched() throws DBCException {
        // Thrown when a value is read before the first nextRow call.
        if (itemNumber < 0) {
            throw new DBCException("No row fetched: call nextRow first");
        }
    }

    /**
     * The rows are held in memory, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
