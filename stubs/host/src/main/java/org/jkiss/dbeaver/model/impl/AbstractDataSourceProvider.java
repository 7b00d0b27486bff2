/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The plug-in's entry point: the host asks it to open data sources of the given class.
 */
public abstract class AbstractDataSourceProvider<DS extends DBPDataSource> {

    protected AbstractDataSourceProvider(Class<DS> dataSourceClass) {
    }

    public abstract void init(DBPPlatform platform);

    public abstract long getFeatures();

    public abstract String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo);

    public abstract DS openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;
}
