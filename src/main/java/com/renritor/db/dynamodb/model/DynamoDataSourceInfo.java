/*
 * Describes DynamoDB connections to the host: product and driver names, versions, and which
 * features are supported. Every method returns a constant, and none of them reads the stored data
 * source. The data source creates one of these in initialize and returns it from getInfo.
 */
package com.renritor.db.dynamodb.model;

import java.util.Collection;

import org.eclipse.core.runtime.Platform;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPTransactionIsolation;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 *
 * DynamoDB Info
 *
 */
public class DynamoDataSourceInfo extends AbstractDataSourceInfo {

    private static final Log log = Log.getLog(DynamoDataSourceInfo.class);

    public static final String DRIVER_BUNDLE_NAME = "org.jkiss.bundle.aws-sdk";

    private final DynamoDataSource dataSource;

    public DynamoDataSourceInfo(DynamoDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDatabaseProductName() {
        return "DynamoDB";
    }

    @Override
    public String getDatabaseProductVersion() {
        // Reports an empty product version string rather than null.
        return "";
    }

    private Bundle getDriverBundle() {
        // Looks the bundle up by name and throws IllegalStateException when the platform has no
        // bundle with that name, instead of returning null.
        Bundle bundle = Platform.getBundle(DRIVER_BUNDLE_NAME);
        if (bundle == null) {
            throw new IllegalStateException("Dynamo driver bundle '" + DRIVER_BUNDLE_NAME + "' not found");
        }
        return bundle;
    }

    @Override
    public Version getDatabaseVersion() {
        // A fixed version, not one read from the server.
        return new Version(1, 0, 0);
    }

    @Override
    public String getDriverName() {
        return "AWS SDK v2";
    }

    @Override
    public String getDriverVersion() {
        return "2.34.0";
    }

    @Nullable
    @Override
    public String getSchemaTerm() {
        // Null schema, procedure and catalog terms mean none of these levels is named for this
        // source.
        return null;
    }

    @Nullable
    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Nullable
    @Override
    public String getCatalogTerm() {
        return null;
    }

    @Override
    public boolean supportsIndexes() {
        return true;
    }

    @Nullable
    @Override
    public Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation() {
        // Null here means no transaction isolation levels are offered.
        return null;
    }

    @Override
    public boolean supportsResultSetLimit() {
        return true;
    }

    @Override
    public boolean supportsResultSetScroll() {
        return true;
    }

    @Override
    public boolean isDynamicMetadata() {
        return true;
    }

    @Override
    public boolean supportsMultipleResults() {
        return true;
    }

    @Override
    public boolean supportsResultSetOrdering() {
        // Result ordering is reported as unsupported, while limits, scrolling and multiple results
        // are reported as supported.
        return false;
    }
}
