/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A named connection with its settings. The caller that opens it through the provider keeps the
 * data source, so getDataSource gives null.
 */
public class SimpleDataSourceContainer implements DBPDataSourceContainer {

    private final String name;
    private final DBPConnectionConfiguration configuration;

    public SimpleDataSourceContainer(String name, DBPConnectionConfiguration configuration) {
        this.name = name;
        this.configuration = configuration;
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
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return null;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    @Override
    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return configuration;
    }
}
