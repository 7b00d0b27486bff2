/*
 * Drops a DynamoDB table by sending one DeleteTable request. The statement is built either from
 * DROP statement text or from a table; for a table, getQueryString produces and caches "DROP TABLE
 * <name>". Both forms go through the same parse on execute. The table must exist in the data
 * source's model before the request is sent.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.model.DynamoTable;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.drop.Drop;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;

import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;

public class DynamoDropStatement extends DynamoBaseStatement {

    private DynamoTable table;
    private String statementText;

    public DynamoDropStatement(DynamoSession session, String statementText) {
        super(session);
        this.table = null;
        this.statementText = statementText;
    }

    public DynamoDropStatement(DynamoSession session, DBCExecutionSource source, DynamoTable table) {
        super(session, source);
        this.table = table;
        this.statementText = null;
    }

    @Override
    public String getQueryString() {
        if (statementText != null) {
            return statementText;
        } else {
            statementText = makeStatementText();
            return statementText;
        }
    }

    private String makeStatementText() {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE ").append(table.getName());
        return sql.toString();
    }

    @Override
    public boolean executeStatement() throws DBCException {
        // Execution always parses the statement text, even with the table constructor, where
        // getQueryString builds "DROP TABLE <name>".
        Statement statement = SQLSemanticProcessor.parseQuery(getQueryString());
        if (statement instanceof Drop) {
            Drop ds = (Drop) statement;
            // A Drop with no object name has no table to resolve.
            if (ds.getName() == null) {
                throw new DBCException("Unsupported SQL query");
            }
            // getDynamoTable fails with "not found" for a table missing from the model before any
            // request is sent; the request then uses the resolved table's own name.
            final DynamoTable table = getDynamoTable(ds.getName().getName());
            DeleteTableRequest dtr = DeleteTableRequest.builder()
                .tableName(table.getName())
                .build();
            getSession().getDataSource().getClient().deleteTable(dtr);
        } else {
            throw new DBCException("This type of statement is not supported");
        }
        // false: no result set follows a drop.
        return false;
    }

    @Override
    public DBCResultSet openResultSet() throws DBCException {
        return null;
    }

    @Override
    public DynamoTable getSourceEntity() {
        return table;
    }

}
