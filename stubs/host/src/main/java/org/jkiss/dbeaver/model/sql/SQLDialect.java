/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * The SQL flavour of a data source: its quotes, keywords and literals.
 */
public interface SQLDialect {
    /**
     * Pairs of opening and closing identifier quotes; the first pair is used for quoting.
     */
    String[][] getIdentifierQuoteStrings();

    /**
     * The value as a literal of the script, for the attribute's type.
     */
    String escapeScriptValue(DBSTypedObject attribute, Object value, String strValue);
}
