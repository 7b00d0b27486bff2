/*
 * Names the two kinds of server: AWS and standalone.
 */
package com.renritor.db.dynamodb.model;

public enum DynamoServerType {
    AWS,
    STANDALONE
}
