/*
 * SQL dialect for the DynamoDB editor. It registers request parameter names such as tableName and
 * keyConditionExpression as keywords, limits the DML keywords to INSERT, UPDATE and DELETE and the
 * DDL keywords to DROP, and reports the dialect id "dynamodb". Identifiers keep mixed case and may
 * start with an underscore. Aliases in SELECT and UPDATE and subqueries are reported as
 * unsupported.
 */
package com.renritor.db.dynamodb.model;

import com.renritor.model.NoSQLDialect;

import java.util.Arrays;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class DynamoSQLDialect extends NoSQLDialect {

    private static final String[] DML_KEYWORDS = new String[]{
            "INSERT",
            "UPDATE",
            "DELETE"
    };

    private static final String[] DDL_KEYWORDS = new String[]{
            "DROP"
    };


    /**
     * Shared instance; the public constructor still allows separate instances.
     */
    public static final DynamoSQLDialect INSTANCE = new DynamoSQLDialect();

    /**
     * These camelCase request field names are added as plain KEYWORD entries on top of whatever
     * NoSQLDialect already registers.
     */
    public DynamoSQLDialect() {
        addKeywords(Arrays.asList(
                "tableName",
                "indexName",
                "select",
                "attributesToGet",
                "limit",
                "consistentRead",
                "keyConditions",
                "queryFilter",
                "conditionalOperator",
                "scanIndexForward",
                "exclusiveStartKey",
                "returnConsumedCapacity",
                "projectionExpression",
                "filterExpression",
                "keyConditionExpression",
                "expressionAttributeNames",
                "expressionAttributeValues"

                ), DBPKeywordType.KEYWORD);
    }

    @Override
    public String[] getDMLKeywords() {
        return DML_KEYWORDS;
    }

    @Override
    public String[] getDDLKeywords() {
        return DDL_KEYWORDS;
    }

    @Override
    public String getDialectId() {
        return "dynamodb";
    }

    @Override
    public String getDialectName() {
        return "DynamoQL";
    }

    /**
     * MIXED means unquoted identifiers keep the case they were written in.
     */
    @Override
    public DBPIdentifierCase storesUnquotedCase() {
        return DBPIdentifierCase.MIXED;
    }

    @Override
    public boolean validIdentifierStart(char c) {
        // Widens the parent rule, so a name such as _meta counts as an identifier start.
        return super.validIdentifierStart(c) || c == '_';
    }

    @Override
    public boolean supportsAliasInSelect() {
        return false;
    }

    @Override
    public boolean supportsAliasInUpdate() {
        return false;
    }

    @Override
    public boolean supportsSubqueries() {
        return false;
    }

    @Override
    public String escapeScriptValue(DBSTypedObject attribute, Object value, String strValue) {
        // Only a STRING-kind attribute holding a String value gets escaped and wrapped in single
        // quotes, e.g. abc becomes 'abc'. Anything else, such as a number 42, returns strValue
        // unchanged.
        if (attribute.getDataKind() == DBPDataKind.STRING && value instanceof String) {
            return "'" + escapeString(strValue) + "'";
        }
        return strValue;
    }



}
