/*
 * Maps DynamoDB key schema types to display names, with Partition for HASH and Sort for RANGE, and
 * provides a reverse lookup.
 */
package com.renritor.db.dynamodb.model;

import org.jkiss.dbeaver.model.DBPNamedObject;

import software.amazon.awssdk.services.dynamodb.model.KeyType;

public enum DynamoKeyType implements DBPNamedObject {
    PARTITION("Partition", KeyType.HASH),
    SORT("Sort", KeyType.RANGE);

    private final String name;
    private final KeyType keyType;

    DynamoKeyType(String name, KeyType keyType) {
        this.name = name;
        this.keyType = keyType;
    }

    @Override
    public String getName() {
        return name;
    }
    public KeyType getKeyType() {
        return keyType;
    }

    /**
     * Any other value, including null or a KeyType the enum does not list, yields null, so callers
     * must handle a missing match.
     */
    public static DynamoKeyType getByKeyType(KeyType keyType) {
        return
            keyType == KeyType.HASH ? PARTITION :
                keyType == KeyType.RANGE ? SORT :
                    null;
    }

}
