/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    boolean isCanceled();

    /**
     * True when readers must take only what is cached and load nothing.
     */
    boolean isForceCacheUsage();

    void subTask(String name);
}
