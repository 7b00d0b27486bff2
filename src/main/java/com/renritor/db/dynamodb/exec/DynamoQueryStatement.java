/*
 * Turns query text into a DynamoDB request and runs it, producing either a result set of documents
 * or a single count row. Text that begins with SELECT is parsed as SQL into a QueryRequest; any
 * other text is read as a JSON object of request parameters. parseQueryText must run first,
 * because it fills queryRequest and the selectCount and hasKeyConditions flags that
 * executeStatement, getQueryString and getSourceEntity then read. When the text has no key
 * condition, the same request is turned into a table scan instead of a query. Offset rows are
 * skipped on the client by advancing the result set.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.DynamoConstants;
import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.model.DynamoSQLDialect;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.impl.local.LocalResultSet;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.paginators.QueryIterable;

public class DynamoQueryStatement extends DynamoBaseStatement {

    /**
     * Lenient Gson instance used both to read JSON query text into a map and to write
     * KeyConditions and QueryFilter values back out as JSON text; because of pretty printing, that
     * written text spans several lines.
     */
    private static final Gson QUERY_PARSER = new GsonBuilder().setPrettyPrinting()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").serializeNulls()
        .setStrictness(Strictness.LENIENT)
        .create();

    private static final Log log = Log.getLog(DynamoQueryStatement.class);

    private final String queryText;

    /**
     * Built by parseQueryText from either the SQL form or the JSON form; it is null until then, so
     * getSourceEntity returns null and createScanRequest cannot run before parsing.
     */
    private QueryRequest queryRequest;
    private DBCResultSet resultSet;
    /**
     * Set when a COUNT function appears in the select list; executeStatement then returns one
     * numeric row instead of documents, and getQueryString shows a COUNT(*) form.
     */
    private boolean selectCount;
    /**
     * Set when a key condition expression was produced; it decides between a DynamoDB query (true)
     * and a scan built from the same request (false).
     */
    private boolean hasKeyConditions;

    public DynamoQueryStatement(DynamoSession session, String queryText) {
        super(session);
        this.queryText = queryText;
    }

    @Override
    public DynamoTable getSourceEntity() {
        // The table is found by the name in the built request through the data source's table
        // cache, so the entity follows the parsed text.
        if (queryRequest != null) {
            String tableName = queryRequest.tableName();
            return getSession().getDataSource().getTableCache().getCachedObject(tableName);
        }
        return null;
    }

    @Override
    public String getQueryString() {
        // Parsing fills the flags read below; a parse error is only logged, so display text is
        // still returned and the flags keep whatever values they already had.
        try {
            parseQueryText();
        } catch (Exception e) {
            log.error(e);
        }
        if (selectCount) {
            return "SELECT COUNT(*) FROM " + DBUtils.getObjectFullName(getSourceEntity(), DBPEvaluationContext.DML);
        }
        // Without key conditions the statement runs as a scan, so the scan marker is appended; the
        // endsWith check stops it from being added a second time when the text already ends with
        // it.
        if (!hasKeyConditions && !queryText.endsWith(DynamoConstants.QUERY_STRING_SCAN_COMMENT)) {
            return queryText + DynamoConstants.QUERY_STRING_SCAN_COMMENT;
        }
        return queryText;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        Throwable executeError = null;
        try {
            parseQueryText();

            // Example for the row cap computed next: limit 20 and offset 40 give 60 rows
            // requested, and the first 40 are skipped further down; a limit of 0 or less stays as
            // it is and means no cap.
            DynamoDbClient client = getSession().getDataSource().getClient();
            // Offset rows are skipped on the client, as in the scan statement, so the row limit
            // is raised by the offset.
            long totalRows = limit > 0 ? limit + offset : limit;

            // The count path reads the Count of the single response from one scan or query call;
            // when there are no key conditions it uses the scan request without its row limit.
            if (selectCount) {
                long rowCount;
                if (!hasKeyConditions) {
                    ScanRequest scanRequest = createScanRequest(false);
                    rowCount = client.scan(scanRequest).count();
                } else {
                    rowCount = client.query(queryRequest).count();
                }
                // The count is wrapped in a local result set with one column and one row, so
                // callers read it like any other result.
                LocalResultSet<DynamoQueryStatement> lrs = new LocalResultSet<>(getSession(), this);
                lrs.addColumn("count", DBPDataKind.NUMERIC);
                lrs.addRow(rowCount);

                resultSet = lrs;
            } else if (!hasKeyConditions) {
                // The paginator requests further pages lazily as DynamoResultIterable advances,
                // and totalRows caps how many rows it hands out.
                ScanRequest scanRequest = createScanRequest(true);
                resultSet = new DynamoResultIterable(
                    this,
                    client.scanPaginator(scanRequest),
                    totalRows);
            } else {
                QueryIterable queryResponse = client.queryPaginator(queryRequest);
                resultSet = new DynamoResultIterable(
                    this,
                    queryResponse,
                    totalRows);
            }
            // Offset rows are consumed by advancing the result set; the loop is skipped for counts
            // and stops early when rows run out, so an offset past the end leaves an exhausted
            // result set.
            for (long i = 0; i < offset && !selectCount && resultSet.nextRow(); i++) {
                // Scroll rows
            }

            return true;
        } catch (Exception e) {
            executeError = e;
            // A DBCException passes through unchanged; anything else is wrapped using its root
            // cause and the session's execution context.
            if (e instanceof DBCException) {
                throw (DBCException)e;
            }
            throw new DBCException(CommonUtils.getRootCause(e), getSession().getExecutionContext());
        } finally {
            // The query manager is told that execution ended, with the error recorded above, or
            // null on success.
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(
                    this,
                    getUpdateRowCount(),
                    executeError);
            }
        }
    }

    /**
     * A leading SELECT in any letter case selects SQL parsing, and any other text is treated as
     * JSON; Locale.ENGLISH keeps the upper-casing independent of the default locale.
     */
    public void parseQueryText() throws Exception {
        String query = queryText.trim();
        if (query.toUpperCase(Locale.ENGLISH).startsWith("SELECT")) {
            createSelectQuery(query);
        } else {
            // For example, the text "TableName": "Music" becomes {"TableName": "Music"} before it
            // is parsed.
            if (!query.startsWith("{")) {
                // Wrap bare JSON content into {}
                query = "{" + query + "}";
            }
            createJsonQueryRequest(query);
        }

    }

    /**
     * Derives a scan from the parsed query request for the cases without key conditions; the count
     * path passes false, so no row limit is sent there.
     */
    private ScanRequest createScanRequest(boolean setLimit) {
        ScanRequest.Builder srBuilder = ScanRequest.builder()
            .tableName(queryRequest.tableName())
            .projectionExpression(queryRequest.projectionExpression());
        // A scan has no key condition, so any key condition text is folded into the filter: key
        // "#a = :v" and filter "#b > :w" become "#a = :v AND #b > :w".
        String expression = queryRequest.keyConditionExpression();
        if (!CommonUtils.isEmpty(queryRequest.filterExpression())) {
            if (expression == null) {
                expression = queryRequest.filterExpression();
            } else {
                expression += " AND " + queryRequest.filterExpression();
            }
        }
        if (!CommonUtils.isEmpty(expression)) {
            srBuilder.filterExpression(expression);
        }

        // The name and value maps are copied only when they are non-empty, so the scan never
        // carries empty placeholder maps.
        if (!CommonUtils.isEmpty(queryRequest.expressionAttributeNames())) {
            srBuilder.expressionAttributeNames(queryRequest.expressionAttributeNames());
        }
        if (!CommonUtils.isEmpty(queryRequest.expressionAttributeValues())) {
            srBuilder.expressionAttributeValues(queryRequest.expressionAttributeValues());
        }
        if (setLimit && limit > 0) {
            srBuilder.limit((int) limit);
        }

        return srBuilder.build();
    }

    /**
     * Only a plain SELECT is accepted; errors from building the request are wrapped as a
     * DBCException unless they already are one.
     */
    private void createSelectQuery(String query) throws Exception {
        Statement statement = SQLSemanticProcessor.parseQuery(query);
        if (statement instanceof PlainSelect) {
            PlainSelect select = (PlainSelect)statement;
            try {
                parseSelect(select);
            } catch (Exception e) {
                if (e instanceof DBCException) {
                    throw e;
                }
                throw new DBCException("Error parsing SQL query", e);
            }
        } else {
            throw new DBCException("Only SELECT SQL queries supported");
        }
    }

    /**
     * Builds queryRequest from the parsed SELECT: the FROM table names the DynamoDB table, column
     * items become a projection, COUNT sets selectCount, WHERE is split into key and filter
     * expressions, and LIMIT/OFFSET overwrite the inherited limit and offset.
     */
    private void parseSelect(PlainSelect select) throws DBException {
        if (!(select.getFromItem() instanceof Table)) {
            throw new DBCException("FROM keyword missing");
        }
        if (!CommonUtils.isEmpty(select.getJoins())) {
            throw new DBCException("JOINs are not supported");
        }
        if (select.getHaving() != null) {
            throw new DBCException("HAVING is not supported");
        }
        QueryRequest.Builder queryBuilder = QueryRequest.builder();
        // The inherited limit is applied first and is replaced below if the SQL has its own LIMIT.
        if (limit > 0) {
            queryBuilder.limit((int) limit);
        }
        // Collects the placeholder-to-attribute-name mappings from both the projection and the
        // WHERE conditions, and is set on the request as one map, even when empty.
        Map<String, String> attrNames = new HashMap<>();

        DynamoTable table = getDynamoTable(SQLSemanticProcessor.getSimpleTableName(select, DynamoSQLDialect.INSTANCE));
        queryBuilder.tableName(table.getName());

        List<SelectItem<?>> selectItems = select.getSelectItems();
        if (!CommonUtils.isEmpty(selectItems)) {
            StringBuilder projectionExpression = new StringBuilder();
            for (int index = 0; index < selectItems.size(); index++) {
                SelectItem<?> item = selectItems.get(index);
                Expression expression = item.getExpression();
                // The loop stops at the first *, so later items are not examined; columns listed
                // before it still form a projection.
                if (expression instanceof AllColumns) {
                    // All columns - no projection
                    break;
                } else if (expression instanceof Column) {
                    String attrName = DBUtils.getUnQuotedIdentifier(((Column) expression).getFullyQualifiedName(), DynamoConstants.DEFAULT_QUOTE_STR);
                    // Placeholders are numbered by the map size at insertion, so repeated names
                    // still get distinct keys: columns a and b give "#sc0_a, #sc1_b".
                    String attrKey = "#sc" + attrNames.size() + "_" + CommonUtils.escapeIdentifier(attrName);
                    attrNames.put(attrKey, attrName);
                    // The separator depends on what was written, so a COUNT before a column
                    // leaves no leading ", ".
                    if (!projectionExpression.isEmpty()) {
                        projectionExpression.append(", ");
                    }
                    projectionExpression.append(attrKey);
                } else if (expression instanceof Function && ((Function) expression).getName().equalsIgnoreCase("count")) {
                    selectCount = true;
                    continue;
                } else {
                    throw new DBCException("Unsupported select expression: " + expression);
                }
            }


            if (!projectionExpression.isEmpty()) {
                queryBuilder.projectionExpression(projectionExpression.toString());
            }
        }

        Expression where = select.getWhere();
        if (where != null) {
            // DynamoSQL splits the WHERE tree into a key condition expression and a filter
            // expression, each with placeholder maps; only the non-empty parts are set on the
            // builder.
            DynamoSQL.RequestConditionsInfo condition = DynamoSQL.prepareSelectionConditions(
                table,
                where);

            if (!condition.getFilterExpression().isEmpty()) {
                queryBuilder.filterExpression(condition.getFilterExpression());
            }
            if (!condition.getKeyExpression().isEmpty()) {
                queryBuilder.keyConditionExpression(condition.getKeyExpression());
                // A key expression switches execution from scan to query.
                hasKeyConditions = true;
            }
            if (!condition.getExprAttrNames().isEmpty()) {
                // The condition's names are merged after the projection's entries, so an equal key
                // from the condition replaces the projection's entry.
                attrNames.putAll(condition.getExprAttrNames());
            }
            if (!condition.getExprAttrValues().isEmpty()) {
                queryBuilder.expressionAttributeValues(condition.getExprAttrValues());
            }
        }

        queryBuilder.expressionAttributeNames(attrNames);

        Limit sLimit = select.getLimit();
        if (sLimit != null) {
            // Both values are parsed from the expression text, so LIMIT 10 OFFSET 20 sets limit 10
            // and offset 20; non-numeric text such as a parameter marker ends in "Bad LIMIT
            // clause".
            try {
                if (sLimit.getOffset() != null) {
                    offset = Long.parseLong(sLimit.getOffset().toString());
                }
                if (sLimit.getRowCount() != null) {
                    limit = Long.parseLong(sLimit.getRowCount().toString());
                }
                if (limit > 0) {
                    // A limit above Integer.MAX_VALUE wraps when it is narrowed to int.
                    queryBuilder.limit((int) limit);
                }
            } catch (NumberFormatException e) {
                throw new DBCException("Bad LIMIT clause", e);
            }
        }
        queryRequest = queryBuilder.build();
    }

    /**
     * Reads a JSON object whose keys follow DynamoDB Query parameter names, matched without regard
     * to case, and maps each known key onto the request builder; unknown keys are logged at debug
     * level and skipped.
     */
    private void createJsonQueryRequest(String jsonString) throws Exception {
        Map<String, Object> paramMap = QUERY_PARSER.fromJson(jsonString, Map.class);

        QueryRequest.Builder queryBuilder = QueryRequest.builder();
        if (limit > 0) {
            queryBuilder.limit((int) limit);
        }

        for (Map.Entry<String, Object> param : paramMap.entrySet()) {
            Object value = param.getValue();
            switch (param.getKey().toLowerCase(Locale.ENGLISH)) {
                case "tablename":
                    queryBuilder.tableName(CommonUtils.toString(value));
                    break;
                case "indexname":
                    queryBuilder.indexName(CommonUtils.toString(value));
                    break;
                case "select":
                    queryBuilder.select(CommonUtils.toString(value));
                    break;
                case "attributestoget":
                    List<String> attrNames = new ArrayList<>();
                    // A value that is not a JSON array gives an empty attribute list rather than
                    // an error.
                    if (value instanceof Collection) {
                        for (Object an : (Collection<?>) value) {
                            attrNames.add(CommonUtils.toString(an));
                        }
                    }
                    queryBuilder.attributesToGet(attrNames);
                    break;
                case "limit":
                    // A limit key replaces the statement's limit, which executeStatement also uses
                    // as the client-side row cap; JSON numbers arrive as doubles, hence
                    // CommonUtils.toInt.
                    limit = CommonUtils.toInt(value);
                    queryBuilder.limit((int) limit);
                    break;
                // ExclusiveStartKey is accepted but not passed on to the request.
                case "exclusivestartkey":
                    break;
                case "consistentread":
                    queryBuilder.consistentRead(CommonUtils.toBoolean(value));
                    break;
                case "keyconditions":
                    // The KeyConditions value is written back out as JSON text, set as the key
                    // condition expression, and marks the request as a query.
                    queryBuilder.keyConditionExpression(QUERY_PARSER.toJson(value));
                    hasKeyConditions = true;
                    break;
                case "queryfilter":
                    queryBuilder.filterExpression(QUERY_PARSER.toJson(value));
                    break;
                case "conditionaloperator":
                    queryBuilder.conditionalOperator(CommonUtils.toString(value));
                    break;
                case "scanindexforward":
                    queryBuilder.scanIndexForward(CommonUtils.toBoolean(value));
                    break;
                case "returnconsumedcapacity":
                    queryBuilder.returnConsumedCapacity(CommonUtils.toString(value));
                    break;

                case "projectionexpression":
                    queryBuilder.projectionExpression(CommonUtils.toString(value));
                    break;
                case "filterexpression":
                    queryBuilder.filterExpression(CommonUtils.toString(value));
                    break;
                case "keyconditionexpression":
                    queryBuilder.keyConditionExpression(CommonUtils.toString(value));
                    hasKeyConditions = true;
                    break;
                case "expressionattributenames": {
                    Map<String, String> expAttributes = new LinkedHashMap<>();
                    if (value instanceof Map) {
                        // Each value is turned into a string, so a JSON map from placeholder to
                        // name becomes the String map the request takes.
                        for (Map.Entry<String, Object> me : ((Map<String, Object>)value).entrySet()) {
                            expAttributes.put(me.getKey(), CommonUtils.toString(me.getValue()));
                        }
                    }
                    queryBuilder.expressionAttributeNames(expAttributes);
                    break;
                }
                case "expressionattributevalues":{
                    Map<String, AttributeValue> expAttributes = new LinkedHashMap<>();
                    if (value instanceof Map) {
                        for (Map.Entry<String, Object> me : ((Map<String, Object>)value).entrySet()) {
                            // Each JSON value is converted to an AttributeValue by
                            // DynamoDBUtils.getAttributeValueFromJson.
                            expAttributes.put(me.getKey(), DynamoDBUtils.getAttributeValueFromJson(me.getValue()));
                        }
                    }
                    queryBuilder.expressionAttributeValues(expAttributes);
                    break;
                }
                default:
                    log.debug("Unsupported DynamoDB query parameter: " + param.getKey());
            }
        }
        queryRequest = queryBuilder.build();
    }


    @Override
    public DBCResultSet openResultSet() throws DBCException {
        return resultSet;
    }




}
