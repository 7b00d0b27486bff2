/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.access;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * How a connection authenticates: it loads the credentials from the settings, then brackets the
 * connect with initAuthentication and endAuthentication.
 */
public interface DBAAuthModel {
    DBAAuthCredentials loadCredentials(DBPDataSourceContainer container, DBPConnectionConfiguration configuration);

    Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, DBAAuthCredentials credentials,
                              DBPConnectionConfiguration configuration, Properties connectProps) throws DBException;

    void endAuthentication(DBPDataSourceContainer container, DBPConnectionConfiguration configuration, Properties connectProps);
}
