/*
 * Runs a DynamoDB scan of a known table and exposes the pages as a DynamoResultIterable. An
 * optional data filter set before execution is turned into a scan filter expression by way of SQL
 * condition text and DynamoSQL. The inherited limit and offset are handled on the client: the row
 * cap is raised by the offset, and the offset rows are skipped by advancing the result set right
 * after it is created.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.DynamoConstants;
import com.renritor.db.dynamodb.model.DynamoTable;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;

import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.paginators.ScanIterable;

public class DynamoScanStatement extends DynamoBaseStatement {

    private final DynamoTable table;
    private ScanRequest scanRequest;

    /**
     * Holds the failure from execution so the finally block can report it to the query manager.
     */
    protected Throwable executeError;
    /**
     * Must be set with setDataFilter before executeStatement for its conditions to apply.
     */
    private DBDDataFilter dataFilter;
    private DynamoResultIterable resultSet;

    public DynamoScanStatement(DynamoSession session, DynamoTable table) {
        super(session);
        this.table = table;
    }

    @Override
    public DynamoTable getSourceEntity() {
        return table;
    }

    @Override
    public String getQueryString() {
        // The display text is a fixed SELECT * with the scan marker; the data filter does not
        // appear in it.
        return "SELECT * FROM " + DBUtils.getObjectFullName(table, DBPEvaluationContext.DML) + DynamoConstants.QUERY_STRING_SCAN_COMMENT;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(
                this);
        }
        try {
            ScanRequest.Builder srBuilder = ScanRequest.builder()
                .tableName(table.getName());

            // Example: limit 50 and offset 100 give 150, used both as the request Limit and as the
            // result set's row cap; with no limit the offset is not added and no Limit is sent.
            long totalRows = limit;
            if (totalRows > 0 && offset > 0) {
                totalRows += offset;
            }
            if (totalRows > 0) {
                srBuilder.limit((int)totalRows);
            }

            // Only a filter with conditions changes the request; a null filter or one without
            // conditions scans the whole table.
            if (dataFilter != null && dataFilter.hasConditions()) {
                try {
                    addScanConditions(srBuilder, dataFilter);
                } catch (DBException e) {
                    throw new DBCException("Can't generate scan conditions", e);
                }
            }
            if (dataFilter != null && dataFilter.hasOrdering()) {
                for (DBDAttributeConstraint ac : (List<DBDAttributeConstraint>) (List<?>) dataFilter.getOrderConstraints()) {
                    // TODO: request ordering
                }
            }

            ScanRequest scanRequest = srBuilder.build();
            // The paginator requests further pages only as the result set advances.
            ScanIterable scanResponses = table.getDataSource().getClient().scanPaginator(scanRequest);
            resultSet = new DynamoResultIterable(this, scanResponses, totalRows);
            // Skipped rows count toward the result set's cap, which is why totalRows includes the
            // offset; the loop stops early if the table has fewer rows.
            if (offset > 0) {
                // Scroll rows
                for (int i = 0; i < offset; i++) {
                    if (!resultSet.nextRow()) {
                        break;
                    }
                }
            }
        } catch (DBCException | RuntimeException e) {
            // The error is recorded before it is rethrown, so the finally block reports it along
            // with -1 as the update count.
            executeError = e;
            throw e;
        } finally {
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(
                    this,
                    -1,
                    executeError);
            }
        }

        return true;
    }

    @Override
    public DynamoResultIterable openResultSet() throws DBCException {
        return resultSet;
    }


    public void setDataFilter(DBDDataFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    /**
     * Renders the filter's conditions as SQL condition text, parses that back into an expression
     * tree, and has DynamoSQL translate it into a scan filter expression with placeholder name and
     * value maps; only the non-empty parts are set on the builder.
     */
    private void addScanConditions(ScanRequest.Builder srBuilder, DBDDataFilter dataFilter) throws DBException {
        StringBuilder condString = new StringBuilder();
        SQLUtils.appendConditionString(dataFilter, getSession().getDataSource(), null, condString, true);
        Expression expr = SQLSemanticProcessor.parseCondExpression(condString.toString());
        DynamoSQL.RequestConditionsInfo condition = DynamoSQL.preparePartialScanConditions(table, expr);
        if (condition.getFilterExpression().length() > 0) {
            srBuilder.filterExpression(condition.getFilterExpression());
        }
        if (!condition.getExprAttrNames().isEmpty()) {
            srBuilder.expressionAttributeNames(condition.getExprAttrNames());
        }
        if (!condition.getExprAttrValues().isEmpty()) {
            srBuilder.expressionAttributeValues(condition.getExprAttrValues());
        }
    }
}
