/*
 * Tests browsing against a shared test server through a single data source, which is opened before
 * all tests and shut down after them. Each test creates its own tables through helper methods and
 * works with the names those methods return. Tables therefore pile up across tests, so most
 * assertions check containment rather than exact lists. The tests also show that newly created
 * server objects only appear once the data source or table is refreshed.
 */
package com.renritor.db.dynamodb;

import static com.renritor.db.dynamodb.DynamoTestServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.dynamodb.model.DynamoBackup;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoGlobalTable;
import com.renritor.db.dynamodb.model.DynamoKeyType;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableAttribute;
import com.renritor.db.dynamodb.model.DynamoTableIndexAbstract;
import com.renritor.db.dynamodb.model.DynamoTableIndexLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.GlobalTableStatus;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;

/**
 * Jobs 2 to 4 and 17: browse tables with their structure, global tables and backups, and find
 * tables by name mask.
 */
class DynamoBrowseTest {

    /**
     * The data source is shared by every test, so tables that one test creates stay visible to the
     * others.
     */
    private static DynamoDataSource dataSource;

    @BeforeAll
    static void open() throws DBException {
        dataSource = DynamoTestServer.open();
    }

    @AfterAll
    static void close() {
        dataSource.shutdown(MONITOR);
    }

    @Test
    void browsesTablesWithKeysIndexesAndStatistics() throws DBException {
        String plain = DynamoTestServer.createKeyTable("plain");
        String sorted = DynamoTestServer.createSortedTable("sorted");
        // One item is put with values for pk, sk, lsk and g.
        DynamoTestServer.putItem(sorted, "pk", "a", "sk", 1, "lsk", "x", "g", "y");

        List<String> names = dataSource.getTables(MONITOR).stream().map(DynamoTable::getName).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of(plain, sorted)));
        // The navigator children must be the same tables as getTables, in the same order.
        assertEquals(names, dataSource.getChildren(MONITOR).stream().map(DBSObject::getName).collect(Collectors.toList()));

        DynamoTable table = dataSource.getTable(MONITOR, sorted);
        // The expected values come from the server's own describeTable response for the same
        // table.
        TableDescription server = DynamoTestServer.client().describeTable(b -> b.tableName(sorted)).table();
        assertEquals(TableStatus.ACTIVE, table.getTableStatus(MONITOR));
        assertEquals(server.tableArn(), table.getTableArn(MONITOR));
        assertEquals(server.itemCount(), table.getRowCount(MONITOR));
        assertEquals(server.tableSizeBytes(), table.getTableSizeBytes(MONITOR));
        // The helper-created table is expected to have 5 read and 5 write capacity units.
        assertEquals(5L, table.getReadCapacityUnits(MONITOR));
        assertEquals(5L, table.getWriteCapacityUnits(MONITOR));

        List<String> attributes = new ArrayList<>();
        for (DynamoTableAttribute attribute : table.getAttributes(MONITOR)) {
            attributes.add(attribute.getName() + ":" + attribute.getKeyType());
        }
        // The key attributes come first with PARTITION and SORT, followed by the non-key index
        // attributes lsk and g, whose key type is null.
        assertEquals(List.of("pk:" + DynamoKeyType.PARTITION, "sk:" + DynamoKeyType.SORT, "lsk:null", "g:null"), attributes);
        assertEquals(List.of("pk", "sk"), table.getKey(MONITOR).getAttributes().stream().map(a -> a.getName()).collect(Collectors.toList()));
        // The primary key must be the first constraint, as the very same object.
        assertSame(table.getKey(MONITOR), table.getConstraints(MONITOR).get(0));

        List<String> indexes = new ArrayList<>();
        for (DynamoTableIndexAbstract index : table.getIndexes(MONITOR)) {
            // Each index is rendered as its kind, its name and its key attributes with their key
            // types, for example "global byG [g:HASH]".
            indexes.add((index instanceof DynamoTableIndexLocal ? "local " : "global ") + index.getName() + " "
                + index.getAttributeReferences(MONITOR).stream().map(c -> c.getName() + ":" + ((DynamoTableIndexAbstract.IndexAttribute) c).getKeyType()).collect(Collectors.toList()));
        }
        // The local index is expected before the global one.
        assertEquals(List.of("local byLsk [pk:HASH, lsk:RANGE]", "global byG [g:HASH]"), indexes);

        // This assumes that no earlier test has collected statistics on the shared data source.
        assertFalse(dataSource.isStatisticsCollected());
        dataSource.collectObjectStatistics(MONITOR, false, false);
        assertTrue(dataSource.isStatisticsCollected());
        assertTrue(dataSource.getTable(MONITOR, plain).hasStatistics());
    }

    @Test
    void refreshReadsTablesAnew() throws DBException {
        // Once the table list is cached, a table created afterwards is not found until the data
        // source is refreshed.
        dataSource.cacheStructure(MONITOR, 0);
        String later = DynamoTestServer.createKeyTable("later");
        assertNull(dataSource.getTable(MONITOR, later));

        dataSource.refreshObject(MONITOR);

        DynamoTable table = dataSource.getTable(MONITOR, later);
        assertEquals(5L, table.getReadCapacityUnits(MONITOR));
        // The server's read capacity becomes 7, yet the table object still reports 5 until the
        // table itself is refreshed.
        DynamoTestServer.client().updateTable(b -> b.tableName(later).provisionedThroughput(t -> t.readCapacityUnits(7L).writeCapacityUnits(5L)));
        assertEquals(5L, table.getReadCapacityUnits(MONITOR));
        table.refreshObject(MONITOR);
        assertEquals(7L, table.getReadCapacityUnits(MONITOR));
    }

    @Test
    void browsesGlobalTablesAndBackups() throws DBException {
        String table = DynamoTestServer.createKeyTable("global");
        // A replica in us-east-1 turns the new table into a global table.
        DynamoTestServer.client().createGlobalTable(b -> b.globalTableName(table).replicationGroup(r -> r.regionName("us-east-1")));
        DynamoTestServer.client().createBackup(b -> b.tableName(table).backupName(table + "_backup"));
        // The refresh makes the new global table and backup visible in their lists.
        dataSource.refreshObject(MONITOR);

        DynamoGlobalTable globalTable = dataSource.getGlobalTables(MONITOR).stream()
            .filter(t -> t.getName().equals(table)).findFirst().orElseThrow();
        assertEquals(GlobalTableStatus.ACTIVE, globalTable.getTableStatus(MONITOR));
        assertTrue(globalTable.getTableArn(MONITOR).endsWith(":global-table/" + table));
        assertNotNull(globalTable.getCreationDateTime(MONITOR));

        DynamoBackup backup = dataSource.getBackups(MONITOR).stream()
            .filter(b -> b.getTableName().equals(table)).findFirst().orElseThrow();
        assertEquals(table + "_backup", backup.getName());
        // The backup status is compared as the string "AVAILABLE".
        assertEquals("AVAILABLE", backup.getBackupStatus());
        assertNotNull(backup.getBackupArn());
        assertNotNull(backup.getBackupSizeBytes());
    }

    @Test
    void findsTablesByNameMask() throws DBException {
        // The mask "us%" should match the names starting with usmask and USMASK when case is
        // ignored, but not the one starting with maskus.
        String lower = DynamoTestServer.createKeyTable("usmask");
        String upper = DynamoTestServer.createKeyTable("USMASK");
        String other = DynamoTestServer.createKeyTable("maskus");
        dataSource.refreshObject(MONITOR);
        DBSStructureAssistant.ObjectsSearchParams params = new DBSStructureAssistant.ObjectsSearchParams("us%");

        List<String> found = findNames(params);
        assertTrue(found.containsAll(List.of(lower, upper)));
        assertFalse(found.contains(other));

        // With case sensitivity on, only the lowercase prefix may match, so every result must
        // start with "us".
        params.setCaseSensitive(true);
        found = findNames(params);
        assertTrue(found.contains(lower));
        assertFalse(found.contains(upper));
        assertTrue(found.stream().allMatch(name -> name.startsWith("us")));
    }

    @SuppressWarnings("unchecked")
    private static List<String> findNames(DBSStructureAssistant.ObjectsSearchParams params) throws DBException {
        // The structure assistant is obtained as an adapter of the data source, which is why the
        // unchecked cast is suppressed.
        DBSStructureAssistant<org.jkiss.dbeaver.model.exec.DBCExecutionContext> assistant = dataSource.getAdapter(DBSStructureAssistant.class);
        return assistant.findObjectsByMask(MONITOR, dataSource.getDefaultContext(), params).stream()
            .map(DBSObjectReference::getName).collect(Collectors.toList());
    }
}
