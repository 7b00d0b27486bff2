/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.connection;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;

/**
 * A connection's settings: host, user, password, the provider's own properties and the
 * authentication model (native: user name and password).
 */
public class DBPConnectionConfiguration {
    private final Map<String, String> providerProperties = new HashMap<>();
    private final DBAAuthModel authModel = new AuthModelDatabaseNative();
    private String hostName;
    private String userName;
    private String userPassword;

    public String getProviderProperty(String name) {
        return providerProperties.get(name);
    }

    public void setProviderProperty(String name, String value) {
        providerProperties.put(name, value);
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public DBAAuthModel getAuthModel() {
        return authModel;
    }
}
