/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.auth;

import java.util.Properties;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The database's own authentication: the user name and password of the connection settings.
 */
public class AuthModelDatabaseNative implements DBAAuthModel {

    @Override
    public DBAAuthCredentials loadCredentials(DBPDataSourceContainer container, DBPConnectionConfiguration configuration) {
        AuthModelDatabaseNativeCredentials credentials = new AuthModelDatabaseNativeCredentials();
        credentials.setUserName(configuration.getUserName());
        credentials.setUserPassword(configuration.getUserPassword());
        return credentials;
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, DBAAuthCredentials credentials,
                                     DBPConnectionConfiguration configuration, Properties connectProps) {
        return credentials;
    }

    @Override
    public void endAuthentication(DBPDataSourceContainer container, DBPConnectionConfiguration configuration, Properties connectProps) {
    }
}
