/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A saved connection: its name and settings.
 */
public interface DBPDataSourceContainer extends DBSObject {
    DBPConnectionConfiguration getConnectionConfiguration();

    /**
     * The settings in force for this connection.
     */
    DBPConnectionConfiguration getActualConnectionConfiguration();
}
