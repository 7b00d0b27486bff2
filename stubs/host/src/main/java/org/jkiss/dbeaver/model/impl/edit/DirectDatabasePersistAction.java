/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * A persist action that runs no SQL; subclasses do their work in afterExecute.
 */
public class DirectDatabasePersistAction implements DBEPersistAction {

    private final String title;

    public DirectDatabasePersistAction(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void afterExecute(DBCSession session, Throwable error) throws DBCException {
    }
}
