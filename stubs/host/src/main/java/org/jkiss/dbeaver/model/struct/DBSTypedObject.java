/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataKind;

public interface DBSTypedObject {
    String getTypeName();

    String getFullTypeName();

    int getTypeID();

    DBPDataKind getDataKind();

    Integer getScale();

    Integer getPrecision();

    long getMaxLength();

    long getTypeModifiers();
}
