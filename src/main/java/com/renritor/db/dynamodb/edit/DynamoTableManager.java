/*
 * Creates and drops DynamoDB tables from the editor by issuing client calls inside persist actions
 * rather than running statement text. A new table starts with a placeholder name and 10 read and
 * 10 write capacity units, and its attributes are edited as child objects before saving. On save,
 * every attribute becomes an attribute definition and each attribute with a key type also becomes
 * a key schema element; the table's provisioned throughput completes the create request. Client
 * failures in either action are wrapped in DBCException.
 */
package com.renritor.db.dynamodb.edit;

import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.struct.SQLTableManager;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;

public class DynamoTableManager extends SQLTableManager<DynamoTable, DynamoDataSource> {

    /**
     * Attributes are the only child type, so they are the only children the editor offers under a
     * table.
     */
    private final static Class<? extends DBSObject>[] CHILD_TYPES = CommonUtils.array(DynamoTableAttribute.class);

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return 4;
    }

    @Override
    public Class<? extends DBSObject>[] getChildTypes() {
        return CHILD_TYPES;

    }

    @Override
    public DBSObjectCache<? extends DBSObject, DynamoTable> getObjectsCache(DynamoTable object)
    {
        return object.getDataSource().getTableCache();
    }

    @Override
    protected DynamoTable createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) {
        // The container must be the DynamoDB data source; any other container fails this cast.
        DynamoDataSource dynamoDataSource = (DynamoDataSource) container;
        DynamoTable newTable = new DynamoTable(dynamoDataSource, "NewTable", false);
        newTable.setReadCapacityUnits(10L);
        newTable.setWriteCapacityUnits(10L);

        // The inherited naming step may replace the "NewTable" placeholder before the table is
        // returned.
        setNewObjectName(monitor, dynamoDataSource, newTable);
        return newTable;
    }

    @Override
    protected void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) {
        final DynamoTable table = command.getObject();
        // The action carries no statement text; the deletion is sent by table name from
        // afterExecute.
        actions.add(new DirectDatabasePersistAction("Drop table") {
            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                try {
                    table.getDataSource().getClient().deleteTable(
                        DeleteTableRequest.builder().tableName(table.getName()).build()
                    );
                } catch (Exception e) {
                    // Any client exception is rethrown as DBCException with the cause kept, so the
                    // save reports the failure.
                    throw new DBCException("Error deleting Dynamo table", e);
                }
            }
        });
    }

    @Override
    protected void addStructObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, StructCreateCommand command, Map<String, Object> options) {
        actions.add(new DirectDatabasePersistAction("Create table") {
            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                // The table is read from the command when the action runs, so edits made after the
                // action was queued are included.
                DynamoTable table = (DynamoTable) command.getObject();

                CreateTableRequest.Builder ctBuilder = CreateTableRequest.builder().tableName(table.getName());

                final List<AttributeDefinition> attributes = new ArrayList<>();
                final List<KeySchemaElement> ksItems = new ArrayList<>();

                // Definitions and key schema elements follow the order in which getAttributes
                // returns the attributes.
                for (DynamoTableAttribute attr : table.getAttributes(monitor)) {
                    attributes.add(AttributeDefinition.builder().attributeName(attr.getName()).attributeType(attr.getType().getType()).build());
                    // Attributes without a key type still get a definition but add nothing to the
                    // key schema.
                    if (attr.getKeyType() != null) {
                        ksItems.add(KeySchemaElement.builder().attributeName(attr.getName()).keyType(attr.getKeyType().getKeyType()).build());
                    }
                }

                ctBuilder.attributeDefinitions(attributes);
                ctBuilder.keySchema(ksItems);
                // Carries the read and write capacities set on the table, 10 and 10 for a table
                // made by createDatabaseObject unless changed.
                ctBuilder.provisionedThroughput(table.getProvisionedThroughput());
                try {
                    table.getDataSource().getClient().createTable(ctBuilder.build());
                } catch (Exception e) {
                    throw new DBCException("Error creating Dynamo table", e);
                }
            }
        });
    }
}
