/*
 * Drives the navigator's table and attribute managers against the local server. New tables are
 * made in memory, given named and typed attributes with key roles, and then saved, which creates
 * them on the server. A separate test deletes an existing table through the manager. newTable
 * calls getAttributes right after creating the table, and addAttribute expects each new
 * attribute's default name to be "Attribute" plus one more than the current count. Each test opens
 * its own data source and shuts it down afterwards.
 */
package com.renritor.db.dynamodb;

import static com.renritor.db.dynamodb.DynamoTestServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.dynamodb.edit.DynamoTableAttributeManager;
import com.renritor.db.dynamodb.edit.DynamoTableManager;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoKeyType;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableAttribute;
import com.renritor.db.dynamodb.model.DynamoValueType;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;

/**
 * Jobs 15 and 16: create a table with its attributes, and delete a table, from the navigator.
 */
class DynamoTableManagerTest {

    private final DynamoTableManager tableManager = new DynamoTableManager();
    private final DynamoTableAttributeManager attributeManager = new DynamoTableAttributeManager();
    private DynamoDataSource dataSource;

    @BeforeEach
    void open() throws DBException {
        dataSource = DynamoTestServer.open();
    }

    @AfterEach
    void close() {
        dataSource.shutdown(MONITOR);
    }

    private DynamoTable newTable() throws DBException {
        DynamoTable table = tableManager.createNewObject(MONITOR, null, dataSource, null, Map.of());
        table.getAttributes(MONITOR);
        return table;
    }

    private void addAttribute(DynamoTable table, String name, DynamoValueType type, DynamoKeyType keyType) throws DBException {
        // The count is read before creation, so the check only holds if each new attribute joins
        // the table's list as it is created: with one attribute present, the next default name is
        // "Attribute2".
        int number = table.getAttributes(MONITOR).size() + 1;
        DynamoTableAttribute attribute = attributeManager.createNewObject(MONITOR, null, table, null, Map.of());
        assertEquals("Attribute" + number, attribute.getName());
        attribute.setName(name);
        attribute.setType(type);
        attribute.setKeyType(keyType);
    }

    @Test
    void createsTableWithPartitionAndSortKey() throws DBException {
        DynamoTable first = newTable();
        DynamoTable second = newTable();
        // Two unsaved tables must get different default names, and an unsaved table must already
        // be found by name through the data source.
        assertNotEquals(first.getName(), second.getName());
        assertSame(second, dataSource.getTable(MONITOR, second.getName()));
        addAttribute(second, "pk", DynamoValueType.STRING, DynamoKeyType.PARTITION);
        addAttribute(second, "sk", DynamoValueType.NUMBER, DynamoKeyType.SORT);
        // Saving must create the table on the server with pk as HASH followed by sk as RANGE.
        tableManager.saveNewObject(MONITOR, dataSource.getDefaultContext(), second, Map.of());

        TableDescription created = DynamoTestServer.client().describeTable(b -> b.tableName(second.getName())).table();
        assertEquals(List.of(KeySchemaElement.builder().attributeName("pk").keyType(KeyType.HASH).build(),
            KeySchemaElement.builder().attributeName("sk").keyType(KeyType.RANGE).build()), created.keySchema());
        // Expects 10 read capacity units, unlike the 5 that DynamoTestServer uses for the tables
        // it creates.
        assertEquals(10L, created.provisionedThroughput().readCapacityUnits());
        assertTrue(second.isPersisted());
        // Once the table is persisted, adding another attribute through the manager is refused.
        assertThrows(DBException.class, () -> attributeManager.createNewObject(MONITOR, null, second, null, Map.of()));
    }

    @Test
    void refusesTableWithoutKey() throws DBException {
        DynamoTable table = newTable();
        addAttribute(table, "plain", DynamoValueType.STRING, null);
        // Saving a table with no key attribute fails with a fixed message, and no table is left on
        // the server.
        DBCException error = assertThrows(DBCException.class,
            () -> tableManager.saveNewObject(MONITOR, dataSource.getDefaultContext(), table, Map.of()));
        assertEquals("Error creating Dynamo table", error.getMessage());
        assertFalse(DynamoTestServer.client().listTables().tableNames().contains(table.getName()));
    }

    @Test
    void deletesTable() throws DBException {
        String name = DynamoTestServer.createKeyTable("drop");
        DynamoTable table = dataSource.getTable(MONITOR, name);
        tableManager.deleteObject(MONITOR, dataSource.getDefaultContext(), table, Map.of());
        assertFalse(DynamoTestServer.client().listTables().tableNames().contains(name));
        // Deleting also drops the table from the data source, so looking it up by name gives null.
        assertNull(dataSource.getTable(MONITOR, name));
    }
}
