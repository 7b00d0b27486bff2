/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.data.DBDDisplayFormat;

public class DBValueFormatting {

    public static String getDefaultValueDisplayString(Object value, DBDDisplayFormat format) {
        return value == null ? "" : value.toString();
    }
}
