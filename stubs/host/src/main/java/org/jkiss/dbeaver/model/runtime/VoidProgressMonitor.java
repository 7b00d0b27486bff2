/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.runtime;

/**
 * A monitor that shows nothing and is never cancelled.
 */
public class VoidProgressMonitor implements DBRProgressMonitor {

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isForceCacheUsage() {
        return false;
    }

    @Override
    public void subTask(String name) {
    }
}
