/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;

public class SQLUtils {

    /**
     * Drops line (--) and block comments that stand outside string literals and quoted names.
     */
    public static String stripComments(SQLDialect dialect, String query) {
        StringBuilder result = new StringBuilder(query.length());
        String closingQuote = null;
        for (int i = 0; i < query.length(); i++) {
            if (closingQuote != null) {
                int end = query.indexOf(closingQuote, i);
                end = end < 0 ? query.length() : end + closingQuote.length();
                result.append(query, i, end);
                i = end - 1;
                closingQuote = null;
            } else if (query.startsWith("--", i)) {
                int end = query.indexOf('\n', i);
                i = (end < 0 ? query.length() : end) - 1;
            } else if (query.startsWith("/*", i)) {
                int end = query.indexOf("*/", i + 2);
                i = (end < 0 ? query.length() : end + 2) - 1;
            } else {
                closingQuote = query.charAt(i) == '\'' ? "'" : null;
                for (String[] quote : dialect.getIdentifierQuoteStrings()) {
                    if (query.startsWith(quote[0], i)) {
                        closingQuote = quote[1];
                    }
                }
                result.append(query.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * Appends " WHERE " and the filter's conditions, when it has any.
     */
    public static void appendQueryConditions(DBPDataSource dataSource, StringBuilder query, String tableAlias, DBDDataFilter dataFilter) throws DBException {
        if (dataFilter != null && dataFilter.hasConditions()) {
            query.append(" WHERE ");
            appendConditionString(dataFilter, dataSource, tableAlias, query, true);
        }
    }

    /**
     * Appends the filter's conditions joined by AND, as "attribute operator value", the values
     * written as the dialect's literals (inline) or as ? parameters.
     */
    public static void appendConditionString(DBDDataFilter filter, DBPDataSource dataSource, String conditionTable, StringBuilder query, boolean inlineCriteria) {
        // This stub always joins the constraints with AND and never adds the filter's free-text
        // WHERE part, unlike the host's utility, which can join them with OR and also appends that
        // text.
        StringJoiner conditions = new StringJoiner(" AND ");
        for (DBDAttributeConstraint constraint : filter.getConstraints()) {
            if (!constraint.hasCondition()) {
                continue;
            }
            String attrName = DBUtils.getQuotedIdentifier(dataSource, constraint.getAttribute().getName());
            StringBuilder condition = new StringBuilder(conditionTable == null ? attrName : conditionTable + "." + attrName);
            condition.append(' ').append(constraint.getOperator().getExpression()).append(' ');
            if (constraint.getOperator() == DBCLogicalOperator.IN) {
                StringJoiner values = new StringJoiner(", ", "(", ")");
                for (Object value : (Collection<?>) constraint.getValue()) {
                    values.add(inlineCriteria ? makeLiteral(dataSource, constraint, value) : "?");
                }
                condition.append(values);
            } else {
                condition.append(inlineCriteria ? makeLiteral(dataSource, constraint, constraint.getValue()) : "?");
            }
            conditions.add(condition);
        }
        query.append(conditions);
    }

    private static String makeLiteral(DBPDataSource dataSource, DBDAttributeConstraint constraint, Object value) {
        return value == null ? "NULL" : dataSource.getSQLDialect().escapeScriptValue(constraint.getAttribute(), value, value.toString());
    }

    /**
     * Splits a dotted name into its parts; the delimiter counts only outside quotes.
     */
    public static String[] splitFullIdentifier(String name, String delimiter, String[][] quoteStrings, boolean keepQuotes) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        String closingQuote = null;
        for (int i = 0; i < name.length(); i++) {
            String[] openedQuote = null;
            for (String[] quote : quoteStrings) {
                if (closingQuote == null && name.startsWith(quote[0], i)) {
                    openedQuote = quote;
                }
            }
            if (openedQuote != null) {
                closingQuote = openedQuote[1];
                i += openedQuote[0].length() - 1;
                part.append(keepQuotes ? openedQuote[0] : "");
            } else if (closingQuote != null && name.startsWith(closingQuote, i)) {
                i += closingQuote.length() - 1;
                part.append(keepQuotes ? closingQuote : "");
                closingQuote = null;
            } else if (closingQuote == null && name.startsWith(delimiter, i)) {
                i += delimiter.length() - 1;
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(name.charAt(i));
            }
        }
        parts.add(part.toString());
        return parts.toArray(new String[0]);
    }

    /**
     * A LIKE mask as a regular expression: % is any text and _ any one character.
     */
    public static String makeLikePattern(String like) {
        StringBuilder pattern = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                pattern.append(".*");
            } else if (c == '_') {
                pattern.append('.');
            } else if ("\\.[]{}()<>*+-=!?^$|".indexOf(c) >= 0) {
                pattern.append('\\').append(c);
            } else {
                pattern.append(c);
            }
        }
        return pattern.toString();
    }
}
