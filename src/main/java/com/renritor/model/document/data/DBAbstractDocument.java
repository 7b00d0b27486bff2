/*
 * Holds a native document value, a map view of it that is built once on demand, and a flag marking
 * the document as edited. Subclasses decide how the map is made from the native value.
 */
package com.renritor.model.document.data;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDocument;

/**
 * A document value: the data source's native document, and the map of plain values built from it
 * when first asked for.
 */
public abstract class DBAbstractDocument<DS extends DBPDataSource, T> implements DBDDocument {

    protected final DS dataSource;
    protected T rawValue;
    protected DBMapValue<DS> rawMap;
    private boolean modified;

    protected DBAbstractDocument(DS dataSource, T rawValue) {
        this.dataSource = dataSource;
        this.rawValue = rawValue;
    }

    public DS getDataSource() {
        return dataSource;
    }

    @Override
    public T getRawValue() {
        return rawValue;
    }

    @Override
    public boolean isNull() {
        return rawValue == null;
    }

    public DBMapValue<DS> getRootNode() {
        // The map is built by makeRawMap on the first call and cached. Nothing in this class
        // clears it, so a later change to rawValue does not rebuild it.
        if (rawMap == null) {
            rawMap = makeRawMap();
        }
        return rawMap;
    }

    protected abstract DBMapValue<DS> makeRawMap();

    public void markModified() {
        // The flag is only ever set here and never cleared.
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public String toString() {
        // Printing a document builds its map if that has not been done yet.
        return getRootNode().toString();
    }
}
