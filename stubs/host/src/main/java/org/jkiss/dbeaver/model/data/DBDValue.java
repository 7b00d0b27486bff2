/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.data;

/**
 * A value object that wraps the database's own value.
 */
public interface DBDValue {
    Object getRawValue();

    boolean isNull();
}
