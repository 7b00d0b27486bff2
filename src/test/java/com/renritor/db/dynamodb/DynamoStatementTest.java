/*
 * Runs SQL and JSON request text through the session's prepareStatement path, as the SQL editor
 * does, against a table keyed by the string "pk" and the number "sk". Setup stores four items
 * under pk "a" with sk 1 to 4 and x = 3 × sk, plus one item under pk "b" with x 100. The run
 * helper collects the first column of each result row, with documents unwrapped to raw maps, and
 * getItem reads one item straight from the server. The tests cover key queries, scans,
 * projections, offsets, counts, refused SQL forms, and INSERT, UPDATE, DELETE and DROP.
 */
package com.renritor.db.dynamodb;

import static com.renritor.db.dynamodb.DynamoTestServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.exec.DynamoDropStatement;
import com.renritor.db.dynamodb.exec.DynamoSession;
import com.renritor.db.dynamodb.model.DynamoDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Jobs 6 to 10: statements run from the SQL editor.
 */
class DynamoStatementTest {

    private DynamoDataSource dataSource;
    private DynamoSession session;
    private String table;

    @BeforeEach
    void open() throws DBException {
        table = DynamoTestServer.createSortedTable("stmt");
        for (int sk = 1; sk <= 4; sk++) {
            // sk * 3 gives x = 3, 6, 9, 12 for sk 1 to 4.
            DynamoTestServer.putItem(table, "pk", "a", "sk", sk, "x", sk * 3, "label", "item " + sk);
        }
        DynamoTestServer.putItem(table, "pk", "b", "sk", 1, "x", 100, "label", "item b");
        dataSource = DynamoTestServer.open();
        session = DynamoTestServer.session(dataSource);
    }

    @AfterEach
    void close() {
        session.close();
        dataSource.shutdown(MONITOR);
    }

    /**
     * Runs the text as the SQL editor does; the first column of every row, items as raw maps.
     */
    private List<Object> run(String text) throws DBException {
        List<Object> rows = new ArrayList<>();
        // try-with-resources closes the statement even when execution throws, which the refusal
        // tests depend on.
        try (DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, text, false, false, false)) {
            statement.executeStatement();
            DBCResultSet resultSet = statement.openResultSet();
            // With a null result set, the loop is skipped and run returns an empty list rather
            // than throwing.
            while (resultSet != null && resultSet.nextRow()) {
                Object value = resultSet.getAttributeValue(0);
                // Unwrapping documents to raw maps lets rows compare equal to maps built with
                // DynamoTestServer.item.
                rows.add(value instanceof DynamoDocument ? ((DynamoDocument) value).getRawValue() : value);
            }
        }
        return rows;
    }

    private Map<String, AttributeValue> getItem(String pk, int sk) {
        return DynamoTestServer.client().getItem(b -> b.tableName(table)
            .key(Map.of("pk", AttributeValue.fromS(pk), "sk", AttributeValue.fromN(String.valueOf(sk))))).item();
    }

    @Test
    void runsQueriesScansAndCounts() throws DBException {
        List<Object> byKey = run("SELECT * FROM " + table + " WHERE pk = 'b'");
        assertEquals(List.of(DynamoTestServer.item("pk", "b", "sk", 1, "x", 100, "label", "item b")), byKey);

        // The leading comment line and the quoted table name must be accepted. Four items have x >
        // 5 (6, 9, 12 and 100), so LIMIT 2 must cut the result to two.
        List<Object> scanned = run("-- projection\nSELECT label, x FROM \"" + table + "\" WHERE x > 5 LIMIT 2");
        assertEquals(2, scanned.size());
        for (Object item : scanned) {
            // Each projected row must hold exactly label and x, in the order of the select list.
            assertEquals(List.of("label", "x"), new ArrayList<>(((Map<?, ?>) item).keySet()));
            assertTrue(Integer.parseInt(((Map<String, AttributeValue>) item).get("x").n()) > 5);
        }

        // LIMIT 1, 2 means skip one and take two: under pk "a" in sk order, it skips sk 1 and
        // returns sk 2 and 3.
        assertEquals(List.of(DynamoTestServer.item("pk", "a", "sk", 2, "x", 6, "label", "item 2"),
            DynamoTestServer.item("pk", "a", "sk", 3, "x", 9, "label", "item 3")), run("SELECT * FROM " + table + " WHERE pk = 'a' LIMIT 1, 2"));

        // COUNT(*) comes back as one row holding a Long: all five items.
        assertEquals(List.of(5L), run("SELECT COUNT(*) FROM " + table));
        // A key range of sk 2 to 3 under pk "a" counts two items.
        assertEquals(List.of(2L), run("SELECT COUNT(*) FROM " + table + " WHERE pk = 'a' AND sk >= 2 AND sk <= 3"));

        // The JSON request form accepts a typed value {"S": "a"} and a bare 3; pk "a" with sk > 3
        // leaves only sk 4.
        List<Object> json = run("{\"TableName\": \"" + table + "\", \"KeyConditionExpression\": \"pk = :p AND sk > :s\","
            + " \"ExpressionAttributeValues\": {\":p\": {\"S\": \"a\"}, \":s\": 3}}");
        assertEquals(List.of(DynamoTestServer.item("pk", "a", "sk", 4, "x", 12, "label", "item 4")), json);
    }

    @Test
    void countsByKeyPastTheFirstScanPage() throws DBException {
        // A scan page ends at 1 MB, which four of these items pass
        for (int n = 1; n <= 5; n++) {
            // Five items of 300,000 characters each push the scan past one page, so the item read
            // last may sit on a later page.
            DynamoTestServer.putItem(table, "pk", "big" + n, "sk", 1, "blob", "x".repeat(300_000));
        }
        List<Map<String, AttributeValue>> all = new ArrayList<>();
        DynamoTestServer.client().scanPaginator(b -> b.tableName(table)).items().forEach(all::add);
        // The item last in full paginated scan order; a count by its full key must still find
        // exactly one.
        String lastKey = all.get(all.size() - 1).get("pk").s();
        assertEquals(List.of(1L), run("SELECT COUNT(*) FROM " + table + " WHERE pk = '" + lastKey + "' AND sk = 1"));
    }

    @Test
    void refusesUnsupportedQueries() {
        // Each refused form must fail with a DBCException carrying a fixed message.
        assertEquals("JOINs are not supported", assertThrows(DBCException.class,
            () -> run("SELECT * FROM " + table + " t JOIN other o ON t.pk = o.pk")).getMessage());
        assertEquals("HAVING is not supported", assertThrows(DBCException.class,
            () -> run("SELECT pk FROM " + table + " GROUP BY pk HAVING COUNT(*) > 1")).getMessage());
        assertEquals("DynamoDB table 'missing' not found", assertThrows(DBCException.class,
            () -> run("SELECT * FROM missing")).getMessage());
        // Only the start of this message is fixed; the rest is not checked.
        assertTrue(assertThrows(DBCException.class, () -> run("SELECT pk + 1 FROM " + table)).getMessage()
            .startsWith("Unsupported select expression"));
        assertEquals("Bad LIMIT clause", assertThrows(DBCException.class,
            () -> run("SELECT * FROM " + table + " LIMIT ?")).getMessage());
        // INSERT without a column list is refused with the generic message.
        assertEquals("Unsupported SQL query", assertThrows(DBCException.class,
            () -> run("INSERT INTO " + table + " VALUES ('c', 1)")).getMessage());
    }

    @Test
    void insertsItemLeavingNullsOut() throws DBException {
        // The NULL column "gone" must be left out of the stored item, while true becomes BOOL and
        // 7 becomes N.
        run("INSERT INTO " + table + " (pk, sk, label, gone, flag) VALUES ('c', 7, 'new', NULL, true)");
        assertEquals(Map.of("pk", AttributeValue.fromS("c"), "sk", AttributeValue.fromN("7"),
            "label", AttributeValue.fromS("new"), "flag", AttributeValue.fromBool(true)), getItem("c", 7));
    }

    @Test
    void updatesWithSetAndRemove() throws DBException {
        // x = NULL removes x, and 1.5 is stored as N "1.5".
        run("UPDATE " + table + " SET label = 'changed', x = NULL, y = 1.5 WHERE pk = 'a' AND sk = 2");
        Map<String, AttributeValue> item = getItem("a", 2);
        assertEquals("changed", item.get("label").s());
        assertFalse(item.containsKey("x"));
        assertEquals("1.5", item.get("y").n());

        // A WHERE naming only the partition key, on a table that also has a sort key, is refused,
        // so UPDATE must name one whole item key.
        DBCException incomplete = assertThrows(DBCException.class, () -> run("UPDATE " + table + " SET label = 'z' WHERE pk = 'a'"));
        assertTrue(incomplete.getMessage().startsWith("Incomplete item key condition"));
    }

    @Test
    void deletesItemByItsKey() throws DBException {
        // A full-key delete removes one item, leaving 4 of the 5.
        run("DELETE FROM " + table + " WHERE pk = 'a' AND sk = 3");
        assertTrue(getItem("a", 3).isEmpty());
        assertEquals(4, DynamoTestServer.scan(table).size());

        // DELETE without WHERE is refused rather than clearing the table.
        assertEquals("Unsupported SQL query", assertThrows(DBCException.class, () -> run("DELETE FROM " + table)).getMessage());
    }

    @Test
    void dropsTable() throws DBException {
        String other = DynamoTestServer.createKeyTable("other");
        // One table is dropped through a DynamoDropStatement built directly, the other through SQL
        // text.
        new DynamoDropStatement(session, null, dataSource.getTable(MONITOR, other)).executeStatement();
        run("DROP TABLE " + table);
        assertFalse(DynamoTestServer.client().listTables().tableNames().contains(other));
        assertFalse(DynamoTestServer.client().listTables().tableNames().contains(table));

        // DROP of an unknown table fails with the same message as SELECT.
        assertEquals("DynamoDB table 'missing' not found", assertThrows(DBCException.class, () -> run("DROP TABLE missing")).getMessage());
    }
}
