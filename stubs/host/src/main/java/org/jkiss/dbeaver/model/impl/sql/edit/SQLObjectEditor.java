/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.sql.edit;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

/**
 * Makes, changes and drops objects of one kind for the host's editors.
 */
public abstract class SQLObjectEditor<OBJECT_TYPE extends DBSObject, CONTAINER_TYPE extends DBSObject> {

    public abstract long getMakerOptions(DBPDataSource dataSource);

    public boolean canCreateObject(Object container) {
        return true;
    }

    public boolean canEditObject(OBJECT_TYPE object) {
        return true;
    }

    public boolean canDeleteObject(OBJECT_TYPE object) {
        return true;
    }

    public abstract DBSObjectCache<? extends DBSObject, OBJECT_TYPE> getObjectsCache(OBJECT_TYPE object);

    protected abstract OBJECT_TYPE createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container,
                                                        Object copyFrom, Map<String, Object> options) throws DBException;

    /**
     * The host's "new object": the manager makes it in the container, and it joins its owner's
     * cache, unsaved.
     */
    public OBJECT_TYPE createNewObject(DBRProgressMonitor monitor, DBECommandContext context, Object container,
                                       Object copyFrom, Map<String, Object> options) throws DBException {
        if (!canCreateObject(container)) {
            throw new DBException("Can't create a new object in " + container);
        }
        OBJECT_TYPE newObject = createDatabaseObject(monitor, context, container, copyFrom, options);
        // This stub only adds the new object to the cache, while DBeaver's editor also queues a
        // create command in the context.
        getObjectsCache(newObject).cacheObject(newObject);
        return newObject;
    }
}
