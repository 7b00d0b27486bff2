/*
 * The one column of a document container, which holds whole documents. Its name and type name are
 * both "document". It takes its parent and data source from the container it was created for, has
 * type id and position 0, and declares the document data kind.
 */
package com.renritor.model.document.data;

import com.renritor.model.document.DBAbstractDocumentContainer;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * The attribute that holds a container's whole documents, one per row.
 */
public class DBDocumentAttribute implements DBSEntityAttribute {

    /**
     * This name is the one the container's getAttribute compares against.
     */
    public static final String ATTRIBUTE_NAME = "document";

    private final DBAbstractDocumentContainer<?> container;

    public DBDocumentAttribute(DBAbstractDocumentContainer<?> container) {
        this.container = container;
    }

    @Override
    public String getName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBAbstractDocumentContainer<?> getParentObject() {
        return container;
    }

    @Override
    public DBPDataSource getDataSource() {
        // The data source is read through the container on each call rather than stored here.
        return container.getDataSource();
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public String getTypeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public int getTypeID() {
        // Type id 0 and ordinal position 0 fit an attribute that is the only one and the first.
        return 0;
    }

    @Override
    public DBPDataKind getDataKind() {
        // The document data kind marks values in this column as whole documents rather than
        // scalars.
        return DBPDataKind.DOCUMENT;
    }

    @Override
    public int getOrdinalPosition() {
        return 0;
    }

}
