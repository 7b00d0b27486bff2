/*
 * Wraps one DynamoDB item, a map from attribute name to AttributeValue, as an editable document
 * that may belong to a table. Key-based methods ask the table for its key definition and use it to
 * split the item into key and non-key attributes or to build a readable id. Display and editing go
 * through the map view built by makeRawMap; serializeDocument turns that view back into Dynamo
 * form before the data source writes it. updateDocument rebuilds both views from parsed text and
 * marks the document modified, and the nested converter lets Gson read and write AttributeValue as
 * plain JSON.
 */
package com.renritor.db.dynamodb.data;

import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableKey;
import com.renritor.model.document.data.DBAbstractDocument;
import com.renritor.model.document.data.DBMapValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class DynamoDocument extends DBAbstractDocument<DynamoDataSource, Map<String, AttributeValue>> implements DBDValueCloneable {

    private static final Log log = Log.getLog(DynamoDocument.class);

    /**
     * Null when the item is not tied to a table; the key methods then throw and getDocumentId
     * returns null.
     */
    private DynamoTable table;

    public DynamoDocument(DynamoDataSource dataSource, DynamoTable table, Map<String, AttributeValue> item) {
        super(dataSource, item);
        this.table = table;
    }

    public DynamoTable getTable() {
        return table;
    }

    /**
     * Entries follow the order of the table's key attributes; a key attribute missing from the
     * item is put with a null value rather than skipped.
     */
    public Map<String, AttributeValue> getKeyValues(DBRProgressMonitor monitor) throws DBException {
        if (table == null) {
            throw new DBCException("Document doesn't belong to a table");
        }
        DynamoTableKey key = table.getKey(monitor);
        Map<String, AttributeValue> keyValues = new LinkedHashMap<>();
        for (DynamoTableKey.KeyAttribute ka : key.getAttributes()) {
            keyValues.put(ka.getName(), rawValue.get(ka.getName()));
        }
        return keyValues;
    }

    /**
     * Keeps the item's own attribute order and drops every attribute the table key contains, so
     * together with getKeyValues it covers the whole item.
     */
    public Map<String, AttributeValue> getNonKeyValues(DBRProgressMonitor monitor) throws DBException {
        if (table == null) {
            throw new DBCException("Document doesn't belong to a table");
        }
        DynamoTableKey key = table.getKey(monitor);
        Map<String, AttributeValue> values = new LinkedHashMap<>();
        for (Map.Entry<String, AttributeValue> ae : getRawValue().entrySet()) {
            if (!key.containsAttribute(ae.getKey())) {
                values.put(ae.getKey(), ae.getValue());
            }
        }
        return values;
    }

    /**
     * Joins name:value pairs with a comma and a space in key order, so a key of pk and sk gives
     * "pk:" + pk value + ", sk:" + sk value; values come from the map view, not from rawValue.
     */
    @Override
    public Object getDocumentId() {
        try {
            DynamoTableKey key = table == null ? null : table.getKey(new VoidProgressMonitor());
            if (key == null) {
                return null;
            }
            StringBuilder idStr = new StringBuilder();
            for (DynamoTableKey.KeyAttribute attr : key.getAttributes()) {
                Object rawValue = getRootNode().getAttributeValue(attr.getName());
                if (idStr.length() > 0) {
                    idStr.append(", ");
                }
                idStr.append(attr.getName()).append(":").append(rawValue);
            }
            return idStr.toString();
        } catch (DBException e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public Object getDocumentProperty(String name) {
        // Only "id" is answered; every other property name gives null.
        switch (name) {
            case "id":
                return getDocumentId();
            default:
                return null;
        }
    }

    @Override
    public String getDocumentContentType() {
        return "text/json";
    }

    @Override
    protected DBMapValue<DynamoDataSource> makeRawMap() {
        return DynamoDBUtils.makeDocumentMap(dataSource, this, rawValue);
    }

    @Override
    public void serializeDocument(DBRProgressMonitor monitor, Writer writer) {
        dataSource.serializeDocument(DynamoDBUtils.makeDynamoDocument(getRootNode()), writer);
    }

    @Override
    public void updateDocument(DBRProgressMonitor monitor, Reader reader) {
        // rawMap has to be replaced first because the new rawValue is derived from it on the next
        // line; reversing the two would rebuild rawValue from the old map.
        rawMap = new DBMapValue<>(dataSource, this, dataSource.deserializeDocument(reader));

        // Set deserialized value
        rawValue = DynamoDBUtils.makeDynamoDocument(rawMap);

        markModified();
    }

    /**
     * The copy gets its own top-level map, so adding or removing attributes on it leaves this
     * document unchanged, while the AttributeValue instances and the table are shared.
     */
    public DynamoDocument copy() {
        return new DynamoDocument(dataSource, table, rawValue == null ? null : new LinkedHashMap<>(rawValue));
    }

    @Override
    public DBDValueCloneable cloneValue(DBRProgressMonitor monitor) throws DBCException {
        return this.copy();
    }

    public static class AttributeValueConverter implements
        JsonSerializer<AttributeValue>, JsonDeserializer<AttributeValue>
    {
        /**
         * Gson instances are thread-safe, so one static instance serves every call; without this
         * policy Gson reads numbers into an Object target as Double, which would lose digits of a
         * value such as 12345678901234567890.
         */
        private static final Gson PLAIN_VALUES = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

        @Override
        public JsonElement serialize(AttributeValue src, Type srcType, JsonSerializationContext context) {
            return DynamoDBUtils.getJsonAttributeValue(src);
        }

        @Override
        public AttributeValue deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Read as plain values, numbers keeping their text, and converted as edited documents are
            return DynamoDBUtils.getAttributeValueFromPOJO(PLAIN_VALUES.fromJson(json, Object.class));
        }
    }
}
