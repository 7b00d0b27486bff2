/*
 * Checks the DynamoDBUtils conversions in both directions. One direction turns number strings into
 * Java numbers and AttributeValue trees into plain Java values, DBMapValue wrappers and Gson JSON
 * trees. The other turns JSON-like and plain Java objects back into AttributeValues. Expected
 * values are built with the SDK's static from* factories and compared with equals, so kinds,
 * contents and number text must match exactly. Two round trips tie the directions together: the
 * document converter must read back what it writes, and makeDynamoDocument must rebuild an item
 * that was first probed.
 */
package com.renritor.db.dynamodb;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.model.document.data.DBMapValue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Conversions between DynamoDB attribute values and plain Java / JSON values.
 */
class DynamoDBUtilsTest {

    /**
     * Passes null for both leading arguments, so only the AttributeValue itself is there to pick
     * the kind of the result, which is what the probing test relies on.
     */
    private static Object probe(AttributeValue value) {
        return DynamoDBUtils.getRawAttributeValue(null, null, value);
    }

    @Test
    void rawNumberPicksTheNarrowestType() {
        // Results are compared as boxed objects, so "1.5" must come back as a Double and "42" as a
        // Long; an Integer 42 would not equal 42L.
        assertEquals(1.5, DynamoDBUtils.getRawNumber("1.5"));
        assertEquals(42L, DynamoDBUtils.getRawNumber("42"));
        // 9223372036854775808 is one past Long.MAX_VALUE, so the expected result moves up to
        // BigInteger instead of overflowing a long.
        assertEquals(new BigInteger("9223372036854775808"), DynamoDBUtils.getRawNumber("9223372036854775808"));
        // An empty string is expected to give null rather than throw.
        assertNull(DynamoDBUtils.getRawNumber(""));
    }

    @Test
    void untypedValuesAreProbedByKind() {
        assertNull(probe(AttributeValue.fromNul(true)));
        assertEquals(false, probe(AttributeValue.fromBool(false)));
        assertEquals(7L, probe(AttributeValue.fromN("7")));
        // A map comes back wrapped in DBMapValue rather than as a plain Map, hence the cast; its
        // values are converted too, so N "1" becomes 1L.
        Object map = probe(AttributeValue.fromM(Map.of("x", AttributeValue.fromN("1"), "y", AttributeValue.fromS("s"))));
        assertEquals(Map.of("x", 1L, "y", "s"), ((DBMapValue<?>) map).getRawValue());
        // List elements are converted one by one by their own kind, so one list may hold a String
        // and a Long.
        assertEquals(List.of("a", 2L), probe(AttributeValue.fromL(List.of(AttributeValue.fromS("a"), AttributeValue.fromN("2")))));
        assertEquals(List.of("a", "b"), probe(AttributeValue.fromSs(List.of("a", "b"))));
        // Number sets narrow each element the same way getRawNumber does: "1" gives 1L and "2.5"
        // gives 2.5.
        assertEquals(List.of(1L, 2.5), probe(AttributeValue.fromNs(List.of("1", "2.5"))));
        assertEquals("s", probe(AttributeValue.fromS("s")));
        // Empty lists and maps are expected to stay empty containers, not become null.
        assertEquals(List.of(), probe(AttributeValue.fromL(List.of())));
        assertEquals(Map.of(), ((DBMapValue<?>) probe(AttributeValue.fromM(Map.of()))).getRawValue());
    }

    @Test
    void jsonKeepsStructureAndNumbers() {
        // Covers every kind in one item: a number, a list mixing S, BOOL and NUL, a nested map,
        // both set kinds, and a list holding an empty map.
        AttributeValue value = AttributeValue.fromM(Map.of(
            "n", AttributeValue.fromN("3"),
            "l", AttributeValue.fromL(List.of(AttributeValue.fromS("a"), AttributeValue.fromBool(true), AttributeValue.fromNul(true))),
            "m", AttributeValue.fromM(Map.of("k", AttributeValue.fromN("1.5"))),
            "ss", AttributeValue.fromSs(List.of("x")),
            "ns", AttributeValue.fromNs(List.of("1", "2")),
            "empty", AttributeValue.fromL(List.of(AttributeValue.fromM(Map.of())))));
        // Comparing parsed JsonElement trees makes key order irrelevant. The expected JSON has NUL
        // inside a list as JSON null, sets as arrays, and numbers as JSON numbers rather than
        // strings.
        assertEquals(JsonParser.parseString("{\"n\":3,\"l\":[\"a\",true,null],\"m\":{\"k\":1.5},\"ss\":[\"x\"],\"ns\":[1,2],\"empty\":[{}]}"),
            DynamoDBUtils.getJsonAttributeValue(value));
        // The document converter reads back what it writes
        Gson gson = new GsonBuilder().registerTypeAdapter(AttributeValue.class, new DynamoDocument.AttributeValueConverter()).create();
        // The 20-digit number is beyond long range, so the round trip only compares equal if the
        // converter carries the N text without losing digits.
        Map<String, AttributeValue> item = Map.of("s", AttributeValue.fromS("x"), "n", AttributeValue.fromN("12345678901234567890"),
            "b", AttributeValue.fromBool(true), "l", AttributeValue.fromL(List.of(AttributeValue.fromN("2"))), "m", value.m().get("m"));
        // The anonymous TypeToken subclass keeps the generic Map type at runtime, so Gson applies
        // the registered AttributeValue adapter to each value.
        assertEquals(item, gson.fromJson(gson.toJson(item), new TypeToken<Map<String, AttributeValue>>() {}.getType()));
        assertTrue(DynamoDBUtils.getJsonAttributeValue(AttributeValue.fromN("3")).getAsJsonPrimitive().isNumber());
        // A NUL at the top level gives Java null, unlike a NUL inside a list, which becomes JSON
        // null.
        assertNull(DynamoDBUtils.getJsonAttributeValue(AttributeValue.fromNul(true)));
    }

    @Test
    void jsonValuesBecomeAttributeValues() {
        // With the flag set, the string "12" becomes N; without it, as with "s" below, a string
        // becomes S.
        assertEquals(AttributeValue.fromN("12"), DynamoDBUtils.getAttributeValueFromJson("12", true));
        assertEquals(AttributeValue.fromN("5"), DynamoDBUtils.getAttributeValueFromJson(5));
        assertEquals(AttributeValue.fromS("s"), DynamoDBUtils.getAttributeValueFromJson("s"));
        assertEquals(AttributeValue.fromBool(true), DynamoDBUtils.getAttributeValueFromJson(true));
        // A list of strings is expected to become a string set, with no number set alongside.
        AttributeValue strings = DynamoDBUtils.getAttributeValueFromJson(List.of("a", "b"));
        assertEquals(List.of("a", "b"), strings.ss());
        assertFalse(strings.hasNs());
        // A mixed list is expected to fill SS and NS on one AttributeValue, with the strings in
        // one and the numbers as text in the other.
        AttributeValue mixed = DynamoDBUtils.getAttributeValueFromJson(Arrays.asList("a", 1));
        assertEquals(List.of("a"), mixed.ss());
        assertEquals(List.of("1"), mixed.ns());
        // A one-key map whose key is a type tag is read as a typed value, and the value is
        // converted to fit the tag, so the string "true" under BOOL becomes true.
        assertEquals(AttributeValue.fromS("x"), DynamoDBUtils.getAttributeValueFromJson(Map.of("S", "x")));
        assertEquals(AttributeValue.fromN("5"), DynamoDBUtils.getAttributeValueFromJson(Map.of("N", 5)));
        assertEquals(AttributeValue.fromBool(true), DynamoDBUtils.getAttributeValueFromJson(Map.of("BOOL", "true")));
        // An empty map or an unknown tag throws IllegalArgumentException, so a map here is never
        // taken as M.
        assertThrows(IllegalArgumentException.class, () -> DynamoDBUtils.getAttributeValueFromJson(Map.of()));
        assertThrows(IllegalArgumentException.class, () -> DynamoDBUtils.getAttributeValueFromJson(Map.of("X", 1)));
        // null becomes NUL true rather than staying null.
        assertEquals(AttributeValue.fromNul(true), DynamoDBUtils.getAttributeValueFromJson(null));
    }

    @Test
    void plainObjectsBecomeAttributeValues() {
        // LinkedHashMap keeps insertion order for the key-order check, and it accepts the null
        // value that Map.of would reject.
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("s", "x");
        raw.put("n", 2.5);
        raw.put("b", true);
        // A raw byte[] is expected to become B; SdkBytes equality compares content, so a fresh
        // array with the same bytes matches.
        raw.put("bytes", new byte[]{1, 2});
        raw.put("null", null);
        // Nested plain Lists and Maps inside a list become L and M recursively.
        raw.put("l", List.of(List.of(1), Map.of("k", "v")));
        // A DBMapValue nested as a value is unwrapped into M just as a plain Map would be.
        raw.put("m", new DBMapValue<DynamoDataSource>(null, Map.of("k", 1)));
        Map<String, AttributeValue> doc = DynamoDBUtils.makeDynamoDocument(new DBMapValue<>(null, raw));
        // The document's keys must keep the source map's insertion order.
        assertEquals(List.copyOf(raw.keySet()), List.copyOf(doc.keySet()));
        assertEquals(AttributeValue.fromS("x"), doc.get("s"));
        assertEquals(AttributeValue.fromN("2.5"), doc.get("n"));
        assertEquals(AttributeValue.fromBool(true), doc.get("b"));
        assertEquals(AttributeValue.fromB(SdkBytes.fromByteArray(new byte[]{1, 2})), doc.get("bytes"));
        assertEquals(AttributeValue.fromNul(true), doc.get("null"));
        assertEquals(AttributeValue.fromL(List.of(AttributeValue.fromL(List.of(AttributeValue.fromN("1"))),
            AttributeValue.fromM(Map.of("k", AttributeValue.fromS("v"))))), doc.get("l"));
        assertEquals(AttributeValue.fromM(Map.of("k", AttributeValue.fromN("1"))), doc.get("m"));
        // A probed document converts back to the same item
        AttributeValue item = AttributeValue.fromM(Map.of("s", AttributeValue.fromS("x"), "nul", AttributeValue.fromNul(true),
            "bin", AttributeValue.fromB(SdkBytes.fromByteArray(new byte[]{3})),
            "m", AttributeValue.fromM(Map.of("l", AttributeValue.fromL(List.of(AttributeValue.fromN("1"), AttributeValue.fromBool(false)))))));
        @SuppressWarnings("unchecked")
        DBMapValue<DynamoDataSource> probed = (DBMapValue<DynamoDataSource>) probe(item);
        // Compared with item.m(), because makeDynamoDocument returns the attribute map itself, not
        // an M wrapping it.
        assertEquals(item.m(), DynamoDBUtils.makeDynamoDocument(probed));
    }
}
