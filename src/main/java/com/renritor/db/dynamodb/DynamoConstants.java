/*
 * Holds the provider property keys for region and server type, plus a quote string and a scan
 * query suffix.
 */
package com.renritor.db.dynamodb;

/**
 * DynamoDB constants
 */
public class DynamoConstants {

    public static final String PROP_REGION_NAME = "regionName";
    public static final String PROP_SERVER_TYPE = "serverType";

    public static final String DEFAULT_QUOTE_STR = "\"";
    public static final String QUERY_STRING_SCAN_COMMENT = " -- scan";
}
