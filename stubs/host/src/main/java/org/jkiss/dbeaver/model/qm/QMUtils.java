/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.qm;

public class QMUtils {

    private static final QMExecutionHandler DEFAULT_HANDLER = new QMExecutionHandler() {
    };

    public static QMExecutionHandler getDefaultHandler() {
        // This stub's handler does nothing, while DBeaver's default handler feeds the query
        // manager's log.
        return DEFAULT_HANDLER;
    }
}
