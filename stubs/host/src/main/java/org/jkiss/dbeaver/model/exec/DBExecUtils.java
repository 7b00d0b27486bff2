/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBExecUtils {

    public interface ContextOpener<T extends DBCExecutionContext> {
        void open(T context) throws DBException;
    }

    public static <T extends DBCExecutionContext> void tryOpenContext(T context, ContextOpener<T> opener) throws DBException {
        opener.open(context);
    }

    /**
     * Marks the start of a context's connect; the stand-in tracks nothing.
     */
    public static void startContextInitiation(DBPDataSourceContainer container) {
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
    }
}
