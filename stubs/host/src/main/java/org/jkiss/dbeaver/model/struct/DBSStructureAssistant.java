/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.struct;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Finds objects of a data source by name, for the host's search.
 */
public interface DBSStructureAssistant<CONTEXT extends DBCExecutionContext> {

    /**
     * What to look for: a LIKE mask, optionally below a parent object.
     */
    class ObjectsSearchParams {
        private final String mask;
        private DBSObject parentObject;
        private boolean caseSensitive;

        public ObjectsSearchParams(String mask) {
            this.mask = mask;
        }

        public String getMask() {
            return mask;
        }

        public DBSObject getParentObject() {
            return parentObject;
        }

        public void setParentObject(DBSObject parentObject) {
            this.parentObject = parentObject;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }
    }

    DBSObjectType[] getSupportedObjectTypes();

    DBSObjectType[] getSearchObjectTypes();

    DBSObjectType[] getHyperlinkObjectTypes();

    DBSObjectType[] getAutoCompleteObjectTypes();

    List<DBSObjectReference> findObjectsByMask(DBRProgressMonitor monitor, CONTEXT executionContext, ObjectsSearchParams params) throws DBException;
}
