/*
 * Defines DynamoDB's value types as a fixed enum that pairs each name with a numeric id and a data
 * kind. Each DynamoDataType wraps one constant and answers name, id and kind from it. The data
 * source builds one object per constant and searches them by name or id.
 */
package com.renritor.db.dynamodb.model;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.struct.AbstractDataType;

/**
 * Dynamo data type
 */
public class DynamoDataType extends AbstractDataType<DynamoDataSource> {

    private static final Log log = Log.getLog(DynamoDataType.class);

    /**
     * Names and ids are distinct across the constants, so each lookup in the data source finds at
     * most one match.
     */
    public enum TypeName {
        FLOAT     ("float", 6, DBPDataKind.NUMERIC),
        INTEGER   ("integer", 5, DBPDataKind.NUMERIC),
        STRING    ("string", 3, DBPDataKind.STRING),
        BOOLEAN   ("boolean", 7, DBPDataKind.BOOLEAN),
        TIMESTAMP ("timestamp", 8, DBPDataKind.DATETIME),
        /**
         * UNKNOWN maps to OBJECT, the same kind resolveDataKind returns for names it does not
         * recognize.
         */
        UNKNOWN   ("unknown", 11, DBPDataKind.OBJECT)
        ;
        private final String typeName;
        private final int typeId;
        private final DBPDataKind dataKind;

        TypeName(String typeName, int typeId, DBPDataKind dataKind) {
            this.typeName = typeName;
            this.typeId = typeId;
            this.dataKind = dataKind;
        }

        public String getTypeName() {
            return typeName;
        }

        public int getTypeId() {
            return typeId;
        }

        public DBPDataKind getDataKind() {
            return dataKind;
        }
    }

    private final TypeName typeName;

    public DynamoDataType(DynamoDataSource dataSource, TypeName typeName)
    {
        super(dataSource);
        this.typeName = typeName;
    }

    @Override
    public String getTypeName()
    {
        // Reads the enum's fields directly; the enum getters give the same values.
        return typeName.typeName;
    }

    @Override
    public int getTypeID()
    {
        return typeName.typeId;
    }

    @Override
    public DBPDataKind getDataKind()
    {
        return typeName.dataKind;
    }

}
