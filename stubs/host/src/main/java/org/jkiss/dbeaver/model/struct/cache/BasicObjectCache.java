/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct.cache;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A list of objects looked up by exact name. Subclasses load it in getAllObjects.
 */
public class BasicObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> implements DBSObjectCache<OWNER, OBJECT> {

    private final List<OBJECT> objects = new ArrayList<>();
    private boolean fullyCached;

    public List<OBJECT> getAllObjects(DBRProgressMonitor monitor, OWNER owner) throws DBException {
        return getCachedObjects();
    }

    public synchronized List<OBJECT> getCachedObjects() {
        return new ArrayList<>(objects);
    }

    public OBJECT getObject(DBRProgressMonitor monitor, OWNER owner, String name) throws DBException {
        getAllObjects(monitor, owner);
        return getCachedObject(name);
    }

    public synchronized OBJECT getCachedObject(String name) {
        for (OBJECT object : objects) {
            if (object.getName().equals(name)) {
                return object;
            }
        }
        return null;
    }

    public synchronized void setCache(List<OBJECT> objects) {
        this.objects.clear();
        this.objects.addAll(objects);
        this.fullyCached = true;
    }

    public synchronized boolean isFullyCached() {
        return fullyCached;
    }

    public synchronized void clearCache() {
        objects.clear();
        fullyCached = false;
    }

    @Override
    public synchronized void cacheObject(OBJECT object) {
        objects.add(object);
    }

    @Override
    public synchronized void removeObject(OBJECT object) {
        objects.remove(object);
    }
}
