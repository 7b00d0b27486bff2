/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.sql;

import java.util.Collection;

import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * A plain SQL dialect: double-quoted identifiers and single-quoted strings.
 */
public class BasicSQLDialect implements SQLDialect {

    /**
     * Keywords serve the host's SQL editor, which the stand-in doesn't have, so they are not kept.
     */
    protected void addKeywords(Collection<String> words, DBPKeywordType type) {
    }

    public String getDialectId() {
        return "basic";
    }

    public String getDialectName() {
        return "SQL";
    }

    public String[] getDMLKeywords() {
        return new String[0];
    }

    public String[] getDDLKeywords() {
        return new String[0];
    }

    @Override
    public String[][] getIdentifierQuoteStrings() {
        return SQLConstants.DOUBLE_QUOTE_STRINGS;
    }

    public DBPIdentifierCase storesUnquotedCase() {
        return DBPIdentifierCase.UPPER;
    }

    public boolean validIdentifierStart(char c) {
        return Character.isLetter(c);
    }

    public boolean supportsAliasInSelect() {
        return true;
    }

    public boolean supportsAliasInUpdate() {
        return true;
    }

    public boolean supportsSubqueries() {
        return true;
    }

    public String escapeString(String string) {
        return string.replace("'", "''");
    }

    @Override
    public String escapeScriptValue(DBSTypedObject attribute, Object value, String strValue) {
        return strValue;
    }
}
