/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct.rdb;

import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public interface DBSTable extends DBSEntity, DBPQualifiedObject {
    boolean isView();

    Collection<? extends DBSTableIndex> getIndexes(DBRProgressMonitor monitor) throws DBException;

    @Override
    Collection<? extends DBSTableConstraint> getConstraints(DBRProgressMonitor monitor) throws DBException;

    List<? extends DBSTrigger> getTriggers(DBRProgressMonitor monitor) throws DBException;
}
