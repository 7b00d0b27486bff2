/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A column of the grid: either bound to an attribute of the result's entity, or a value nested in
 * a parent column, such as one field of a document.
 */
public class DBDAttributeBinding implements DBSAttributeBase, DBSObject {
    private final DBDAttributeBinding parent;
    private final DBSEntityAttribute entityAttribute;
    private final String name;
    private final DBPDataKind dataKind;

    public DBDAttributeBinding(DBSEntityAttribute entityAttribute) {
        this(null, entityAttribute, entityAttribute.getName(), entityAttribute.getDataKind());
    }

    public DBDAttributeBinding(DBDAttributeBinding parent, String name, DBPDataKind dataKind) {
        this(parent, null, name, dataKind);
    }

    private DBDAttributeBinding(DBDAttributeBinding parent, DBSEntityAttribute entityAttribute, String name, DBPDataKind dataKind) {
        this.parent = parent;
        this.entityAttribute = entityAttribute;
        this.name = name;
        this.dataKind = dataKind;
    }

    public DBSEntityAttribute getEntityAttribute() {
        return entityAttribute;
    }

    public boolean isPseudoAttribute() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBDAttributeBinding getParentObject() {
        return parent;
    }

    @Override
    public DBPDataSource getDataSource() {
        return entityAttribute != null ? entityAttribute.getDataSource() : parent.getDataSource();
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public String getTypeName() {
        return entityAttribute != null ? entityAttribute.getTypeName() : dataKind.name();
    }

    @Override
    public int getTypeID() {
        return entityAttribute != null ? entityAttribute.getTypeID() : 0;
    }

    @Override
    public DBPDataKind getDataKind() {
        return dataKind;
    }

    @Override
    public int getOrdinalPosition() {
        return 0;
    }

}
