package com.renritor.model.document.exec;

import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * Base statement of a document data source, run on the session it was prepared in.
 */
public abstract class DocumentReadStatement<S extends DBCSession> implements DBCStatement {

    /**
     * Holds the session the statement was prepared in.
     */
    protected final S connection;
    /**
     * Null until setStatementSource is called.
     */
    private DBCExecutionSource statementSource;

    protected DocumentReadStatement(S session) {
        this.connection = session;
    }

    @Override
    public S getSession() {
        return connection;
    }

    public DBCExecutionSource getStatementSource() {
        return statementSource;
    }

    public void setStatementSource(DBCExecutionSource statementSource) {
        this.statementSource = statementSource;
    }

    /**
     * The statement holds no resources of its own.
     */
    @Override
    public void close() {
    }
}
