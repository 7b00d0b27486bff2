/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.edit;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * One step of saving an editor's changes.
 */
public interface DBEPersistAction {
    String getTitle();

    void afterExecute(DBCSession session, Throwable error) throws DBCException;
}
