package com.renritor.model.document.data;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDValue;

/**
 * A map value of a document, such as its root node or a nested map: attribute names to plain
 * values, nested maps and lists.
 */
public class DBMapValue<DS extends DBPDataSource> implements DBDValue {

    private final Map<String, Object> rawMap;

    /**
     * The data source is not kept; only the map is stored.
     */
    public DBMapValue(DS dataSource, Map<String, Object> rawMap) {
        this.rawMap = rawMap;
    }

    /**
     * A map that belongs to the given document.
     */
    public DBMapValue(DS dataSource, DBAbstractDocument<DS, ?> document, Map<String, Object> rawMap) {
        // Neither the document nor the data source is kept; this behaves as the two-argument
        // constructor.
        this(dataSource, rawMap);
    }

    @Override
    public Map<String, Object> getRawValue() {
        return rawMap;
    }

    public Object getAttributeValue(String name) {
        // Gives null both for a missing name and for a name mapped to null.
        return rawMap.get(name);
    }

    @Override
    public boolean isNull() {
        return rawMap == null;
    }

    @Override
    public String toString() {
        // Gives "null" when there is no map.
        return String.valueOf(rawMap);
    }
}
