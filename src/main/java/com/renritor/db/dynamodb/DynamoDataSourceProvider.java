/*
 * Plugs the DynamoDB driver into the data source framework: it opens DynamoDataSource instances
 * and builds a connection address from the provider properties. getConnectionURL and
 * getObjectInformation read the server type and region name, using the keys from DynamoConstants,
 * straight from the connection configuration.
 */
package com.renritor.db.dynamodb;

import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoServerType;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPInformationProvider;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class DynamoDataSourceProvider extends AbstractDataSourceProvider<DynamoDataSource> implements DBPInformationProvider {
    public DynamoDataSourceProvider() {
        super(DynamoDataSource.class);
    }

    @Override
    public void init(DBPPlatform platform) {
    }

    @Override
    public long getFeatures() {
        return 2L;
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        // Falls back to AWS when the property yields no server type. With AWS and region us-east-1
        // the result is dynamodb.us-east-1.amazonaws.com; any other server type returns the
        // configured host name unchanged.
        DynamoServerType serverType = CommonUtils.valueOf(DynamoServerType.class, connectionInfo.getProviderProperty(DynamoConstants.PROP_SERVER_TYPE), DynamoServerType.AWS);
        if (serverType == DynamoServerType.AWS) {
            String regionName = connectionInfo.getProviderProperty(DynamoConstants.PROP_REGION_NAME);
            return "dynamodb." + regionName + ".amazonaws.com";
        } else {
            return connectionInfo.getHostName();
        }
    }

    @Override
    public DynamoDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new DynamoDataSource(monitor, container);
    }

    @Override
    public String getObjectInformation(DBPObject object, String infoType) {
        // For the "targetAddress" info type the region name is returned whatever the server type;
        // other objects or info types get null.
        if (object instanceof DBPDataSourceContainer && infoType.equals("targetAddress")) {
            DBPConnectionConfiguration connectionInfo = ((DBPDataSourceContainer) object).getConnectionConfiguration();
            return connectionInfo.getProviderProperty(DynamoConstants.PROP_REGION_NAME);
        }
        return null;
    }


}
