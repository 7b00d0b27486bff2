/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataKind;

public interface DBSTypedObject {
    String getTypeName();

    default String getFullTypeName() {
        return getTypeName();
    }

    int getTypeID();

    DBPDataKind getDataKind();

    /**
     * Scale, precision, length and modifiers: none unless the type has them.
     */
    default Integer getScale() {
        return null;
    }

    default Integer getPrecision() {
        return null;
    }

    default long getMaxLength() {
        return 0;
    }

    default long getTypeModifiers() {
        return 0;
    }
}
