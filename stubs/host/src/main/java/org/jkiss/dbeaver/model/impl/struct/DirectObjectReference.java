/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSObjectType;

/**
 * A reference to an object already at hand.
 */
public class DirectObjectReference implements DBSObjectReference {

    private final DBSObject object;

    public DirectObjectReference(DBSObject container, DBSObjectType type, DBSObject object) {
        // This stub drops the container and type, which DBeaver's reference keeps and returns.
        this.object = object;
    }

    @Override
    public String getName() {
        return object.getName();
    }

    @Override
    public DBSObject resolveObject(DBRProgressMonitor monitor) {
        return object;
    }
}
