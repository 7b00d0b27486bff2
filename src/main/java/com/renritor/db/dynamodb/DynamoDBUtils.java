/*
 * Converts between DynamoDB AttributeValue objects and the plain Java, JSON and DBMapValue forms
 * used by the rest of the driver. Reading goes through getRawAttributeValue, which recurses
 * through makeRawMap and makeRawList for nested maps and lists, while getJsonAttributeValue builds
 * a Gson tree in the same recursive way; both turn number strings into Long, BigInteger or Double
 * through getRawNumber. Writing goes the other way: getAttributeValueFromPOJO recursively turns
 * strings, numbers, booleans, bytes, collections and maps into AttributeValue, and
 * makeDynamoDocument and createEmptyDocument apply it to each top-level item attribute.
 * getAttributeValueFromJson takes a plain value or a single-entry typed map such as {"N": "5"}.
 */
package com.renritor.db.dynamodb;

import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableAttribute;
import com.renritor.model.document.data.DBMapValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class DynamoDBUtils {

    /**
     * Used only to log attribute lookup failures in makeDocumentMap.
     */
    private static final Log log = Log.getLog(DynamoDBUtils.class);

    /**
     * Converts one attribute value to a Java object. For a DynamoTableAttribute the declared type
     * picks the single field that is read, without checking which field is actually set; any other
     * attribute, including null, is probed field by field in a fixed order and the first present
     * field wins. The attribute is passed down unchanged to nested map and list elements, and
     * since those are only reached in the untyped branch, children are probed the same way.
     */
    public static Object getRawAttributeValue(DynamoDataSource dataSource, DBSAttributeBase attribute, AttributeValue value) {
        if (attribute instanceof DynamoTableAttribute) {
            switch (((DynamoTableAttribute) attribute).getType()) {
                case BINARY:
                    // Returns a byte array here, whereas the untyped branch returns the SdkBytes
                    // object itself.
                    return value.b().asByteArray();
                case STRING:
                    return value.s();
                case NUMBER:
                    return getRawNumber(value.n());
                default:
                    // Any other declared type is read from the string field.
                    return value.s();
            }
        } else {
            // NUL is checked first, so an explicit null becomes Java null before any other field
            // is looked at.
            if (value.nul() != null) {
                return null;
            }
            if (value.bool() != null) {
                return value.bool();
            }
            // An integer string such as "12" comes back as Long 12; see getRawNumber for the other
            // cases.
            if (value.n() != null) {
                return getRawNumber(value.n());
            }
            if (value.b() != null) {
                return value.b();
            }
            // Empty sets fail these checks and fall through to the string field.
            if (value.hasM()) {
                return makeRawMap(dataSource, attribute, value.m());
            }
            if (value.hasL()) {
                return makeRawList(dataSource, attribute, value.l());
            }
            // String and binary sets are returned as the SDK's own lists, while number sets are
            // converted element by element.
            if (!CommonUtils.isEmpty(value.ss())) {
                return value.ss();
            }
            if (!CommonUtils.isEmpty(value.ns())) {
                // For example ["1", "2.5"] becomes [1L, 2.5].
                List<Number> numList = new ArrayList<>();
                for (String n : value.ns()) {
                    numList.add(getRawNumber(n));
                }
                return numList;
            }
            if (!CommonUtils.isEmpty(value.bs())) {
                return value.bs();
            }
            // Fallback when no other field matched.
            return value.s();
        }
    }

    /**
     * Probes fields in the same order as getRawAttributeValue; empty sets are reported as STRING.
     */
    public static DBPDataKind getAttributeKind(AttributeValue value) {
        if (value.nul() != null) {
            return DBPDataKind.OBJECT;
        }
        if (value.bool() != null) {
            return DBPDataKind.BOOLEAN;
        }
        if (value.n() != null) {
            return DBPDataKind.NUMERIC;
        }
        if (value.b() != null) {
            return DBPDataKind.BINARY;
        }
        if (value.hasM()) {
            return DBPDataKind.STRUCT;
        }
        // Lists and non-empty sets of any element type are all reported as ARRAY.
        if (value.hasL() || !CommonUtils.isEmpty(value.ss()) || !CommonUtils.isEmpty(value.ns()) || !CommonUtils.isEmpty(value.bs())) {
            return DBPDataKind.ARRAY;
        }

        // Reached when only the string field is set, or when nothing else matched.
        return DBPDataKind.STRING;
    }

    /**
     * Builds a Gson tree recursively. The probe order differs from getRawAttributeValue: numbers
     * are tested before booleans, binary after the string and number sets, and an empty N string
     * is skipped. A NUL value yields Java null, which Gson's JsonObject.add and JsonArray.add
     * store as JsonNull.
     */
    public static JsonElement getJsonAttributeValue(AttributeValue value) {
        if (value.nul() != null) {
            return null;
        }
        if (!CommonUtils.isEmpty(value.n())) {
            return getJsonNumber(value.n());
        }
        if (value.bool() != null) {
            return new JsonPrimitive(value.bool());
        }
        if (value.hasM()) {
            JsonObject jsonObject = new JsonObject();
            for (Map.Entry<String, AttributeValue> ae : value.m().entrySet()) {
                jsonObject.add(ae.getKey(), getJsonAttributeValue(ae.getValue()));
            }
            return jsonObject;
        }
        if (value.hasL()) {
            JsonArray jsonArray = new JsonArray();
            for (AttributeValue av : value.l()) {
                jsonArray.add(getJsonAttributeValue(av));
            }
            return jsonArray;
        }
        if (!CommonUtils.isEmpty(value.ss())) {
            JsonArray jsonArray = new JsonArray();
            for (String av : value.ss()) {
                jsonArray.add(av);
            }
            return jsonArray;
        }
        if (!CommonUtils.isEmpty(value.ns())) {
            JsonArray jsonArray = new JsonArray();
            for (String av : value.ns()) {
                jsonArray.add(getJsonNumber(av));
            }
            return jsonArray;
        }
        if (value.b() != null) {
            // The text is whatever SdkBytes.toString produces; the bytes themselves are not
            // decoded or encoded.
            return new JsonPrimitive(value.b().toString());
        }
        if (!CommonUtils.isEmpty(value.bs())) {
            JsonArray jsonArray = new JsonArray();
            for (SdkBytes av : value.bs()) {
                jsonArray.add(av.toString());
            }
            return jsonArray;
        }
        // Anything else is treated as a string value
        return new JsonPrimitive(value.s());
    }

    /**
     * Parses a DynamoDB number string. Any string containing a decimal point becomes a Double,
     * e.g. "3.14" gives 3.14; otherwise Long is tried, and a value outside the long range such as
     * "9223372036854775808" falls back to BigInteger. Null or empty input returns null.
     */
    public static Number getRawNumber(String numString) {
        if (CommonUtils.isEmpty(numString)) {
            return null;
        }
        if (numString.indexOf('.') != -1) {
            return Double.parseDouble(numString);
        } else {
            try {
                return Long.parseLong(numString);
            } catch (NumberFormatException e) {
                return new BigInteger(numString);
            }
        }
    }

    /**
     * Wraps getRawNumber's result in a JsonPrimitive; empty input gives null rather than a
     * primitive.
     */
    public static JsonElement getJsonNumber(String numString) {
        Number rawNumber = getRawNumber(numString);
        return rawNumber == null ? null : new JsonPrimitive(rawNumber);
    }


    ///////////////////////////////////////////////////////////////////////////////////
    // Document utils

    private static DBMapValue<DynamoDataSource> makeRawMap(DynamoDataSource dataSource, DBSAttributeBase attribute, Map<String, AttributeValue> map) {
        // LinkedHashMap keeps the iteration order of the source map in the result.
        Map<String, Object> rawMap = new LinkedHashMap<>();
        for (Map.Entry<String, AttributeValue> me : map.entrySet()) {
            rawMap.put(me.getKey(), getRawAttributeValue(dataSource, attribute, me.getValue()));
        }
        // Nested maps are built without a document, unlike the top-level map from makeDocumentMap.
        return new DBMapValue<>(dataSource, rawMap);
    }

    private static List<Object> makeRawList(DynamoDataSource dataSource, DBSAttributeBase attribute, List<AttributeValue> list) {
        List<Object> rawList = new ArrayList<>();
        for (AttributeValue av : list) {
            rawList.add(getRawAttributeValue(dataSource, attribute, av));
        }
        return rawList;
    }

    /**
     * Converts a whole item into a DBMapValue tied to the document. When the document has a table,
     * each key is looked up as a table attribute so that attribute's declared type drives
     * getRawAttributeValue; without a document or table every value goes through the untyped
     * probing. A null item gives an empty map.
     */
    public static DBMapValue<DynamoDataSource> makeDocumentMap(DynamoDataSource dataSource, DynamoDocument document, Map<String, AttributeValue> item) {
        Map<String, Object> rawMap = new LinkedHashMap<>();
        if (item != null) {
            DynamoTable table = document == null ? null : document.getTable();
            for (Map.Entry<String, AttributeValue> entry : item.entrySet()) {
                try {
                    // The lookup runs with a no-op progress monitor, so no progress is reported.
                    DBSAttributeBase attr = table == null ? null : table.getAttribute(new VoidProgressMonitor(), entry.getKey());
                    rawMap.put(
                        entry.getKey(),
                        getRawAttributeValue(dataSource, attr, entry.getValue()));
                } catch (DBException e) {
                    // A failed lookup logs the error and leaves that key out of the result, while
                    // the remaining entries are still converted.
                    log.error(e);
                }
            }
        }
        return new DBMapValue<>(dataSource, document, rawMap);
    }

    public static AttributeValue getAttributeValueFromJson(Object value) {
        // Same as the two-argument form with forceNumber off.
        return getAttributeValueFromJson(value, false);
    }

    /**
     * Builds an AttributeValue from JSON-style input. With forceNumber the value's toString is
     * sent as N whatever its type, so the string "42" becomes N "42". Otherwise numbers become N,
     * strings S, booleans BOOL, collections SS and NS, maps a typed single entry, and anything
     * else, null included, becomes NUL.
     */
    public static AttributeValue getAttributeValueFromJson(Object value, boolean forceNumber) {
        AttributeValue.Builder builder = AttributeValue.builder();
        if (forceNumber || (value instanceof Number)) {
            builder.n(value.toString());
        } else if (value instanceof String) {
            builder.s((String) value);
        } else if (value instanceof Boolean) {
            builder.bool((Boolean) value);
        } else if (value instanceof Collection) {
            List<String> strings = new ArrayList<>();
            List<String> numbers = new ArrayList<>();
            // Numbers go to the number set and everything else to the string set. Only a non-empty
            // set is given, so a mixed collection sets both fields.
            for (Object item : (Collection) value) {
                var collection = item instanceof Number ? numbers : strings;
                collection.add(CommonUtils.toString(item));
            }
            // An empty collection sets neither set field, so the built value carries no type
            // field.
            if (!strings.isEmpty()) {
                builder.ss(strings);
            }
            if (!numbers.isEmpty()) {
                builder.ns(numbers);
            }
        } else if (value instanceof Map) {
            // Only the first entry is read and any others are ignored; its key names the type,
            // e.g. {"N": 5} becomes N "5".
            Map<?, ?> mapValue = (Map<?, ?>) value;
            Iterator<? extends Map.Entry<?, ?>> mapIter = mapValue.entrySet().iterator();
            if (!mapIter.hasNext()) {
                throw new IllegalArgumentException("Empty attribute value");
            }
            Map.Entry<?, ?> mapEntry = mapIter.next();
            Object key = mapEntry.getKey();
            String valueString = CommonUtils.toString(mapEntry.getValue());
            if ("S".equals(key)) {
                builder.s(valueString);
            } else if ("N".equals(key)) {
                builder.n(valueString);
            } else if ("BOOL".equals(key)) {
                builder.bool(CommonUtils.getBoolean(valueString));
            } else if ("B".equals(key)) {
                // B takes the UTF-8 bytes of the text as given; the text is not Base64-decoded.
                builder.b(SdkBytes.fromString(valueString, StandardCharsets.UTF_8));
            } else {
                // Keys are matched exactly, so a lower-case key such as "s" ends up here.
                throw new IllegalArgumentException("Wrong attribute value: " + mapEntry);
            }
        } else {
            builder.nul(true);
        }
        return builder.build();
    }

    /**
     * Turns Java objects, such as those produced by getRawAttributeValue, back into
     * AttributeValue. AttributeValue instances pass through unchanged and a DBMapValue is
     * unwrapped to its raw map first. Null and any unrecognised type become NUL.
     */
    public static AttributeValue getAttributeValueFromPOJO(Object value) {
        if (value instanceof AttributeValue) {
            return (AttributeValue) value;
        }
        if (value instanceof DBMapValue) {
            value = ((DBMapValue<?>) value).getRawValue();
        }
        var builder = AttributeValue.builder();
        if (value instanceof String) {
            builder.s((String) value);
        } else if (value instanceof Number) {
            // The number's toString is sent as-is, e.g. BigInteger 12345678901234567890 or Double
            // 2.5 becomes "2.5".
            builder.n(value.toString());
        } else if (value instanceof Boolean) {
            builder.bool((Boolean) value);
        } else if (value instanceof SdkBytes) {
            builder.b((SdkBytes) value);
        } else if (value instanceof byte[]) {
            builder.b(SdkBytes.fromByteArray((byte[]) value));
        } else if (value instanceof Collection) {
            List<AttributeValue> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(getAttributeValueFromPOJO(item));
            }
            builder.l(items);
        } else if (value instanceof Map) {
            Map<String, AttributeValue> map = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : ((Map<String, ?>) value).entrySet()) {
                map.put(entry.getKey(), getAttributeValueFromPOJO(entry.getValue()));
            }
            builder.m(map);
        } else {
            builder.nul(true);
        }
        return builder.build();
    }

    /**
     * Converts each top-level entry of the map's raw value, keeping the raw map's order.
     */
    public static Map<String, AttributeValue> makeDynamoDocument(DBMapValue<DynamoDataSource> map) {
        Map<String, AttributeValue> newDoc = new LinkedHashMap<>();
        for (var entry : map.getRawValue().entrySet()) {
            newDoc.put(entry.getKey(), getAttributeValueFromPOJO(entry.getValue()));
        }
        return newDoc;
    }

    /**
     * Builds a template item with one placeholder per table attribute: an empty byte array for
     * BINARY, an empty string for STRING, 0 for NUMBER (sent as N "0") and NUL for every other
     * type.
     */
    public static Map<String, AttributeValue> createEmptyDocument(DBCSession session, DynamoTable dynamoTable) throws DBCException {
        Map<String, AttributeValue> attrValues = new LinkedHashMap<>();

        for (DynamoTableAttribute attr : dynamoTable.getAttributes(session.getProgressMonitor())) {
            Object attrValue = switch (attr.getType()) {
                case BINARY -> new byte[0];
                case STRING -> "";
                case NUMBER -> 0;
                default -> null;
            };
            attrValues.put(attr.getName(), getAttributeValueFromPOJO(attrValue));
        }
        return attrValues;
    }

}
