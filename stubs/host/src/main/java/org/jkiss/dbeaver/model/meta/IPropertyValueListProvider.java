/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.meta;

/**
 * The values a property editor offers.
 */
public interface IPropertyValueListProvider<OBJECT_TYPE> {
    boolean allowCustomValue();

    Object[] getPossibleValues(OBJECT_TYPE object);
}
