/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.sql.edit.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * Creates and drops tables: the host saves a new table or drops one by running the persist
 * actions that the manager adds for the command.
 */
public abstract class SQLTableManager<OBJECT_TYPE extends DBSEntity, CONTAINER_TYPE extends DBSObject>
    extends SQLObjectEditor<OBJECT_TYPE, CONTAINER_TYPE> {

    private static final Log log = Log.getLog(SQLTableManager.class);

    public class StructCreateCommand {
        private final OBJECT_TYPE object;

        StructCreateCommand(OBJECT_TYPE object) {
            this.object = object;
        }

        public OBJECT_TYPE getObject() {
            return object;
        }
    }

    public class ObjectDeleteCommand {
        private final OBJECT_TYPE object;

        ObjectDeleteCommand(OBJECT_TYPE object) {
            this.object = object;
        }

        public OBJECT_TYPE getObject() {
            return object;
        }
    }

    public abstract Class<? extends DBSObject>[] getChildTypes();

    protected abstract void addStructObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                         List<DBEPersistAction> actions, StructCreateCommand command,
                                                         Map<String, Object> options) throws DBException;

    protected abstract void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   List<DBEPersistAction> actions, ObjectDeleteCommand command,
                                                   Map<String, Object> options) throws DBException;

    /**
     * Gives the new object its own name if no child of the container has it, else the name with the
     * first free number appended.
     */
    protected void setNewObjectName(DBRProgressMonitor monitor, CONTAINER_TYPE container, OBJECT_TYPE object) {
        String baseName = object.getName();
        String newName = baseName;
        try {
            for (int i = 1; container instanceof DBSObjectContainer && ((DBSObjectContainer) container).getChild(monitor, newName) != null; i++) {
                newName = baseName + i;
            }
        } catch (DBException e) {
            log.error(e);
        }
        ((DBPNamedObject2) object).setName(newName);
    }

    /**
     * Saves a new table: runs the create command's actions, then marks it persisted.
     */
    public void saveNewObject(DBRProgressMonitor monitor, DBCExecutionContext executionContext, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        List<DBEPersistAction> actions = new ArrayList<>();
        addStructObjectCreateActions(monitor, executionContext, actions, new StructCreateCommand(object), options);
        executeActions(monitor, executionContext, actions);
        if (object instanceof DBPSaveableObject) {
            ((DBPSaveableObject) object).setPersisted(true);
        }
    }

    /**
     * Drops a table: runs the delete command's actions, then takes it out of its owner's cache.
     */
    public void deleteObject(DBRProgressMonitor monitor, DBCExecutionContext executionContext, OBJECT_TYPE object, Map<String, Object> options) throws DBException {
        List<DBEPersistAction> actions = new ArrayList<>();
        addObjectDeleteActions(monitor, executionContext, actions, new ObjectDeleteCommand(object), options);
        executeActions(monitor, executionContext, actions);
        getObjectsCache(object).removeObject(object);
    }

    private void executeActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions) throws DBException {
        try (DBCSession session = executionContext.openSession(monitor, DBCExecutionPurpose.META, "Save changes")) {
            for (DBEPersistAction action : actions) {
                // This stub only calls afterExecute, with a null error, and never runs the
                // action's script, whereas DBeaver executes each action's SQL first.
                action.afterExecute(session, null);
            }
        }
    }
}
