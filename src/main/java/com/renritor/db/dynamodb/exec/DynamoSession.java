/*
 * Creates the statement objects for one DynamoDB session and exposes the execution context and
 * data source the session was built with. prepareStatement picks a statement class from the first
 * keyword of the query after its comments are removed, and any other text goes to the query
 * statement.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.model.DynamoDataSource;

import java.util.Locale;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;

public class DynamoSession extends AbstractSession {
    private static final Log log = Log.getLog(DynamoSession.class);
    private final DynamoExecutionContext executionContext;


    public DynamoSession(
            @NotNull DBRProgressMonitor monitor,
            @NotNull DBCExecutionPurpose purpose,
            @NotNull String taskTitle,
            @NotNull DynamoExecutionContext context
    ) {
        super(monitor, purpose, taskTitle);
        this.executionContext = context;
    }

    @NotNull
    @Override
    public DynamoExecutionContext getExecutionContext() {
        return executionContext;
    }

    @NotNull
    @Override
    public DynamoDataSource getDataSource() {
        // The cast holds only while the context passed to the constructor belongs to a
        // DynamoDataSource; any other data source would raise a ClassCastException here.
        return (DynamoDataSource) executionContext.getDataSource();
    }

    @NotNull
    @Override
    public DBCStatement prepareStatement(
            @NotNull DBCStatementType type,
            @NotNull String sql,
            boolean scrollable,
            boolean updatable,
            boolean returnGeneratedKeys
    ) throws DBCException {
        // Comments are removed before the keyword test so that a leading comment cannot hide the
        // keyword; Locale.ENGLISH keeps the upper-casing independent of the default locale.
        String strippedQuery = SQLUtils.stripComments(getDataSource().getSQLDialect(), sql);
        String upperQuery = strippedQuery.trim().toUpperCase(Locale.ENGLISH);
        // Matching is by prefix only, so text such as "  select * from t" after trimming selects
        // DynamoQueryStatement, which receives the stripped text.
        if (upperQuery.startsWith("SELECT")) {
            return new DynamoQueryStatement(this, strippedQuery);
        } else if (upperQuery.startsWith("UPDATE")) {
            return new DynamoUpdateStatement(this, strippedQuery);
        } else if (upperQuery.startsWith("DELETE")) {
            return new DynamoDeleteStatement(this, strippedQuery);
        } else if (upperQuery.startsWith("DROP")) {
            return new DynamoDropStatement(this, strippedQuery);
        } else if (upperQuery.startsWith("INSERT")) {
            return new DynamoPutStatement(this, strippedQuery);
        }
        // Unknown statements are passed on unchanged
        return new DynamoQueryStatement(this, sql);
    }

    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // Cancelling is not supported: every call ends in a DBException, so callers see a failure
        // rather than an interrupted request.
        throw new DBException("Dynamo session cancel not implemented");
    }

    @Override
    public void close() {
        super.close();
    }
}
