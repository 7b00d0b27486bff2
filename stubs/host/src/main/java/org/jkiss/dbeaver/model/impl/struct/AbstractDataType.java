/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A data type of a data source, named by its type name.
 */
public abstract class AbstractDataType<DATASOURCE extends DBPDataSource> implements DBSDataType {

    private final DATASOURCE dataSource;

    protected AbstractDataType(DATASOURCE dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    @Override
    public String getName() {
        return getTypeName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return dataSource.getContainer();
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

}
