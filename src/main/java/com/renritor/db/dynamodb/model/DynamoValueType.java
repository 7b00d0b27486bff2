/*
 * Maps the three DynamoDB scalar attribute types, plus a catch-all, to display names and to
 * DBeaver data kinds; from turns an SDK type into a constant and getKind turns a constant into a
 * data kind.
 */
package com.renritor.db.dynamodb.model;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPNamedObject;

import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

public enum DynamoValueType implements DBPNamedObject {
    STRING("String", ScalarAttributeType.S),
    NUMBER("Number", ScalarAttributeType.N),
    BINARY("Binary", ScalarAttributeType.B),
    UNKNOWN("Unknown", ScalarAttributeType.UNKNOWN_TO_SDK_VERSION),
    ;

    private final String name;
    private final ScalarAttributeType type;

    DynamoValueType(String name, ScalarAttributeType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public ScalarAttributeType getType() {
        return type;
    }

    /**
     * UNKNOWN falls to the default branch and is treated as OBJECT.
     */
    public DBPDataKind getKind() {
        switch (this) {
            case STRING:
                return DBPDataKind.STRING;
            case NUMBER:
                return DBPDataKind.NUMERIC;
            case BINARY:
                return DBPDataKind.BINARY;
            default:
                return DBPDataKind.OBJECT;
        }
    }

    /**
     * Any type other than S, N or B, including UNKNOWN_TO_SDK_VERSION, becomes UNKNOWN; a null
     * argument throws NullPointerException at the switch.
     */
    public static DynamoValueType from(ScalarAttributeType type) {
        switch (type) {
            case S:
                return STRING;
            case N:
                return NUMBER;
            case B:
                return BINARY;
            default:
                return UNKNOWN;
        }
    }
}
