/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model;

public interface DBPObjectStatistics extends DBPObject {
    boolean hasStatistics();

    long getStatObjectSize();
}
