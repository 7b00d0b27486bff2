/*
 * Converts DynamoDB document values between the forms the data viewer handles and DynamoDocument,
 * tying each document to the table resolved from the attribute it belongs to. Values fetched from
 * a result set, plain maps, existing documents and freshly created rows all funnel through
 * getValueFromObject or createNewValueObject. A single shared instance is used, and the handler
 * binds nothing to statements and releases nothing.
 */
package com.renritor.db.dynamodb.data;

import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.model.document.data.DBDocumentAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValue;
import org.jkiss.dbeaver.model.data.DBDValueHandlerComposite;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class DynamoDocumentValueHandler implements DBDValueHandlerComposite {

    /**
     * Shared instance; the handler keeps no state, so one object serves every attribute.
     */
    public static final DynamoDocumentValueHandler INSTANCE = new DynamoDocumentValueHandler();

    @Override
    public Class<Object> getValueObjectType(DBSTypedObject attribute) {
        return Object.class;
    }

    @Override
    public String getValueContentType(DBSTypedObject attribute) {
        return "text/json";
    }

    @Override
    public String getValueDisplayString(DBSTypedObject column, Object value, DBDDisplayFormat format) {
        // Maps and composite values supply their own text; everything else uses the platform's
        // default formatting for the display format.
        if (value instanceof Map || value instanceof DBDValue) {
            return value.toString();
        } else {
            return DBValueFormatting.getDefaultValueDisplayString(value, format);
        }
    }

    /**
     * Null gives an empty document with no item; a Map becomes a new item whose keys are converted
     * with toString and whose values go through getAttributeValueFromPOJO in the map's order; a
     * DynamoDocument is copied only when copy is true; any other object is returned unchanged.
     */
    @Override
    public Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException {
        DynamoTable dynamoTable = getDynamoTable(type);

        if (object == null) {
            return new DynamoDocument((DynamoDataSource) session.getDataSource(), dynamoTable, null);
        }
        if (object instanceof Map<?,?>) {
            Map<?, ?> srcMap = (Map<?, ?>) object;
            Map<String, AttributeValue> ddbMap = new LinkedHashMap<>(srcMap.size());
            for (Map.Entry<?, ?> entry : srcMap.entrySet()) {
                ddbMap.put(entry.getKey().toString(), DynamoDBUtils.getAttributeValueFromPOJO(entry.getValue()));
            }
            return new DynamoDocument((DynamoDataSource) session.getDataSource(), dynamoTable, ddbMap);
        }
        if (object instanceof DynamoDocument) {
            DynamoDocument srcDocument = (DynamoDocument) object;
            return copy ? srcDocument.copy() : srcDocument;
        }
        return object;
    }

    /**
     * A binding is unwrapped to its entity attribute first; only a document attribute whose parent
     * is a DynamoTable yields a table, otherwise the result is null.
     */
    private DynamoTable getDynamoTable(DBSTypedObject type) {
        DynamoTable table = null;
        Object o = type;
        if (o instanceof DBDAttributeBinding) {
            o = ((DBDAttributeBinding) o).getEntityAttribute();
        }
        if (o instanceof DBDocumentAttribute) {
            DBSEntity parentObject = ((DBDocumentAttribute) o).getParentObject();
            if (parentObject instanceof DynamoTable) {
                table = (DynamoTable) parentObject;
            }
        }
        return table;
    }

    @Override
    public Object createNewValueObject(DBCSession session, DBSTypedObject type) throws DBCException {
        DynamoTable dynamoTable = getDynamoTable(type);

        // Without a table there is no key to prefill, so the new document starts with a null item.
        Map<String, AttributeValue> attrValues = dynamoTable == null ? null : DynamoDBUtils.createEmptyDocument(session, dynamoTable);
        return new DynamoDocument((DynamoDataSource) session.getDataSource(), dynamoTable, attrValues);
    }

    @Override
    public void releaseValueObject(Object value) {

    }

    @Override
    public DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute) {
        // Document-kind attributes get an empty list, so no comparison filters are offered on
        // them; other kinds get the six comparisons plus IN.
        if (attribute.getDataKind() == DBPDataKind.DOCUMENT) {
            return new DBCLogicalOperator[] {
            };
        } else {
            return new DBCLogicalOperator[] {
                    DBCLogicalOperator.EQUALS,
                    DBCLogicalOperator.NOT_EQUALS,
                    DBCLogicalOperator.GREATER,
                    DBCLogicalOperator.GREATER_EQUALS,
                    DBCLogicalOperator.LESS,
                    DBCLogicalOperator.LESS_EQUALS,
                    DBCLogicalOperator.IN,
            };
        }
    }

    @Override
    public void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject type, int index, Object value) throws DBCException {

    }

    @Override
    public final Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException {
        // Always reads position 0 of the result set whatever index is passed, then converts
        // without copying or validation.
        Object attributeValue = resultSet.getAttributeValue(0);
        return getValueFromObject(session, type, attributeValue, false, false);
    }

}
