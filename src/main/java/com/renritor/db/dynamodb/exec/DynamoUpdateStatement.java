/*
 * Builds and sends a DynamoDB UpdateItem request in one of two modes: from one grid row with its
 * attribute metadata, or from the text of an SQL UPDATE parsed with JSqlParser. In both modes a
 * null value becomes a REMOVE of the attribute and any other value a SET. Names are written as
 * #placeholders and values as :valN placeholders, and buildModifyExpressions joins them into the
 * update expression. executeStatement uses row mode whenever its four fields are set and falls
 * back to the text otherwise. In row mode getQueryString only renders readable text, which is
 * cached until setRowValues supplies the next row.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.model.DynamoTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

public class DynamoUpdateStatement extends DynamoBaseStatement {
    private DynamoTable table = null;
    private DBSAttributeBase[] valueAttributes = null;
    private DBSAttributeBase[] keyAttributes = null;
    /**
     * In row mode the first valueAttributes.length entries are the new values, followed by one
     * entry for each key attribute.
     */
    private Object[] rowValues = null;
    /**
     * Holds the SQL in text mode; in row mode it is only the cached display text, which
     * setRowValues clears.
     */
    private String statementText = null;


    /**
     * Text mode: the row fields stay null, so executeStatement has to parse this text.
     */
    public DynamoUpdateStatement(DynamoSession session, String statementText) {
        super(session);
        this.statementText = statementText;
    }

    /**
     * Row mode: statementText starts null and getQueryString builds it on demand from the row.
     */
    public DynamoUpdateStatement(
            DynamoSession session,
            DBCExecutionSource source,
            @NotNull DynamoTable table,
            @NotNull DBSAttributeBase[] updateAttributes,
            @NotNull DBSAttributeBase[] keyAttributes,
            @NotNull Object[] rowValues
    ) {
        super(session, source);
        this.table = table;
        this.valueAttributes = updateAttributes;
        this.keyAttributes = keyAttributes;
        this.rowValues = rowValues;
    }

    /**
     * Lets one statement serve several rows; clearing the text forces the display text to be
     * rebuilt for the new values.
     */
    public void setRowValues(Object[] rowValues) {
        this.rowValues = rowValues;
        this.statementText = null;
    }

    @Override
    public String getQueryString() {
        // The text is built once per row and cached. In row mode it is only for display; the
        // request itself comes from prepareUpdateRequest.
        if (statementText == null) {
            statementText = makeStatementText();
        }
        return statementText;
    }

    /**
     * Mirrors prepareUpdateRequest so the shown expression matches the request: with attributes
     * [name, age] and row ["Bob", null, 7] keyed on id, the result reads "UPDATE t", then " REMOVE
     * #age SET #name = :val0", then "WHERE id = '7'". Values stay as placeholders, while key
     * values are written out literally.
     */
    private String makeStatementText() {
        Map<String, String> exprAttrNames = new LinkedHashMap<>();

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(DBUtils.getObjectFullName(table, DBPEvaluationContext.DML));

        List<String> removeAttrs = new ArrayList<>();
        Map<String, String> updateAttrs = new LinkedHashMap<>();

        for (int i = 0; i < valueAttributes.length; i++) {
            DBSAttributeBase va = valueAttributes[i];
            String encodedAttrName = getEncodedAttrName(exprAttrNames, va, va.getName());
            Object attrValue = rowValues[i];

            if (DBUtils.isNullValue(attrValue)) {
                removeAttrs.add(encodedAttrName);
            } else {
                updateAttrs.put(encodedAttrName, getEncodedValueId(i));
            }
        }

        sql.append("\n" + buildModifyExpressions(removeAttrs, updateAttrs));

        sql.append("\nWHERE ");

        try {
            boolean first = true;
            Map<String, AttributeValue> attrKey = getKeyValues(getSession().getProgressMonitor());
            for (Map.Entry<String, AttributeValue> ae : attrKey.entrySet()) {
                if (!first) sql.append(" AND ");
                first = false;
                sql.append(ae.getKey())
                        .append(" = '")
                        .append(DynamoDBUtils.getRawAttributeValue(table.getDataSource(), null, ae.getValue()))
                        .append("'");
            }
        } catch (DBException e) {
            // A failure to read the keys is written into the text instead of being thrown, so
            // building the display text does not fail.
            sql.append(e.getMessage());
        }

        return sql.toString();
    }

    @Override
    public boolean executeStatement() throws DBCException {
        DBRProgressMonitor monitor = getSession().getProgressMonitor();
        try {
            UpdateItemRequest uir;
            // Row mode is tested first because in that mode statementText may already hold the
            // cached display text, which must not be parsed as the request.
            if (valueAttributes != null && table != null && rowValues != null && keyAttributes != null) {
                uir = prepareUpdateRequest(monitor);
            } else if (statementText != null) {
                uir = parseUpdateStatement();
            } else {
                throw new DBCException("Not enough information to prepare update request");
            }
            // The response is not read; success is judged only by the absence of an exception.
            getSession().getDataSource().getClient().updateItem(uir);
        } catch (DBException e) {
            // A DBCException passes through unchanged, and any other DBException is wrapped around
            // its root cause together with the execution context.
            if (e instanceof DBCException) {
                throw (DBCException) e;
            }
            throw new DBCException(CommonUtils.getRootCause(e), getSession().getExecutionContext());
        }
        // False signals that there is no result set, in line with openResultSet returning null.
        return false;
    }

    /**
     * For the row in the example above, with names that need no escaping, the key becomes {id: 7}
     * and the expression " REMOVE #age SET #name = :val0", with names {#name: name, #age: age} and
     * values {:val0: "Bob"}. Value ids come from the attribute index, so removed attributes leave
     * gaps such as the missing :val1.
     */
    private UpdateItemRequest prepareUpdateRequest(DBRProgressMonitor monitor) throws DBException {
        Map<String, AttributeValue> attrKey = getKeyValues(monitor);
        Map<String, String> exprAttrNames = new LinkedHashMap<>();
        Map<String, AttributeValue> exprAttrValues = new LinkedHashMap<>();

        List<String> removeAttrs = new ArrayList<>();
        Map<String, String> updateAttrs = new LinkedHashMap<>();

        for (int i = 0; i < valueAttributes.length; i++) {
            final DBSAttributeBase va = valueAttributes[i];
            String encodedAttrName = getEncodedAttrName(exprAttrNames, va, va.getName());
            String encodedAttrValueId = getEncodedValueId(i);
            final Object attrValue = rowValues[i];

            if (DBUtils.isNullValue(attrValue)) {
                removeAttrs.add(encodedAttrName);
            } else {
                updateAttrs.put(encodedAttrName, encodedAttrValueId);
                exprAttrValues.put(encodedAttrValueId, DynamoDBUtils.getAttributeValueFromPOJO(attrValue));
            }
        }


        UpdateItemRequest.Builder uir =
                UpdateItemRequest.builder()
                        .tableName(table.getName())
                        .key(attrKey)
                        .updateExpression(buildModifyExpressions(removeAttrs, updateAttrs));

        // The maps are attached only when non-empty, because DynamoDB rejects empty expression
        // attribute maps.
        if (!exprAttrNames.isEmpty()) {
            uir.expressionAttributeNames(exprAttrNames);
        }
        if (!exprAttrValues.isEmpty()) {
            uir.expressionAttributeValues(exprAttrValues);
        }

        return uir.build();
    }

    private UpdateItemRequest parseUpdateStatement() throws DBException {
        // Only a plain single-table UPDATE ... SET ... WHERE is accepted; any join, FROM, ORDER
        // BY, LIMIT, RETURNING, WITH or priority clause is refused, as is an UPDATE without SET
        // items.
        Statement statement = SQLSemanticProcessor.parseQuery(statementText);
        if (statement instanceof Update) {
            final Update update = (Update) statement;
            if (update.getTable() == null ||
                    update.getFromItem() != null ||
                    update.getLimit() != null ||
                    update.getModifierPriority() != null ||
                    !CommonUtils.isEmpty(update.getJoins()) ||
                    !CommonUtils.isEmpty(update.getOrderByElements()) ||
                    !CommonUtils.isEmpty(update.getReturningClause()) ||
                    !CommonUtils.isEmpty(update.getStartJoins()) ||
                    !CommonUtils.isEmpty(update.getWithItemsList()) ||

                    update.getUpdateSets().isEmpty()) {
                throw new DBCException("Unsupported SQL query");
            } else {
                DynamoTable table = getDynamoTable(update.getTable().getName());

                UpdateItemRequest.Builder uir = UpdateItemRequest.builder();
                uir.tableName(table.getName());

                Expression where = update.getWhere();

                // DynamoSQL splits the WHERE clause into key values, which go to key(), and a
                // remaining condition. The condition is sent as conditionExpression, so the item
                // changes only if it holds.
                final DynamoSQL.RequestConditionsInfo condition = DynamoSQL.prepareMutationConditions(table, where);

                Map<String, String> exprAttrNames = new LinkedHashMap<>();
                Map<String, AttributeValue> exprAttrValues = new LinkedHashMap<>();

                if (condition.getFilterExpression().length() > 0) {
                    uir.conditionExpression(condition.getFilterExpression());
                }
                if (!condition.getExprAttrNames().isEmpty()) {
                    // The condition's placeholders go in first; SET columns then add their own
                    // #names to the same map.
                    exprAttrNames.putAll(condition.getExprAttrNames());
                }
                if (!condition.getExprAttrValues().isEmpty()) {
                    exprAttrValues.putAll(condition.getExprAttrValues());
                }
                if (!condition.getKeyValues().isEmpty()) {
                    uir.key(condition.getKeyValues());
                }
                // The update sets are flattened into parallel lists so that index i pairs a column
                // with its value: SET a = 1, b = NULL gives columns [a, b] and expressions [1,
                // NULL].
                List<Column> columns = new ArrayList<>();
                List<Expression> exprs = new ArrayList<>();
                for (UpdateSet set : update.getUpdateSets()) {
                    columns.addAll(set.getColumns());
                    exprs.addAll(set.getValues());
                }

                List<String> removeAttrs = new ArrayList<>();
                Map<String, String> updateAttrs = new LinkedHashMap<>();

                for (int i = 0; i < columns.size(); i++) {
                    final String rawAttrName = columns.get(i).getColumnName();
                    // A column missing from the table metadata yields null, and the raw column
                    // name is then used for the placeholder.
                    DBSAttributeBase existingAttrOrNull = table.getAttribute(getSession().getProgressMonitor(), rawAttrName);
                    String encodedAttrName = getEncodedAttrName(exprAttrNames, existingAttrOrNull, rawAttrName);
                    String encodedAttrValueId = getEncodedValueId(i);
                    final Object attrValue = DynamoSQL.parseValueExpression(exprs.get(i));
                    // When the parsed value counts as null, the column is removed instead of set,
                    // as in row mode.
                    if (DBUtils.isNullValue(attrValue)) {
                        removeAttrs.add(encodedAttrName);
                    } else {
                        updateAttrs.put(encodedAttrName, encodedAttrValueId);
                        exprAttrValues.put(encodedAttrValueId, DynamoDBUtils.getAttributeValueFromPOJO(attrValue));
                    }
                }

                uir.updateExpression(buildModifyExpressions(removeAttrs, updateAttrs));

                if (exprAttrNames.size() > 0) {
                    uir.expressionAttributeNames(exprAttrNames);
                }
                if (exprAttrValues.size() > 0) {
                    uir.expressionAttributeValues(exprAttrValues);
                }

                return uir.build();
            }
        } else {
            throw new DBCException("This type of statement is not supported");
        }
    }


    /**
     * Example: with two value attributes and one key attribute, the key is read from rowValues[2].
     * A DynamoDocument supplies its own key values, which can add several entries for one key
     * slot.
     */
    private Map<String, AttributeValue> getKeyValues(DBRProgressMonitor monitor) throws DBException {
        Map<String, AttributeValue> attrKey = new LinkedHashMap<>();
        for (int i = 0; i < keyAttributes.length; i++) {
            final DBSAttributeBase ka = keyAttributes[i];
            // Key values follow the updated values in the row
            final Object attrValue = rowValues[valueAttributes.length + i];

            if (attrValue instanceof DynamoDocument) {
                attrKey.putAll(((DynamoDocument) attrValue).getKeyValues(monitor));
            } else {
                attrKey.put(ka.getName(), DynamoDBUtils.getAttributeValueFromPOJO(attrValue));
            }
        }
        return attrKey;
    }


    /**
     * Builds the placeholder path for a possibly nested attribute and registers each segment in
     * exprAttrNames. For city under top-level address, the result is "#address.#city", with both
     * names registered. The recursion stops below a pseudo-attribute binding or a top-level
     * document, which stands for the item itself rather than a path segment. The recursive call
     * passes a null raw name, which is safe because parentAttr is never null there.
     */
    private static String getEncodedAttrName(Map<String, String> exprAttrNames, DBSAttributeBase attr, String rawAttrName) {
        final String attrName = attr == null ? rawAttrName : attr.getName();
        String name = '#' + CommonUtils.escapeIdentifier(attrName);
        exprAttrNames.put(name, attrName);
        if (attr instanceof DBSObject) {
            DBSObject parentObj = ((DBSObject) attr).getParentObject();
            if (parentObj instanceof DBSAttributeBase) {
                final DBSAttributeBase parentAttr = (DBSAttributeBase) parentObj;
                if ((parentAttr instanceof DBDAttributeBinding && ((DBDAttributeBinding) parentAttr).isPseudoAttribute()) ||
                        (parentAttr.getDataKind() == DBPDataKind.DOCUMENT && parentObj.getParentObject() == null)) {
                    return name;
                }
                name = getEncodedAttrName(exprAttrNames, parentAttr, null) + '.' + name;
            }
        }
        return name;
    }

    /**
     * Ids depend only on the index, so each call over the same attribute list produces the same
     * placeholders.
     */
    private String getEncodedValueId(int i) {
        return ":val" + i;
    }


    @Override
    public DBCResultSet openResultSet() throws DBCException {
        return null;
    }

    @Override
    public DynamoTable getSourceEntity() {
        return table;
    }

    /**
     * REMOVE comes before SET, and each clause starts with a space: remove [#b] with update {#a:
     * :val0} gives " REMOVE #b SET #a = :val0". When both inputs are empty, the result is an empty
     * string.
     */
    private String buildModifyExpressions(List<String> removeAttributes, Map<String, String> updateAttributes) {
        StringBuilder updateExpr = new StringBuilder();
        if (!removeAttributes.isEmpty()) {
            updateExpr.append(" REMOVE ").append(String.join(", ", removeAttributes));
        }
        if (!updateAttributes.isEmpty()) {
            updateExpr.append(" SET ");
            updateExpr.append(updateAttributes.keySet().stream()
                .map(key -> key + " = " + updateAttributes.get(key))
                .collect(Collectors.joining(", ")));
        }
        return updateExpr.toString();
    }
}
