/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model;

import java.util.Collection;

import org.jkiss.dbeaver.model.data.DBDValue;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {

    /**
     * The object's name in the quotes of its data source's dialect.
     */
    public static String getQuotedIdentifier(DBSObject object) {
        return getQuotedIdentifier(object.getDataSource(), object.getName());
    }

    public static String getQuotedIdentifier(DBPDataSource dataSource, String name) {
        String[] quote = dataSource.getSQLDialect().getIdentifierQuoteStrings()[0];
        // This stub always wraps the name in the dialect's first quote pair and doubles any
        // closing quote inside it; the host's DBUtils quotes a name only when the dialect requires
        // it.
        return quote[0] + name.replace(quote[1], quote[1] + quote[1]) + quote[1];
    }

    public static String getUnQuotedIdentifier(DBPDataSource dataSource, String name) {
        for (String[] quote : dataSource.getSQLDialect().getIdentifierQuoteStrings()) {
            if (isQuoted(name, quote[0], quote[1])) {
                return name.substring(quote[0].length(), name.length() - quote[1].length()).replace(quote[1] + quote[1], quote[1]);
            }
        }
        return name;
    }

    public static String getUnQuotedIdentifier(String name, String quote) {
        return isQuoted(name, quote, quote) ? name.substring(quote.length(), name.length() - quote.length()) : name;
    }

    private static boolean isQuoted(String name, String open, String close) {
        return name.length() >= open.length() + close.length() && name.startsWith(open) && name.endsWith(close);
    }

    public static String getObjectFullName(DBPNamedObject object, DBPEvaluationContext context) {
        if (object instanceof DBPQualifiedObject) {
            return ((DBPQualifiedObject) object).getFullyQualifiedName(context);
        }
        return object instanceof DBSObject ? getQuotedIdentifier((DBSObject) object) : object.getName();
    }

    /**
     * The first object with exactly that name, or null.
     */
    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name) {
        if (objects != null) {
            for (T object : objects) {
                if (object.getName().equals(name)) {
                    return object;
                }
            }
        }
        return null;
    }

    public static boolean isNullValue(Object value) {
        return value == null || (value instanceof DBDValue && ((DBDValue) value).isNull());
    }

    /**
     * A metadata session of the object's data source, on its main context.
     */
    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        return object.getDataSource().getDefaultContext().openSession(monitor, DBCExecutionPurpose.META, task);
    }
}
