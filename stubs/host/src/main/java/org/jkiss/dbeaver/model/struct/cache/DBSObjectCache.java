/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct.cache;

import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * The objects of one kind that an owner holds; the host's editors add and drop them.
 */
public interface DBSObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> {
    void cacheObject(OBJECT object);

    void removeObject(OBJECT object);
}
