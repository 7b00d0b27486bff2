/*
 * Represents one DynamoDB table as a browsable, editable data container, with its metadata loaded
 * lazily from a single DescribeTable call. The cached TableDescription is the shared state: the
 * statistics getters read from it, and so do the attribute cache, the key and the local and global
 * index lists. refreshObject clears all of these so that the next read fetches them again. Reads
 * go through a scan or a query statement, and writes go through batches of put, update and delete
 * statements. When a key value or a whole document changes, the item is written again and the old
 * one is deleted. findDocument fetches one item by its key values with GetItem.
 */
package com.renritor.db.dynamodb.model;

import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.exec.DynamoBaseStatement;
import com.renritor.db.dynamodb.exec.DynamoDeleteStatement;
import com.renritor.db.dynamodb.exec.DynamoPutStatement;
import com.renritor.db.dynamodb.exec.DynamoQueryStatement;
import com.renritor.db.dynamodb.exec.DynamoScanStatement;
import com.renritor.db.dynamodb.exec.DynamoSession;
import com.renritor.db.dynamodb.exec.DynamoUpdateStatement;
import com.renritor.model.document.DBAbstractDocumentContainer;
import com.renritor.model.document.data.DBAbstractDocument;
import com.renritor.model.document.data.DBMapValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPObjectStatistics;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDocument;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCFeatureNotSupportedException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.impl.data.ExecuteBatchImpl;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSDocumentLocator;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.BasicObjectCache;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingModeSummary;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndexDescription;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;

/**
 * The persisted flag decides whether the table may be described on the server; a table that is
 * still being created never issues DescribeTable and works from an empty description.
 */
public class DynamoTable extends DBAbstractDocumentContainer<DynamoDataSource> implements DBSDataManipulator, DBSDocumentLocator, DBPSaveableObject, DBPNamedObject2, DBPRefreshableObject, DBPObjectStatistics
{

    private static final Log log = Log.getLog(DynamoTable.class);

    private String tableName;
    private boolean persisted;
    /**
     * Built by getKey from the description's key schema; it stays null until first use, under
     * forced cache usage, for an unpersisted table, and after refreshObject.
     */
    private volatile DynamoTableKey key;
    private final AttributeCache attributeCache = new AttributeCache();
    /**
     * These lists are assigned only after they are fully built, so a concurrent reader sees either
     * null or a complete list, never a partly filled one.
     */
    private volatile List<DynamoTableIndexLocal> localIndexes;
    private volatile List<DynamoTableIndexGlobal> globalIndexes;
    /**
     * Null means not loaded yet; hasStatistics and getStatObjectSize read this field directly and
     * never trigger a DescribeTable call.
     */
    private volatile TableDescription tableDescription;
    /**
     * Capacity values are filled from the description by their getters on a persisted table, or
     * set by the setters while editing; getProvisionedThroughput reads these fields as they stand.
     */
    private Long readCapacityUnits;
    private Long writeCapacityUnits;

    /**
     * Pass persisted as false for a table that does not exist on the server yet; most lazy loaders
     * then skip the server and return empty or null results.
     */
    public DynamoTable(DynamoDataSource dataSource, String tableName, boolean persisted)
    {
        super(dataSource);
        this.tableName = tableName;
        this.persisted = persisted;
    }

    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public void setName(String newName) {
        // Only the local name changes here; the new name is used by later DescribeTable, GetItem
        // and query calls.
        this.tableName = newName;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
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

    /**
     * Every statistics getter goes through getTableDescription, so on a persisted table the first
     * call costs one DescribeTable request and later calls reuse the cached description until
     * refreshObject.
     */
    @Property(viewable = true, order = 40)
    public TableStatus getTableStatus(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).tableStatus();
    }
    @Property(viewable = true, category = "Statistics", order = 41)
    public Instant getCreationDateTime(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).creationDateTime();
    }
    @Property(viewable = true, order = 42)
    public String getTableArn(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).tableArn();
    }
    @Property(viewable = true, category = "Statistics", order = 43)
    public String getLatestStreamArn(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).latestStreamArn();
    }
    @Property(viewable = true, category = "Statistics", order = 44)
    public String getLatestStreamLabel(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).latestStreamLabel();
    }
    @Property(viewable = true, order = 50)
    public String getTableId(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).tableId();
    }
    @Property(viewable = true, category = "Statistics", order = 51)
    public Long getTableSizeBytes(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).tableSizeBytes();
    }
    @Property(viewable = true, category = "Statistics", order = 52)
    public Long getRowCount(DBRProgressMonitor monitor) throws DBCException {
        return getTableDescription(monitor).itemCount();
    }
    @Property(viewable = true, category = "Statistics", order = 53)
    public String getBillingModeSummary(DBRProgressMonitor monitor) throws DBCException {
        BillingModeSummary billingModeSummary = getTableDescription(monitor).billingModeSummary();
        // The billing summary can be absent from the description, so null is passed through rather
        // than dereferenced.
        return billingModeSummary == null ? null : billingModeSummary.billingModeAsString();
    }

    @Property(viewable = true, editable = true, order = 60)
    public Long getReadCapacityUnits(DBRProgressMonitor monitor) throws DBCException {
        // The isPersisted check keeps a new table from reading the empty description, whose
        // throughput is unset; a value set through the setter is never overwritten by the server
        // value.
        if (readCapacityUnits == null && isPersisted()) {
            readCapacityUnits = getTableDescription(monitor).provisionedThroughput().readCapacityUnits();
        }
        return readCapacityUnits;
    }

    public void setReadCapacityUnits(Long readCapacityUnits) {
        this.readCapacityUnits = readCapacityUnits;
    }

    @Property(viewable = true, editable = true, order = 61)
    public Long getWriteCapacityUnits(DBRProgressMonitor monitor) throws DBCException {
        if (writeCapacityUnits == null && isPersisted()) {
            writeCapacityUnits = getTableDescription(monitor).provisionedThroughput().writeCapacityUnits();
        }
        return writeCapacityUnits;
    }

    public void setWriteCapacityUnits(Long writeCapacityUnits) {
        this.writeCapacityUnits = writeCapacityUnits;
    }

    /**
     * The fields are read directly, without the lazy getters, so on a persisted table a value the
     * getters never loaded or the setters never set goes into the builder as null.
     */
    public ProvisionedThroughput getProvisionedThroughput() throws DBCException {
        return ProvisionedThroughput.builder()
            .readCapacityUnits(readCapacityUnits)
            .writeCapacityUnits(writeCapacityUnits)
            .build();
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Both capacity fields are cleared before the getter call below; otherwise the getter
        // would keep the old cached value and skip the reload.
        tableDescription = null;
        readCapacityUnits = null;
        writeCapacityUnits = null;
        // Only read capacity is reloaded here; write capacity is reloaded by its getter.
        getReadCapacityUnits(monitor);
        // The derived caches are dropped after the description, so each is rebuilt from the new
        // description the next time it is requested.
        attributeCache.clearCache();
        localIndexes = null;
        globalIndexes = null;
        key = null;
        return this;
    }

    /**
     * Package-private, so that the key, index and attribute classes can reuse the same cached
     * description and avoid their own DescribeTable calls.
     */
    TableDescription getTableDescription(DBRProgressMonitor monitor) throws DBCException {
        if (!persisted) {
            // An unpersisted table gets a fresh empty description on every call, which overwrites
            // any cache; its getters therefore yield empty or null values and no request is sent.
            tableDescription = TableDescription.builder()
                .build();
        }
        if (tableDescription == null) {
            try {
                DescribeTableResponse dtResponse = this.getDataSource().getClient().describeTable(
                    DescribeTableRequest.builder()
                        .tableName(tableName)
                        .build());
                // A null response leaves the cache null, so the next call tries the request again.
                tableDescription = dtResponse == null ? null : dtResponse.table();
            } catch (Exception e) {
                throw new DBCException("Error reading table attributes", e);
            }
        }
        return tableDescription;
    }

    @Override
    public DBSEntityType getEntityType() {
        return DBSEntityType.TABLE;
    }

    public AttributeCache getAttributeCache() {
        return attributeCache;
    }

    public List<DynamoTableAttribute> getAttributes(DBRProgressMonitor monitor) throws DBCException {
        // Under forced cache usage only what is already cached is returned, which may be an empty
        // list, and no DescribeTable request is made.
        return monitor.isForceCacheUsage() ?
            attributeCache.getCachedObjects() :
            attributeCache.getAllObjects(monitor, this);
    }

    @Override
    public DBSEntityAttribute getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBCException {
        // The attribute cache only knows the attributes declared in the table description; any
        // other name is resolved by the parent container's lookup.
        DynamoTableAttribute attr = (DynamoTableAttribute) DBUtils.findObject(getAttributes(monitor), attributeName);
        if (attr != null) {
            return attr;
        }
        return super.getAttribute(monitor, attributeName);
    }

    @Override
    public List<DynamoTableKey> getConstraints(DBRProgressMonitor monitor) throws DBException {
        // A missing key, for example on an unpersisted table or before loading under forced cache
        // usage, gives an empty constraint list rather than null.
        DynamoTableKey key = getKey(monitor);
        return key == null ?
            Collections.<DynamoTableKey>emptyList() :
            Collections.singletonList(key);
    }

    public DynamoTableKey getKey(DBRProgressMonitor monitor) throws DBException {
        // The key is loaded only once per refresh; later calls return the cached object even under
        // forced cache usage.
        if (key == null && persisted && !monitor.isForceCacheUsage()) {
            key = new DynamoTableKey(monitor, this, getTableDescription(monitor).keySchema());
        }
        return key;
    }

    @Override
    public Collection<DynamoTableIndexAbstract> getIndexes(DBRProgressMonitor monitor) throws DBException {
        List<DynamoTableIndexAbstract> allIndexes = new ArrayList<>();
        // Local indexes come first and global ones after, each in the order of the table
        // description.
        allIndexes.addAll(getLocalIndexes(monitor));
        allIndexes.addAll(getGlobalIndexes(monitor));
        return allIndexes;
    }

    public List<DynamoTableIndexLocal> getLocalIndexes(DBRProgressMonitor monitor) throws DBException {
        if (localIndexes == null) {
            List<DynamoTableIndexLocal> tmp = new ArrayList<>();
            // Each index object receives the monitor and this table, so it can resolve its own
            // details against the same description.
            for (LocalSecondaryIndexDescription indexDef : getTableDescription(monitor).localSecondaryIndexes()) {
                tmp.add(new DynamoTableIndexLocal(monitor, this, indexDef));
            }
            localIndexes = tmp;
        }
        return localIndexes;
    }

    public List<DynamoTableIndexGlobal> getGlobalIndexes(DBRProgressMonitor monitor) throws DBException {
        if (globalIndexes == null) {
            List<DynamoTableIndexGlobal> tmp = new ArrayList<>();
            for (GlobalSecondaryIndexDescription indexDef : getTableDescription(monitor).globalSecondaryIndexes()) {
                tmp.add(new DynamoTableIndexGlobal(monitor, this, indexDef));
            }
            globalIndexes = tmp;
        }
        return globalIndexes;
    }

    @Override
    public String[] getSupportedFeatures() {
        // Truncation is deliberately missing from this list, which matches truncateData rejecting
        // the operation.
        return new String[]{
            "data.select",
            "data.count",
            "data.filter",
            "data.insert",
            "data.update",
            "data.delete",
        };
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter, long firstRow, long maxRows, long flags, int fetchSize) throws DBCException
    {
        DBCStatistics statistics = new DBCStatistics();

        // The time measured here covers building, executing and fetching, so the recorded execute
        // time includes the fetching of all rows.
        final long startTime = System.currentTimeMillis();

        // Execute query
        try (DynamoBaseStatement scanStatement = createTableStatement((DynamoSession) session, source, dataFilter, firstRow, maxRows)) {
            // Execute statement
            statistics.setQueryText(scanStatement.getQueryString());
            // The query text is recorded before execution, so the statistics carry the statement
            // text even if execution throws.
            scanStatement.executeStatement();

            DBCResultSet resultSet = scanStatement.openResultSet();
            // A statement that opens no result set is simply skipped, which leaves the statistics
            // with no fetched rows.
            if (resultSet != null) {
                try (DBCResultSet set = resultSet) {
                    // Start fetch workflow
                    DBDDataReceiver.startFetchWorkflow(dataReceiver, session, resultSet, firstRow, maxRows);
                    // Read all rows
                    DBDDataReceiver.fetchRowsWithStatistics(dataReceiver, session, resultSet, statistics);
                }
            }
        } catch (DBException e) {
            throw new DBCException("Error reading table data", e, session.getExecutionContext());
        }

        // This point is reached only on success; a failure is rethrown with the session's
        // execution context attached, and no time is recorded.
        statistics.addExecuteTime(System.currentTimeMillis() - startTime);

        return statistics;
    }

    private DynamoBaseStatement createTableStatement(DynamoSession session, DBCExecutionSource source, DBDDataFilter dataFilter, long firstRow, long maxRows) throws DBException {
        // Filter conditions are executed as a query, otherwise the table is scanned
        final DynamoBaseStatement statement;
        // For example, a filter with the condition pk = 'a' on a table named Orders produces
        // SELECT * FROM followed by the quoted name Orders, WHERE, and then the condition text
        // that SQLUtils renders.
        if (dataFilter != null && dataFilter.hasConditions()) {
            final StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ").append(DBUtils.getQuotedIdentifier(this)).append(" WHERE ");
            // The conditions are rendered inline into the text, not bound as parameters, so the
            // query statement receives a finished string.
            SQLUtils.appendConditionString(dataFilter, getDataSource(), null, query, true);
            statement = new DynamoQueryStatement(session, query.toString());
        } else {
            statement = new DynamoScanStatement(session, this);
            ((DynamoScanStatement) statement).setDataFilter(dataFilter);
        }
        // Source and limits are applied to both kinds of statement, so paging by firstRow and
        // maxRows works the same for a scan and for a filtered query.
        statement.setStatementSource(source);
        statement.setLimit(firstRow, maxRows);

        return statement;
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBException
    {
        // Counting is done by a query-type statement prepared through the session, not by the scan
        // path used in readData.
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ").append(DBUtils.getQuotedIdentifier(this));
        try {
            // Only the condition builder's failure is rewrapped here with the session context;
            // failures from executing the statement propagate as thrown.
            SQLUtils.appendQueryConditions(getDataSource(), query, null, dataFilter);
        } catch (DBException e) {
            throw new DBCException("Can't generate query conditions", e, session.getExecutionContext());
        }

        try (DBCStatement dbStat = session.prepareStatement(DBCStatementType.QUERY, query.toString(), false, false, false)) {
            dbStat.executeStatement();
            try (DBCResultSet resultSet = dbStat.openResultSet()) {
                // Only the first column of the first row is read; the count text has one column,
                // so a larger result is not expected.
                if (resultSet.nextRow()) {
                    return CommonUtils.toLong(resultSet.getAttributeValue(0));
                }
            }
        }
        // When the result has no rows, -1 is returned instead of a count.
        return -1;
    }

    @Override
    public ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, DBCExecutionSource source, Map<String, Object> options) throws DBCException
    {
        final DynamoSession dynamoSession = (DynamoSession) session;
        // Each batched row is turned into a put statement that receives the batch's attribute
        // array and that row's values.
        return new ExecuteBatchImpl(attributes, null, false) {
            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributes, Map<String, Object> options) throws DBCException {
                // Inside this method the parameter named attributes holds the row values and
                // shadows the field, so this.attributes refers to the batch's attribute array.
                return new DynamoPutStatement(dynamoSession, source, DynamoTable.this, this.attributes, attributes);
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributes) throws DBCException {
                ((DynamoPutStatement)statement).setRowValues(attributes);
            }
        };
    }

    @Override
    public ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes, DBDDataReceiver keysReceiver, DBCExecutionSource source) throws DBException
    {
        // A replace happens when the single edited attribute is also the single key attribute and
        // is a whole document, as when a document is edited as one value; add then receives the
        // new document followed by the old one.
        final boolean updateByReplace = (updateAttributes.length == 1 && keyAttributes.length == 1 && updateAttributes[0] == keyAttributes[0])
                && (updateAttributes[0].getDataKind() == DBPDataKind.DOCUMENT);
        // Changing a key attribute cannot be done by an in-place update, so such edits also take
        // the write-then-delete path below.
        boolean recreateRequired = updateByReplace || hasKeyAttribute(session, updateAttributes);
        if (!recreateRequired) {
            final DynamoSession dynamoSession = (DynamoSession) session;
            // Row values arrive as the update values followed by the key values, and the
            // concatenated attribute array keeps the same order so that the update statement can
            // split them.
            DBSAttributeBase[] attributes = ArrayUtils.concatArrays(updateAttributes, keyAttributes);
            return new ExecuteBatchImpl(attributes, null, false) {
                @Override
                protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributes, Map<String, Object> options) throws DBCException {
                    DynamoUpdateStatement statement = new DynamoUpdateStatement(dynamoSession, source, DynamoTable.this, updateAttributes, keyAttributes, attributes);
                    statement.setStatementSource(source);
                    return statement;
                }

                @Override
                protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributes) throws DBCException {
                    ((DynamoUpdateStatement)statement).setRowValues(attributes);
                }
            };
        } else {
            // Whole document or key attributes change: the item is written anew and the old one deleted
            return new ExecuteBatch() {
                // The insert batch uses the key attributes as its columns, because the row it
                // receives is always one whole document.
                private final ExecuteBatch insertBatch = insertData(session, keyAttributes, null, source, Collections.emptyMap());
                private final ExecuteBatch deleteBatch = deleteData(session, keyAttributes, source);

                @Override
                public ExecuteBatch add(Object[] attributeValues) throws DBCException {
                    if (updateByReplace) {
                        // Only the new document is written; a put under an unchanged key needs no
                        // delete afterwards.
                        insertBatch.add(Arrays.copyOfRange(attributeValues, 0, 1));
                        // The delete is queued only when a key value in the new document differs
                        // from the old one, so the old item is removed only when the put created
                        // an item under a different key.
                        if (hasKeyModified(session, attributeValues[0], attributeValues[1])) {
                            log.info("InsertItem and DeleteItem were used due to key update");
                            deleteBatch.add(Arrays.copyOfRange(attributeValues, 1, 2));
                        }
                    } else {
                        log.info("InsertItem and DeleteItem were used due to key update");
                        // For example, with update attributes pk and title, add receives the
                        // values newPk, newTitle and the document, so keyValues holds just the
                        // original document.
                        Object[] keyValues = Arrays.copyOfRange(attributeValues, updateAttributes.length, attributeValues.length);
                        // The new item is the original document with the edited values applied; a
                        // null value removes the attribute, as an update does.
                        DynamoDocument newDocument = ((DynamoDocument) keyValues[0]).copy();
                        for (int i = 0; i < updateAttributes.length; i++) {
                            // Each edited attribute is applied as a top-level entry; a non-null
                            // value replaces the existing entry of that name after conversion to a
                            // DynamoDB attribute value.
                            if (DBUtils.isNullValue(attributeValues[i])) {
                                newDocument.getRawValue().remove(updateAttributes[i].getName());
                            } else {
                                newDocument.getRawValue().put(updateAttributes[i].getName(), DynamoDBUtils.getAttributeValueFromPOJO(attributeValues[i]));
                            }
                        }
                        insertBatch.add(new Object[]{newDocument});
                        // The comparison is with the original document, so edits that leave every
                        // key value unchanged queue only the insert.
                        if (hasKeyModified(session, newDocument, keyValues[0])) {
                            deleteBatch.add(keyValues);
                        }
                    }
                    return this;
                }

                @Override
                public DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBException {
                    DBCStatistics stats = new DBCStatistics();
                    // Inserts run before deletes; if an insert throws, the delete batch is never
                    // executed, so the old item stays in place.
                    stats.accumulate(insertBatch.execute(session, options));
                    stats.accumulate(deleteBatch.execute(session, options));
                    return stats;
                }

                @Override
                public void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
                    insertBatch.generatePersistActions(session, actions, options);
                    deleteBatch.generatePersistActions(session, actions, options);
                }

                @Override
                public void close() {
                    insertBatch.close();
                    deleteBatch.close();
                }
            };
        }
    }

    /**
     * Returns true only when both values are documents and some non-null top-level entry of the
     * new document names a key attribute whose value is not equal to the old document's value; all
     * other input gives false.
     */
    private boolean hasKeyModified(DBCSession session, Object newObj, Object rawObj) throws DBCException {
        if (newObj instanceof DBAbstractDocument && rawObj instanceof DBAbstractDocument) {
            DynamoTableKey key = getKeyInternal(session);
            DBMapValue<?> newMap = ((DBAbstractDocument) newObj).getRootNode();
            DBMapValue<?> rawMap = ((DBAbstractDocument) rawObj).getRootNode();
            for (Map.Entry<String, Object> newEntry : newMap.getRawValue().entrySet()) {
                // A key attribute whose new value is null is skipped rather than counted as a
                // change, and entries that are not key attributes are ignored.
                if (newEntry.getValue() != null && key.containsAttribute(newEntry.getKey())
                    && !newEntry.getValue().equals(rawMap.getAttributeValue(newEntry.getKey()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any update attribute's name belongs to the table key, so editing a
     * key attribute sends the update down the write-then-delete path.
     */
    private boolean hasKeyAttribute(DBCSession session, DBSAttributeBase[] updateAttributes) throws DBCException {
        DynamoTableKey key = getKeyInternal(session);
        boolean recreateRequired = false;
        for (DBSAttributeBase updAttr : updateAttributes) {
            if (key.containsAttribute(updAttr.getName())) {
                recreateRequired = true;
                break;
            }
        }
        return recreateRequired;
    }

    private DynamoTableKey getKeyInternal(DBCSession session) throws DBCException {
        try {
            // getKey throws DBException, which is narrowed here so that methods declared with
            // DBCException, such as the batch's add, can use it.
            return getKey(session.getProgressMonitor());
        } catch (DBException e) {
            throw new DBCException("Unable to get key info", e);
        }
    }

    @Override
    public ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source) throws DBCException
    {
        final DynamoSession dynamoSession = (DynamoSession) session;
        // Each row's values are the key attribute values, which the delete statement uses to
        // identify the item to remove.
        return new ExecuteBatchImpl(keyAttributes, null, true) {
            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributes, Map<String, Object> options) throws DBCException {
                return new DynamoDeleteStatement(dynamoSession, source, DynamoTable.this, this.attributes, attributes);
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributes) throws DBCException {
                ((DynamoDeleteStatement)statement).setRowValues(attributes);
            }
        };
    }

    @Override
    public DBCStatistics truncateData(DBCSession session, DBCExecutionSource source) throws DBCException {
        // Truncation always fails with a feature-not-supported error and sends no request.
        throw new DBCFeatureNotSupportedException();
    }

    @Override
    public boolean hasStatistics() {
        // Statistics count as available only after a description has been loaded, for example by a
        // property read or by refreshObject on a persisted table.
        return tableDescription != null;
    }

    @Override
    public long getStatObjectSize() {
        // Without a loaded description the size is reported as 0, without making a server call.
        return tableDescription == null ? 0 : CommonUtils.toLong(tableDescription.tableSizeBytes());
    }

    /**
     * Inner class so that it can reach the table's persisted flag and its shared description; its
     * contents are filled only by getAllObjects and cleared by refreshObject.
     */
    public class AttributeCache extends BasicObjectCache<DynamoTable, DynamoTableAttribute> {
        @Override
        public List<DynamoTableAttribute> getAllObjects(DBRProgressMonitor monitor, DynamoTable table) throws DBCException {
            // Once the cache is full, later calls return the same list without reading the
            // description again, until clearCache resets it.
            if (!isFullyCached()) {
                List<DynamoTableAttribute> attrList = new ArrayList<>();
                // An unpersisted table caches an empty list, so after the table is saved the cache
                // must be cleared before its attributes can appear.
                if (DynamoTable.this.isPersisted()) {
                    TableDescription tableDescription = DynamoTable.this.getTableDescription(monitor);

                    for (AttributeDefinition attrDef : tableDescription.attributeDefinitions()) {
                        attrList.add(new DynamoTableAttribute(table, attrDef));
                    }
                    // Key types are matched to attributes by name; an attribute that is not named
                    // in the key schema keeps its default key type.
                    List<KeySchemaElement> keySchema = tableDescription.keySchema();
                    for (KeySchemaElement ksItem : keySchema) {
                        for (DynamoTableAttribute attr : attrList) {
                            if (CommonUtils.equalObjects(ksItem.attributeName(), attr.getName())) {
                                attr.setKeyType(DynamoKeyType.getByKeyType(ksItem.keyType()));
                            }
                        }
                    }
                }
                // The list is cached even when it is empty, which marks the cache as fully loaded.
                setCache(attrList);
            }
            return getCachedObjects();
        }
    }

    @Override
    public DBDDocument findDocument(DBCSession session, Map<String, Object> key, Map<String, Object> metaData) throws DBException {
        // The key map follows the order of the table key's attributes, for example partition key
        // first and then sort key, and reads each value from the passed key map by attribute name.
        DynamoTableKey tableKey = getKey(session.getProgressMonitor());
        Map<String, AttributeValue> keyValues = new LinkedHashMap<>();
        for (DynamoTableKey.KeyAttribute ka : tableKey.getAttributes()) {
            Object keyAttrValue = key.get(ka.getName());
            // Numeric key attributes are converted as numbers and all others by their JSON value,
            // so that the GetItem key types match the table's key types.
            keyValues.put(ka.getName(),
                DynamoDBUtils.getAttributeValueFromJson(keyAttrValue,
                    ka.getAttribute().getDataKind() == DBPDataKind.NUMERIC));
        }
        GetItemRequest itemRequest = GetItemRequest.builder()
            .tableName(getName()).key(keyValues)
            .build();
        // Any error from the client propagates from here unwrapped, unlike DescribeTable errors,
        // which getTableDescription wraps.
        GetItemResponse getItemResponse = getDataSource().getClient().getItem(itemRequest);
        Map<String, AttributeValue> item = getItemResponse.item();
        // An item not found comes back as a null document. The SDK then gives an empty map, not
        // null, so hasItem tells whether the item exists.
        if (getItemResponse.hasItem()) {
            return new DynamoDocument(getDataSource(), this, item);
        }
        return null;
    }

    @Override
    public boolean isDocumentValid(DBDDocument documentId) throws DBException {
        // A document is treated as valid only when it carries a document id; its content is not
        // checked.
        return documentId.getDocumentId() != null;
    }
}
