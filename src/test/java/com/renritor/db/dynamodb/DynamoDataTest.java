/*
 * Exercises DynamoTable's data-grid operations against the local server: paged and filtered reads,
 * counts, inserts, updates and deletes, plus the JSON view of one DynamoDocument. Each test starts
 * from a fresh table holding items "a" to "d", whose "n" values are 0 to 3, and opens a data
 * source and session that the after-each step closes again. Rows arrive as one-column arrays
 * holding a DynamoDocument. The document binding is that column, and child bindings made from it
 * with a field name address single fields inside the item. Outcomes are checked through the plugin
 * and also straight on the server with the SDK client.
 */
package com.renritor.db.dynamodb;

import static com.renritor.db.dynamodb.DynamoTestServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.data.DynamoDocumentValueHandler;
import com.renritor.db.dynamodb.data.DynamoValueHandlerProvider;
import com.renritor.db.dynamodb.exec.DynamoResultIterable;
import com.renritor.db.dynamodb.exec.DynamoScanStatement;
import com.renritor.db.dynamodb.exec.DynamoSession;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.data.CollectingDataReceiver;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Jobs 5 and 11 to 14: the data grid reads, adds, edits and deletes rows, and the document editor
 * shows and changes a whole item.
 */
class DynamoDataTest {

    private DynamoDataSource dataSource;
    private DynamoSession session;
    private DynamoTable table;
    /**
     * Binding for the table's single document column; the field bindings in the tests are built on
     * top of it.
     */
    private DBDAttributeBinding document;

    @BeforeEach
    void open() throws DBException {
        // Each test gets its own uniquely named table, so items written by one test never show up
        // in another.
        String name = DynamoTestServer.createKeyTable("data");
        for (String id : List.of("a", "b", "c", "d")) {
            // id.charAt(0) - 'a' gives n = 0, 1, 2, 3 for "a" to "d". The result is an int, so
            // putItem stores it as N.
            DynamoTestServer.putItem(name, "id", id, "name", "name " + id, "n", id.charAt(0) - 'a');
        }
        dataSource = DynamoTestServer.open();
        session = DynamoTestServer.session(dataSource);
        table = dataSource.getTable(MONITOR, name);
        document = new DBDAttributeBinding(table.getDocumentAttribute());
    }

    @AfterEach
    void close() {
        session.close();
        dataSource.shutdown(MONITOR);
    }

    /**
     * Reads one page and returns the "id" of each row in the order received. It also checks that
     * the statistics count matches the rows delivered, and that the query text ends in " -- scan"
     * exactly when the caller expects a scan rather than a key query.
     */
    private List<String> readIds(DBDDataFilter filter, long firstRow, long maxRows, boolean scan) throws DBException {
        CollectingDataReceiver receiver = new CollectingDataReceiver(1);
        DBCStatistics statistics = table.readData(null, session, receiver, filter, firstRow, maxRows, 0, 0);
        assertEquals(receiver.getRows().size(), statistics.getRowsFetched());
        // The query text doubles as the failure message, so a mismatch shows what was generated.
        assertEquals(scan, statistics.getQueryText().endsWith(" -- scan"), statistics.getQueryText());
        List<String> ids = new ArrayList<>();
        for (Object[] row : receiver.getRows()) {
            // row[0] is the DynamoDocument, and its raw value is the item's attribute map.
            ids.add(((DynamoDocument) row[0]).getRawValue().get("id").s());
        }
        return ids;
    }

    private static DBDDataFilter filter(DBSAttributeBase attribute, DBCLogicalOperator operator, Object value) {
        return new DBDDataFilter(List.of(new DBDAttributeConstraint(attribute, operator, value)));
    }

    /**
     * Reads ids with an SDK scan, bypassing the plugin, so the checks see what is really stored.
     */
    private Set<String> serverIds() {
        return DynamoTestServer.scan(table.getName()).stream().map(item -> item.get("id").s()).collect(Collectors.toSet());
    }

    @Test
    void readsPagesFiltersAndCounts() throws DBException {
        // firstRow 0 and maxRows 0 are expected to return all four items. Scan order is not fixed,
        // so the contents are compared as a set, and paging is then checked against this same
        // order.
        List<String> all = readIds(null, 0, 0, true);
        assertEquals(Set.of("a", "b", "c", "d"), Set.copyOf(all));
        // Offset 1 and limit 2 must give the second and third ids of the unpaged read.
        assertEquals(all.subList(1, 3), readIds(null, 1, 2, true));

        // The first attribute is taken as the key "id"; an equals filter on it is expected to run
        // as a key query, so the scan flag is false.
        DBSAttributeBase key = table.getAttributes(MONITOR).get(0);
        assertEquals(List.of("c"), readIds(filter(key, DBCLogicalOperator.EQUALS, "c"), 0, 10, false));
        // A filter on the field "n" cannot use the key and must scan; n > 1 matches "c" (2) and
        // "d" (3).
        DBDAttributeBinding number = new DBDAttributeBinding(document, "n", DBPDataKind.NUMERIC);
        DBDDataFilter greater = filter(number, DBCLogicalOperator.GREATER, 1);
        List<String> filtered = readIds(greater, 0, 10, true);
        assertEquals(Set.of("c", "d"), Set.copyOf(filtered));
        // Offset 1 and limit 1 on the filtered read give its second row, so the offset counts
        // matching rows, not scanned ones.
        assertEquals(filtered.subList(1, 2), readIds(greater, 1, 1, true));
        // Runs a scan statement directly with a key filter: execute first, then open the result
        // set and read its first row.
        DynamoScanStatement scan = new DynamoScanStatement(session, table);
        scan.setDataFilter(filter(key, DBCLogicalOperator.EQUALS, "c"));
        scan.executeStatement();
        DynamoResultIterable scanned = scan.openResultSet();
        assertTrue(scanned.nextRow());
        assertEquals(AttributeValue.fromS("c"), ((DynamoDocument) scanned.getAttributeValue(0)).getRawValue().get("id"));

        // The count is 4 without a filter and 2 with n > 1.
        assertEquals(4, table.countData(null, session, null, 0));
        assertEquals(2, table.countData(null, session, greater, 0));
    }

    @Test
    void addsRowMadeByTheValueHandler() throws DBException {
        DBDValueHandler handler = new DynamoValueHandlerProvider().getValueHandler(dataSource, null, document);
        assertSame(DynamoDocumentValueHandler.INSTANCE, handler);
        // A new row is expected to start with only the key "id", set to an empty string.
        DynamoDocument newRow = (DynamoDocument) handler.createNewValueObject(session, document);
        assertEquals(Map.of("id", AttributeValue.fromS("")), newRow.getRawValue());

        // Replaces the row's content from JSON. The JSON array ["x", 2] must be stored as a list
        // of S and N, not as a set.
        newRow.updateDocument(MONITOR, new StringReader("{\"id\": \"e\", \"name\": \"new\", \"tags\": [\"x\", 2]}"));
        // Inserts with the document as the only attribute: add queues one row and execute writes
        // it.
        table.insertData(session, new DBSAttributeBase[]{document}, null, null, Map.of()).add(new Object[]{newRow}).execute(session, Map.of());

        Map<String, AttributeValue> item = DynamoTestServer.client().getItem(b -> b.tableName(table.getName()).key(Map.of("id", AttributeValue.fromS("e")))).item();
        assertEquals("new", item.get("name").s());
        assertEquals(List.of(AttributeValue.fromS("x"), AttributeValue.fromN("2")), item.get("tags").l());
    }

    @Test
    void editsValueOrReplacesWholeDocument() throws DBException {
        DynamoDocument row = (DynamoDocument) table.findDocument(session, Map.of("id", "a"), null);
        DBDAttributeBinding name = new DBDAttributeBinding(document, "name", DBPDataKind.STRING);
        DBDAttributeBinding number = new DBDAttributeBinding(document, "n", DBPDataKind.NUMERIC);
        // The row array holds the new values of the updated attributes in order ("renamed" for
        // name, null for n), followed by the key attribute's value, which is the original
        // document.
        table.updateData(session, new DBSAttributeBase[]{name, number}, new DBSAttributeBase[]{document}, null, null)
            .add(new Object[]{"renamed", null, row}).execute(session, Map.of());
        Map<String, AttributeValue> item = DynamoTestServer.client().getItem(b -> b.tableName(table.getName()).key(Map.of("id", AttributeValue.fromS("a")))).item();
        assertEquals("renamed", item.get("name").s());
        // Setting a field to null removes it from the item rather than storing NUL.
        assertTrue(!item.containsKey("n"));

        DBSAttributeBase[] documentOnly = {document};
        // Edits go to a copy, so the original row still carries key "a" as the key source for each
        // update.
        DynamoDocument same = row.copy();
        same.updateDocument(MONITOR, new StringReader("{\"id\": \"a\", \"name\": \"same key\"}"));
        // A replacement document with the same key rewrites the item in place, so all four ids
        // remain.
        table.updateData(session, documentOnly, documentOnly, null, null).add(new Object[]{same, row}).execute(session, Map.of());
        assertEquals(Set.of("a", "b", "c", "d"), serverIds());

        DynamoDocument moved = row.copy();
        moved.updateDocument(MONITOR, new StringReader("{\"id\": \"z\", \"name\": \"moved\"}"));
        // A replacement document with a new key moves the item: "a" is gone and "z" appears.
        table.updateData(session, documentOnly, documentOnly, null, null).add(new Object[]{moved, row}).execute(session, Map.of());
        assertEquals(Set.of("z", "b", "c", "d"), serverIds());

        // Editing the key cell moves the whole item to the new key
        DynamoDocument rowB = (DynamoDocument) table.findDocument(session, Map.of("id", "b"), null);
        DBDAttributeBinding id = new DBDAttributeBinding(document, "id", DBPDataKind.STRING);
        // Changing only the id field to "y" also moves the item, and it keeps its other fields, as
        // the "name b" check shows.
        table.updateData(session, new DBSAttributeBase[]{id}, documentOnly, null, null).add(new Object[]{"y", rowB}).execute(session, Map.of());
        assertEquals(Set.of("z", "y", "c", "d"), serverIds());
        assertEquals("name b", ((DynamoDocument) table.findDocument(session, Map.of("id", "y"), null)).getRawValue().get("name").s());
    }

    @Test
    void deletesRowByItsKey() throws DBException {
        DynamoDocument row = (DynamoDocument) table.findDocument(session, Map.of("id", "b"), null);
        // The document is the key attribute, so the row's own key picks the item to delete.
        table.deleteData(session, new DBSAttributeBase[]{document}, null).add(new Object[]{row}).execute(session, Map.of());
        assertEquals(Set.of("a", "c", "d"), serverIds());
    }

    @Test
    void showsAndChangesDocument() throws DBException {
        DynamoDocument row = (DynamoDocument) table.findDocument(session, Map.of("id", "c"), null);
        // The document id is expected as key name and value joined by a colon.
        assertEquals("id:c", row.getDocumentId());
        // A missing key gives null rather than an exception.
        assertNull(table.findDocument(session, Map.of("id", "nothing"), null));

        StringWriter json = new StringWriter();
        row.serializeDocument(MONITOR, json);
        // The JSON written for the item, read back through the data source, must give n as the
        // Long 2, not a Double.
        assertEquals(Map.of("id", "c", "name", "name c", "n", 2L), Map.copyOf(readJson(json.toString())));
        // The UI string is expected to list the fields in the order id, name, n.
        assertEquals("{id=c, name=name c, n=2}", DynamoDocumentValueHandler.INSTANCE.getValueDisplayString(document, row, DBDDisplayFormat.UI));

        // The update marks the row modified and converts the JSON values: a decimal to N, a
        // boolean to BOOL and an object to M.
        row.updateDocument(MONITOR, new StringReader("{\"id\": \"c\", \"n\": 2.5, \"flag\": true, \"nested\": {\"k\": \"v\"}}"));
        assertTrue(row.isModified());
        Map<String, AttributeValue> raw = row.getRawValue();
        assertEquals(AttributeValue.fromN("2.5"), raw.get("n"));
        assertEquals(AttributeValue.fromBool(true), raw.get("flag"));
        assertEquals(Map.of("k", AttributeValue.fromS("v")), raw.get("nested").m());
    }

    private Map<String, Object> readJson(String json) {
        return dataSource.deserializeDocument(new StringReader(json));
    }
}
