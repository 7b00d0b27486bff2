/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * An open connection to a database, made by a data source provider for a container.
 */
public interface DBPDataSource extends DBPObject {
    DBPDataSourceContainer getContainer();

    SQLDialect getSQLDialect();

    DBPDataSourceInfo getInfo();

    Object getDataSourceFeature(String featureId);

    void initialize(DBRProgressMonitor monitor) throws DBException;

    /**
     * The main context, which metadata reads and the SQL editor use.
     */
    DBCExecutionContext getDefaultContext();

    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException;

    <T> T getAdapter(Class<T> adapter);

    void shutdown(DBRProgressMonitor monitor);
}
