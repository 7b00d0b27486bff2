/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct.rdb;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBSTableIndex extends DBSEntityReferrer, DBPQualifiedObject {
    DBSObject getContainer();

    DBSTable getTable();

    boolean isUnique();

    boolean isPrimary();

    DBSIndexType getIndexType();

    @Override
    List<? extends DBSTableIndexColumn> getAttributeReferences(DBRProgressMonitor monitor) throws DBException;
}
