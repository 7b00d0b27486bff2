/*
 * Tests that DynamoSQL turns parsed SQL conditions into DynamoDB key-condition and filter
 * expressions, and, for mutations, into item key values. The tests run against one sorted table,
 * which is created on the test server before all tests and released after them. Each case parses
 * the condition text with the host's SQL parser and hands it to the DynamoSQL method that Mode
 * selects. It then replaces the #np and :v placeholders with their mapped names and values, so the
 * expected strings do not depend on how the placeholders are numbered. While resolving, it also
 * asserts that the defined placeholders and the referenced ones are the same set.
 */
package com.renritor.db.dynamodb.exec;

import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.dynamodb.DynamoTestServer;
import com.renritor.db.dynamodb.exec.DynamoSQL.RequestConditionsInfo;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * SQL conditions to DynamoDB key/filter expressions on a table keyed by pk (partition) and sk (sort),
 * checked with placeholders resolved through the maps, as their numbers and the key order vary.
 */
class DynamoSQLTest {
    /**
     * Name placeholders look like #np<digits>_<part> and value placeholders like :v<digits> with
     * an optional suffix; :null is also matched. Since '.' is not \w, "#np0_a.#np1_b" yields two
     * matches.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("#np\\d+_\\w*|:v\\d+\\w*|:null");
    private static DynamoDataSource dataSource;
    private static DynamoTable table;

    /**
     * MUTATE has no case of its own in prepare; it reaches prepareMutationConditions through the
     * default branch.
     */
    private enum Mode { SELECT, SCAN, MUTATE }

    @BeforeAll
    static void open() throws Exception {
        dataSource = DynamoTestServer.open();
        String name = DynamoTestServer.createSortedTable("sql");
        // The table is looked up by the generated name that createSortedTable returned, so its pk
        // and sk keys come from the server's real schema.
        table = dataSource.getTable(DynamoTestServer.MONITOR, name);
    }

    @AfterAll
    static void close() {
        dataSource.shutdown(DynamoTestServer.MONITOR);
    }

    private static RequestConditionsInfo prepare(Mode mode, String condition) throws DBCException {
        var expr = SQLSemanticProcessor.parseCondExpression(condition);
        switch (mode) {
            case SELECT: return DynamoSQL.prepareSelectionConditions(table, expr);
            case SCAN: return DynamoSQL.preparePartialScanConditions(table, expr);
            default: return DynamoSQL.prepareMutationConditions(table, expr);
        }
    }

    /** {key, filter} resolved; every defined placeholder must be used, as DynamoDB rejects unused ones. */
    private static String[] resolved(RequestConditionsInfo r) {
        Set<String> used = new HashSet<>();
        // Both the key and the filter expressions feed one used set, so a placeholder referenced
        // in only one of them still counts as used. An empty expression has no match and resolves
        // to "".
        String[] out = {resolve(r, r.getKeyExpression(), used), resolve(r, r.getFilterExpression(), used)};
        Set<String> defined = new HashSet<>(r.getExprAttrNames().keySet());
        defined.addAll(r.getExprAttrValues().keySet());
        // Both sides are sets, so a placeholder referenced twice passes; an undefined reference
        // has already failed in resolve.
        assertEquals(defined, used, "placeholders defined vs used");
        return out;
    }

    private static String resolve(RequestConditionsInfo r, String text, Set<String> used) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group();
            used.add(key);
            // A placeholder starting with '#' is looked up in the names map; every other one,
            // including :null, must be in the values map.
            String value = key.startsWith("#") ? r.getExprAttrNames().get(key) : literal(r.getExprAttrValues().get(key));
            assertNotNull(value, "undefined placeholder " + key + " in " + text);
            // quoteReplacement keeps a '$' or '\' in a value from being read as a group reference
            // by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }

    private static String literal(AttributeValue v) {
        if (v == null) return null;
        // String values are wrapped in single quotes without escaping, so a value that itself
        // contains a quote becomes ambiguous text.
        if (v.s() != null) return "'" + v.s() + "'";
        if (v.n() != null) return v.n();
        if (v.bool() != null) return v.bool().toString();
        // Any other value type renders as "?" followed by its toString, so an unexpected type
        // shows up in the assertion message instead of failing with a null.
        return Boolean.TRUE.equals(v.nul()) ? "NULL" : "?" + v;
    }

    private static String[] select(String condition) throws DBCException {
        return resolved(prepare(Mode.SELECT, condition));
    }

    /** No key expression; the filter is these conjuncts in any order. */
    private static void assertScan(String[] r, String... conjuncts) {
        assertEquals("", r[0]);
        // Splitting on " AND " only works when no conjunct holds a nested AND. Order is ignored,
        // and a repeated conjunct collapses into one.
        assertEquals(Set.of(conjuncts), Set.of(r[1].split(" AND ")));
    }

    private static void assertKey(String key, String a, String b) {
        // Both orders of the partition and sort conditions are accepted, since the order of key
        // conjuncts is not fixed.
        assertTrue(key.equals(a + " AND " + b) || key.equals(b + " AND " + a), key);
    }

    @Test
    void keyConditionIsSeparatedFromFilter() throws DBCException {
        assertArrayEquals(new String[]{"pk = 'a'", "name = 'x'"}, select("pk = 'a' AND name = 'x'"));
        // A partition key tested other than by '=', or inside an OR, forces a scan with everything in the filter
        assertArrayEquals(new String[]{"", "pk <> 'a' AND name = 'x'"}, select("pk <> 'a' AND name = 'x'"));
        assertArrayEquals(new String[]{"", "(pk = 'a' OR name = 'x')"}, select("pk = 'a' OR name = 'x'"));
        // A sort key condition without the partition key value cannot be queried either
        assertArrayEquals(new String[]{"", "sk >= 1 AND name = 'x'"}, select("sk >= 1 AND name = 'x'"));
    }

    @Test
    void sortKeyRangeIsInferredFromTwoInclusiveBounds() throws DBCException {
        // Reversed comparisons such as 5 >= sk, and any order of the conjuncts, must all fold into
        // one BETWEEN.
        for (String cond : new String[]{"pk = 'a' AND sk >= 1 AND sk <= 5", "pk = 'a' AND 5 >= sk AND sk >= 1",
            "sk <= 5 AND pk = 'a' AND 1 <= sk"}) {
            String[] r = select(cond);
            assertKey(r[0], "pk = 'a'", "sk BETWEEN 1 AND 5");
            assertEquals("", r[1], cond);
        }
        // Bounds where the lower exceeds the upper are not merged, and the whole condition, pk =
        // 'a' included, ends up in the filter.
        assertScan(select("pk = 'a' AND sk >= 5 AND sk <= 1"), "pk = 'a'", "sk >= 5", "sk <= 1");
        // Strict bounds cannot form an inclusive BETWEEN, so they also give a scan.
        assertScan(select("pk = 'a' AND sk > 1 AND sk < 5"), "pk = 'a'", "sk > 1", "sk < 5");
    }

    @Test
    void likePatternsMapToDynamoFunctions() throws DBCException {
        // With no wildcard the pattern is an equality; a trailing % becomes begins_with, and % on
        // both ends becomes contains. A lone '%' becomes contains with ''.
        assertEquals("name = 'ab'", select("name LIKE 'ab'")[1]);
        assertEquals("begins_with(name, 'ab')", select("name LIKE 'ab%'")[1]);
        assertEquals("contains(name, 'ab')", select("name LIKE '%ab%'")[1]);
        assertEquals("contains(name, '')", select("name LIKE '%'")[1]);
        assertEquals("NOT begins_with(name, 'ab')", select("name NOT LIKE 'ab%'")[1]);
        assertKey(select("pk = 'a' AND sk LIKE '1%'")[0], "pk = 'a'", "begins_with(sk, '1')");
        // A leading-only or inner % has no DynamoDB function to map to, so it is rejected.
        for (String bad : new String[]{"name LIKE '%ab'", "name LIKE 'a%b'"}) {
            assertThrows(DBCException.class, () -> select(bad), bad);
        }
    }

    @Test
    void inNullTestsAndFunctions() throws DBCException {
        assertEquals("a IN (1, 'x')", select("a IN (1, 'x')")[1]);
        assertEquals("NOT a IN (1, 2)", select("a NOT IN (1, 2)")[1]);
        // IS NULL must match both a missing attribute and a stored NULL, so the two tests are ORed
        // and parenthesised.
        assertEquals("(attribute_not_exists(a) OR a = NULL)", select("a IS NULL")[1]);
        assertEquals("attribute_exists(a) AND a <> NULL", select("a IS NOT NULL")[1]);
        String functions = "attribute_exists(a) AND attribute_not_exists(b) AND begins_with(c, 'x') AND contains(d, 'y')"
            + " AND attribute_type(e, 'SS') AND size(f) > 2";
        assertEquals(functions, select(functions)[1]);
        // The rejected inputs are an unknown function, wrong argument counts, an unknown type tag,
        // arithmetic and a subquery.
        for (String bad : new String[]{"foo(a)", "begins_with(a)", "size(a, b) > 1", "attribute_type(a, 'X')",
            "a + 1 = 2", "a IN (SELECT x FROM t)"}) {
            assertThrows(DBCException.class, () -> select(bad), bad);
        }
        // size() of a key attribute is no key condition
        assertScan(select("pk = 'a' AND size(sk) > 1"), "pk = 'a'", "size(sk) > 1");
    }

    @Test
    void negationAndGroupsKeepTheirMeaning() throws DBCException {
        assertEquals("NOT a = 1", select("NOT a = 1")[1]);
        assertEquals("NOT (attribute_not_exists(a) OR a = NULL)", select("NOT a IS NULL")[1]);
        assertEquals("(b = 1 OR (attribute_exists(c) AND c <> NULL))", select("b = 1 OR c IS NOT NULL")[1]);
        assertEquals("a = 1 AND (b = 2 OR c = 3)", select("a = 1 AND (b = 2 OR c = 3)")[1]);
        assertEquals("NOT (a = 1 OR b = 2)", select("NOT (a = 1 OR b = 2)")[1]);
        // Redundant parentheses must not hide the key conditions.
        assertKey(select("(pk = 'a' AND (sk = 1))")[0], "pk = 'a'", "sk = 1");
    }

    @Test
    void namesAndLiteralsBecomePlaceholders() throws DBCException {
        RequestConditionsInfo r = prepare(Mode.SELECT, "a.b = 1 AND b = true AND c = false AND a = 1.5");
        // The dotted path a.b becomes two name placeholders joined by '.', and the literal becomes
        // a value placeholder.
        assertTrue(r.getFilterExpression().matches("#np\\d+_a\\.#np\\d+_b = :v\\w+ AND .*"), r.getFilterExpression());
        assertEquals("a.b = 1 AND b = true AND c = false AND a = 1.5", resolved(r)[1]);
        // One placeholder per distinct name part, shared by all references
        assertEquals(Set.of("a", "b", "c"), new HashSet<>(r.getExprAttrNames().values()));
        // Only three names exist although a and b each occur twice: the a in a.b and the bare a
        // share one placeholder, as do both b's.
        assertEquals(3, r.getExprAttrNames().size());
    }

    @Test
    void mutationNeedsExactlyOneValuePerKey() throws DBCException {
        RequestConditionsInfo r = prepare(Mode.MUTATE, "pk = 'a' AND sk = 1 AND name = 'x'");
        // The string literal 'a' becomes an S value and the number 1 an N value. Key conditions
        // leave the expressions, so only the non-key conjunct remains as the filter.
        assertEquals(Map.of("pk", AttributeValue.fromS("a"), "sk", AttributeValue.fromN("1")), r.getKeyValues());
        assertArrayEquals(new String[]{"", "name = 'x'"}, resolved(r));
        DBCException e = assertThrows(DBCException.class, () -> prepare(Mode.MUTATE, "pk = 'a' AND name = 'x'"));
        assertTrue(e.getMessage().startsWith("Incomplete item key condition"), e.getMessage());
        // Two equality values for pk are an error, not an always-false condition.
        e = assertThrows(DBCException.class, () -> prepare(Mode.MUTATE, "pk = 'a' AND pk = 'b' AND sk = 1"));
        assertTrue(e.getMessage().startsWith("Excessive key values"), e.getMessage());
        // A partial scan filters on everything and still reports the equality key values
        RequestConditionsInfo s = prepare(Mode.SCAN, "pk = 'a' AND sk >= 1 AND name = 'x'");
        // The sk >= 1 range gives no single value, so only pk appears in the key values.
        assertEquals(Map.of("pk", AttributeValue.fromS("a")), s.getKeyValues());
        assertScan(resolved(s), "pk = 'a'", "sk >= 1", "name = 'x'");
        // size(pk) = 1 gives no value for pk
        e = assertThrows(DBCException.class, () -> prepare(Mode.MUTATE, "size(pk) = 1 AND sk = 1"));
        assertTrue(e.getMessage().startsWith("Incomplete item key condition"), e.getMessage());
    }
}
