/*
 * Wraps a DynamoDB global table as a browsable table node. Its name comes from the GlobalTable
 * summary held from construction, so reading it needs no server call. Status, creation time and
 * ARN come from a GlobalTableDescription that is fetched with describeGlobalTable on the first
 * property read and then cached. refreshObject clears that cache, so the next property read issues
 * a fresh request. The only feature it advertises is data selection.
 */
package com.renritor.db.dynamodb.model;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBPSystemObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSTable;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableConstraint;
import org.jkiss.dbeaver.model.struct.rdb.DBSTrigger;

import software.amazon.awssdk.services.dynamodb.model.DescribeGlobalTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeGlobalTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GlobalTable;
import software.amazon.awssdk.services.dynamodb.model.GlobalTableDescription;
import software.amazon.awssdk.services.dynamodb.model.GlobalTableStatus;

/**
 * Read-only table model for one global table, registered as a saveable, refreshable, non-system
 * data container.
 */
public class DynamoGlobalTable implements DBSTable, DBPSaveableObject, DBPSystemObject, DBPRefreshableObject, DBSDataContainer {
    private static final Log log = Log.getLog(DynamoGlobalTable.class);
    private final DynamoDataSource dataSource;
    private final GlobalTable globalTable;
    private boolean persisted;
    /**
     * Cached description. Null means it has not been fetched yet or was cleared by refreshObject.
     * Volatile so that a description stored by one thread is seen by others.
     */
    private volatile GlobalTableDescription tableDescription;

    /**
     * Objects count as existing on the server from the moment they are built; setPersisted can
     * change the flag later.
     */
    public DynamoGlobalTable(DynamoDataSource dataSource, GlobalTable globalTable) {
        this.dataSource = dataSource;
        this.globalTable = globalTable;
        this.persisted = true;
    }

    @Override
    public DynamoDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Read straight from the summary object, so it stays fixed even after refreshObject.
     */
    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    @Override
    public String getName() {
        return globalTable.globalTableName();
    }

    @Nullable
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        // The parent is the data source's container; there is no schema or catalog level in
        // between.
        return dataSource.getContainer();
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    /**
     * This and the two getters below all go through getTableDescription, so whichever is read
     * first triggers the remote call and the rest reuse the cached result.
     */
    @Property
    public GlobalTableStatus getTableStatus(DBRProgressMonitor monitor) {
        return getTableDescription(monitor).globalTableStatus();
    }

    @Property
    public Instant getCreationDateTime(DBRProgressMonitor monitor) {
        return getTableDescription(monitor).creationDateTime();
    }

    @Property
    public String getTableArn(DBRProgressMonitor monitor) {
        return getTableDescription(monitor).globalTableArn();
    }

    @Override
    public DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Only the cached description is dropped, and the same instance is returned. The name and
        // the persisted flag are untouched.
        tableDescription = null;
        return this;
    }

    @Override
    public boolean isView() {
        return false;
    }

    /**
     * Package-private lazy loader. The server is asked only while the cache is empty, using the
     * table name as the request key.
     */
    GlobalTableDescription getTableDescription(DBRProgressMonitor monitor) {
        if (tableDescription == null) {
            DescribeGlobalTableResponse dtResponse = dataSource.getClient()
                .describeGlobalTable(DescribeGlobalTableRequest
                    .builder()
                    .globalTableName(getName())
                    .build());
            // A null response leaves the cache null, so the next call sends the request again
            // instead of caching a failure.
            tableDescription = dtResponse == null ? null : dtResponse.globalTableDescription();
        }
        return tableDescription;
    }

    @Override
    public DBSEntityType getEntityType() {
        return DBSEntityType.TABLE;
    }

    @Override
    public List<DynamoTableAttribute> getAttributes(@NotNull DBRProgressMonitor monitor) {
        return null;
    }

    @Nullable
    @Override
    public DynamoTableAttribute getAttribute(@NotNull DBRProgressMonitor monitor, @NotNull String attributeName) {
        return null;
    }

    @Override
    public Collection<? extends DBSTableConstraint> getConstraints(@NotNull DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Override
    public List<? extends DBSTrigger> getTriggers(@NotNull DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Nullable
    @Override
    public Collection<? extends DBSEntityAssociation> getAssociations(@NotNull DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Nullable
    @Override
    public Collection<? extends DBSEntityAssociation> getReferences(@NotNull DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Nullable
    @Override
    public Collection<DynamoTableIndexAbstract> getIndexes(@NotNull DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // For every evaluation context the result is just the quoted table name, with no container
        // prefix.
        return DBUtils.getQuotedIdentifier(this);
    }

    @Override
    public String[] getSupportedFeatures() {
        // Data selection is the only advertised feature.
        return new String[] { FEATURE_DATA_SELECT };
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize) throws DBCException {
        DBCStatistics statistics = new DBCStatistics();
        long startTime = System.currentTimeMillis();

        statistics.addExecuteTime(System.currentTimeMillis() - startTime);
        return statistics;
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBCException {
        return 0;
    }
}
