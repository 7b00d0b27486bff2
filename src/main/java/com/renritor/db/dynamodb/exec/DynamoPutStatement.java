/*
 * Writes one DynamoDB item with PutItem, built either from an edited row or from an INSERT
 * statement. In row mode, a single document attribute contributes its document's root map;
 * otherwise attribute names and row values are paired into a map. In text mode, INSERT INTO t
 * (cols) VALUES (...) is parsed and columns are paired with values by position. executeStatement
 * uses row mode only when the table, attributes and values are all set. In row mode,
 * getQueryString gives readable text that is cached until setRowValues changes the row.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.model.document.data.DBAbstractDocument;
import com.renritor.model.document.data.DBMapValue;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;

public class DynamoPutStatement extends DynamoBaseStatement {

    private DynamoTable table;
    private DBSAttributeBase[] valueAttributes;
    private Object[] rowValues;
    private String statementText;

    public DynamoPutStatement(DynamoSession session, String statementText) {
        super(session);
        this.table = null;
        this.valueAttributes = null;
        this.rowValues = null;
        this.statementText = statementText;
    }

    public DynamoPutStatement(DynamoSession session, DBCExecutionSource source, DynamoTable table, DBSAttributeBase[] updateAttributes, Object[] rowValues) {
        super(session, source);
        this.table = table;
        this.valueAttributes = updateAttributes;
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
            statementText = makeStatementText();
            return statementText;
        }
    }

    private String makeStatementText() {
        StringBuilder sql = new StringBuilder();
        // The display text uses the table's full DML name, while requests use the plain table
        // name.
        sql.append("INSERT INTO ").append(DBUtils.getObjectFullName(table, DBPEvaluationContext.DML));
        DBMapValue<DynamoDataSource> rootNode = null;
        if (valueAttributes != null) {
            if (valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
                rootNode = getRootNodeFromRow();
            } else if (rowValues != null) {
                Map<String, Object> attrMap = new LinkedHashMap<>();
                // Names and values pair by index, so rowValues must be at least as long as
                // valueAttributes; a repeated name keeps its last value in the map.
                for (int i = 0; i < valueAttributes.length; i++) {
                    attrMap.put(valueAttributes[i].getName(), rowValues[i]);
                }
                rootNode = new DBMapValue<>(connection.getDataSource(), attrMap);
            }
        }

        if (rootNode != null) {
            // Each attribute adds one line; attributes id and name with values 1 and Bob give
            // "INSERT INTO <table>\nADD id = '1'\nADD name = 'Bob'", with each value shown in its
            // string form.
            for (Map.Entry<String, Object> ae : rootNode.getRawValue().entrySet()) {
                sql.append("\nADD ");
                sql.append(ae.getKey()).append(" = '")
                    .append(ae.getValue())
                    .append("'");
            }
        }
        return sql.toString();
    }

    @Override
    public boolean executeStatement() throws DBCException {
        PutItemRequest pir;
        // Text mode is used whenever any part of row mode is missing, and it needs the SQL from
        // the text constructor.
        if (valueAttributes == null || table == null || rowValues == null) {
            if (statementText == null) {
                throw new DBCException("Not enough information to prepare put request");
            }
            pir = parseInsertStatement();
        } else {
            pir = preparePutRequest();
        }
        // One PutItem call per execute; the returned false means there is no result set.
        getSession().getDataSource().getClient().putItem(pir);
        return false;
    }

    private PutItemRequest preparePutRequest() {
        DBMapValue<DynamoDataSource> rootNode = null;
        if (valueAttributes.length == 1 && valueAttributes[0].getDataKind() == DBPDataKind.DOCUMENT) {
            // Row value is a document,
            // so its root node could be used as a value
            rootNode = getRootNodeFromRow();
        }
        // This path is also reached when the single document attribute's row holds no document, so
        // the row values are sent as a plain map instead.
        if (rootNode == null) {
            Map<String, Object> attrMap = new LinkedHashMap<>();
            for (int i = 0; i < valueAttributes.length; i++) {
                attrMap.put(valueAttributes[i].getName(), rowValues[i]);
            }
            rootNode = new DBMapValue<>(connection.getDataSource(), attrMap);
        }
        return PutItemRequest.builder()
            .tableName(table.getName())
            .item(DynamoDBUtils.makeDynamoDocument(rootNode))
            .build();
    }

    private DBMapValue<DynamoDataSource> getRootNodeFromRow() {
        DBMapValue<DynamoDataSource> rootNode = null;
        // The scan runs from the end, so the last document in the row wins; with [id, doc] the
        // root of doc is returned, and with no document the result is null.
        for (int i = rowValues.length - 1; i >= 0; i--) {
            if (rowValues[i] instanceof DBAbstractDocument) {
                rootNode = ((DBAbstractDocument) rowValues[i]).getRootNode();
                break;
            }
        }
        return rootNode;
    }

    private PutItemRequest parseInsertStatement() throws DBCException {
        Statement statement = SQLSemanticProcessor.parseQuery(statementText);
        if (statement instanceof Insert) {
            Insert insert = (Insert) statement;
            if ((insert.getTable() == null) ||
                (insert.getModifierPriority() != null) ||            // Modifier priority is not supported
                (insert.getValues() == null) ||                      // Values is mandatory
                (!CommonUtils.isEmpty(insert.getReturningClause())) || // Returning is not supported
                (!CommonUtils.isEmpty(insert.getWithItemsList())) ||   // WITH items are not supported
                (CommonUtils.isEmpty(insert.getColumns())) ||          // Columns are mandatory
                (insert.getValues().getExpressions().size() < insert.getColumns().size()) // A value for each column
                )
            {
                throw new DBCException("Unsupported SQL query");
            }

            // Resolving the table first makes an unknown table name fail before any value is
            // parsed.
            final DynamoTable table = getDynamoTable(insert.getTable().getName());
            PutItemRequest.Builder pir = PutItemRequest.builder();
            pir.tableName(table.getName());

            final Map<String, Object> attrMap = new LinkedHashMap<>();
            final ExpressionList<Column> columns = insert.getColumns();
            final ExpressionList<?> exprs = insert.getValues().getExpressions();
            // Columns and values pair by position. Extra values are ignored.
            for (int i = 0; i < columns.size(); i++) {
                String rawAttrName = columns.get(i).getColumnName();
                // Values go through DynamoSQL's parser, and a value that DBUtils treats as null is
                // left out of the item rather than stored.
                Object attrValue = DynamoSQL.parseValueExpression(exprs.get(i));
                if (!DBUtils.isNullValue(attrValue)) {
                    attrMap.put(rawAttrName, DynamoDBUtils.getAttributeValueFromPOJO(attrValue));
                }
            }
            // By this point the map holds AttributeValue objects from getAttributeValueFromPOJO,
            // not raw values.
            DBMapValue<DynamoDataSource> rootNode = new DBMapValue<>(connection.getDataSource(), attrMap);
            pir.item(DynamoDBUtils.makeDynamoDocument(rootNode));
            return pir.build();
        } else {
            throw new DBCException("This type of statement is not supported");
        }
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
