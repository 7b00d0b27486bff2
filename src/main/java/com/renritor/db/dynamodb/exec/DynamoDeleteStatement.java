/*
 * Deletes one DynamoDB item, either from an edited row or from DELETE statement text. In row mode
 * the constructor supplies the table, key attributes and row values, and the DeleteItem request
 * key is built from them. In text mode the SQL is parsed, and the request is built from its single
 * table and its WHERE clause. executeStatement uses row mode only when the table, attributes and
 * values are all set. In row mode, getQueryString builds a readable DELETE text for display.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.model.DynamoTable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;

public class DynamoDeleteStatement extends DynamoBaseStatement {

    private static final Log log = Log.getLog(DynamoDeleteStatement.class);

    private DynamoTable table;
    private DBSAttributeBase[] valueAttributes;
    /**
     * Row values, matched by index with valueAttributes.
     */
    private Object[] rowValues;
    private String statementText;

    public DynamoDeleteStatement(DynamoSession session, String statementText) {
        super(session);
        this.table = null;
        this.valueAttributes = null;
        this.rowValues = null;
        this.statementText = statementText;
    }

    public DynamoDeleteStatement(DynamoSession session, DBCExecutionSource source, DynamoTable table, DBSAttributeBase[] keyAttributes, Object[] rowValues) {
        super(session, source);
        this.table = table;
        this.valueAttributes = keyAttributes;
        this.rowValues = rowValues;
        this.statementText = null;
    }

    public void setRowValues(Object[] rowValues) {
        this.rowValues = rowValues;
        this.statementText = null;
    }

    @Override
    public String getQueryString() {
        if (statementText != null) {
            return statementText;
        } else {
            // The text is built on the first call and cached until setRowValues gives another
            // row.
            statementText = makeStatementText();
            return statementText;
        }
    }

    private String makeStatementText() {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(table.getName()).append(" WHERE ");
        // Only a single document-typed attribute can be shown, and its key comes from the document
        // itself.
        if (valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
            try {
                Map<String, AttributeValue> keyValue = ((DynamoDocument)rowValues[0]).getKeyValues(getSession().getProgressMonitor());
                boolean first = true;
                // Each key attribute becomes one condition line joined by AND; for key attributes
                // pk and sk with raw values a and b, the text ends "WHERE \npk = 'a'\nAND sk =
                // 'b'".
                for (Map.Entry<String, AttributeValue> ae : keyValue.entrySet()) {
                    sql.append("\n");
                    if (!first) {
                        sql.append("AND ");
                    }
                    first = false;
                    sql.append(ae.getKey()).append(" = '")
                        .append(DynamoDBUtils.getRawAttributeValue(table.getDataSource(), null, ae.getValue()))
                        .append("'");
                }
            } catch (DBException e) {
                // If the key lookup fails, the error message is written into the text in place of
                // the conditions, so display text is still produced.
                sql.append(e.getMessage());
            }
        } else {
            // Any other attribute shape gets a placeholder where the conditions would go.
            sql.append("??? -- Unsupported key type");
        }
        return sql.toString();
    }

    @Override
    public boolean executeStatement() throws DBCException {
        DeleteItemRequest dir;
        // If any part of row mode is missing, execution falls back to text mode, which needs the
        // SQL given to the text constructor.
        if (valueAttributes == null || table == null || rowValues == null) {
            if (statementText == null) {
                throw new DBCException("Not enough information to prepare delete request");
            }
            executePreparedStatement();
        } else {
            dir = prepareDeleteRequest();
            getSession().getDataSource().getClient().deleteItem(dir);
            // This line is logged only after deleteItem returns without throwing.
            log.debug("DeleteItem request was sent: " + dir.toString());
        }
        // false: a delete yields no result set.
        return false;
    }

    private DeleteItemRequest prepareDeleteRequest() throws DBCException {
        try {
            Map<String, AttributeValue> keyValue;
            // A document row supplies its own key map; otherwise the key is taken from the listed
            // attributes and values.
            if (valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
                keyValue = ((DynamoDocument)rowValues[0]).getKeyValues(getSession().getProgressMonitor());
            } else {
                keyValue = new LinkedHashMap<>();
                for (int i = 0; i < valueAttributes.length; i++) {
                    DBSAttributeBase ka = valueAttributes[i];
                    // Only attributes that belong to the table key are kept; with attributes pk,
                    // sk and name and a key of (pk, sk), name is dropped and the request key holds
                    // pk and sk.
                    if (table.getKey(getSession().getProgressMonitor()).containsAttribute(ka.getName())) {
                        keyValue.put(ka.getName(), DynamoDBUtils.getAttributeValueFromPOJO(rowValues[i]));
                    }
                }
            }
            // The request is refused before it is built when no key attribute was found.
            if (keyValue.isEmpty()) {
                throw new DBCException("Empty key specified for delete");
            }
            return DeleteItemRequest.builder()
                .tableName(table.getName())
                .key(keyValue)
                .build();
        } catch (DBException e) {
            // A DBCException, including the empty-key one, passes through unchanged; any other
            // DBException is wrapped with its root cause and the session's execution context.
            if (e instanceof DBCException) {
                throw (DBCException)e;
            } else {
                throw new DBCException(CommonUtils.getRootCause(e), getSession().getExecutionContext());
            }
        }
    }

    private void executePreparedStatement() throws DBCException {
        Statement statement = SQLSemanticProcessor.parseQuery(statementText);
        if (statement instanceof Delete) {
            Delete delete = (Delete) statement;
            if ((delete.getTables().size() != 1 && delete.getTable() == null) || // Only one table is supported
                (delete.getLimit() != null) ||          // Limit is not supported
                (delete.getWhere() == null) ||          // Only WHERE condition is supported
                (!CommonUtils.isEmpty(delete.getJoins())) ||                    // No joins is supported
                (!CommonUtils.isEmpty(delete.getOrderByElements())) ||          // Ordering is not supported
                (!CommonUtils.isEmpty(delete.getUsingList())) ||                // No USING is supported
                (!CommonUtils.isEmpty(delete.getWithItemsList())))              // No WITH's is supported
            {
                throw new DBCException("Unsupported SQL query");
            }
            // The table is resolved before the request is built, so an unknown name fails here
            // without any call to DynamoDB.
            final DynamoTable table = getDynamoTable(delete.getTable().getName());
            DeleteItemRequest dir = prepareParsedDeleteItemRequest(table, delete.getWhere());
            getSession().getDataSource().getClient().deleteItem(dir);
        } else {
            throw new DBCException("This type of statement is not supported");
        }
    }

    private DeleteItemRequest prepareParsedDeleteItemRequest(DynamoTable table, Expression where) throws DBCException {
        DeleteItemRequest.Builder dir = DeleteItemRequest.builder();
        dir.tableName(table.getName());
        // DynamoSQL turns the WHERE clause into key values, a condition expression, and that
        // expression's name and value placeholders; each part is set on the request only when it
        // is non-empty.
        DynamoSQL.RequestConditionsInfo condition = DynamoSQL.prepareMutationConditions(table, where);
        if (condition.getFilterExpression().length() > 0) {
            dir = dir.conditionExpression(condition.getFilterExpression());
        }
        if (!condition.getExprAttrNames().isEmpty()) {
            dir = dir.expressionAttributeNames(condition.getExprAttrNames());
        }
        if (!condition.getExprAttrValues().isEmpty()) {
            dir = dir.expressionAttributeValues(condition.getExprAttrValues());
        }
        if (!condition.getKeyValues().isEmpty()) {
            dir = dir.key(condition.getKeyValues());
        }
        return dir.build();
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
