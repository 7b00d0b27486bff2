/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.sql.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * Parses SQL text with JSqlParser.
 */
public class SQLSemanticProcessor {

    public static Statement parseQuery(String sql) throws DBCException {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new DBCException("SQL parse error", e);
        }
    }

    public static Expression parseCondExpression(String condition) throws DBCException {
        try {
            return CCJSqlParserUtil.parseCondExpression(condition);
        } catch (JSQLParserException e) {
            throw new DBCException("SQL condition parse error", e);
        }
    }

    /**
     * The name of the FROM table as written, without schema.
     */
    public static String getSimpleTableName(PlainSelect select, SQLDialect dialect) {
        return ((Table) select.getFromItem()).getName();
    }
}
