/*
 * Wraps one DynamoDB BackupSummary as a navigator object under a DynamoDataSource. Each getter
 * reads straight from the stored summary, and @Property marks which values appear in property
 * views. Instances come from the data source's backup listing, start out persisted, and report the
 * data source's container as their parent.
 */
package com.renritor.db.dynamodb.model;

import java.time.Instant;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.struct.DBSObject;

import software.amazon.awssdk.services.dynamodb.model.BackupSummary;
import software.amazon.awssdk.services.dynamodb.model.GlobalTableDescription;

/**
 * DynamoDB table backup.
 */
public class DynamoBackup implements DBSObject, DBPSaveableObject {

    private static final Log log = Log.getLog(DynamoBackup.class);

    private final DynamoDataSource dataSource;
    private final BackupSummary summary;
    private boolean persisted;

    private volatile GlobalTableDescription tableDescription;


    /**
     * The summary is kept as given and read on every call, so values reflect the moment the backup
     * list was fetched; a data source refresh drops these objects rather than updating them.
     */
    public DynamoBackup(DynamoDataSource dataSource, BackupSummary summary) {
        this.dataSource = dataSource;
        this.summary = summary;

        // A backup built from a server listing already exists remotely, so it starts persisted;
        // setPersisted lets callers change that flag.
        this.persisted = true;
    }

    @NotNull
    @Override
    public DynamoDataSource getDataSource() {
        return dataSource;
    }

    /**
     * The backup name is also what toString returns, so it becomes the object's label.
     */
    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    public String getName() {
        return summary.backupName();
    }

    @Property(viewable = true)
    public String getTableName() {
        return summary.tableName();
    }

    public String getTableId() {
        return summary.tableId();
    }

    @Property
    public String getTableArn() {
        return summary.tableArn();
    }

    @Property()
    public String getBackupArn() {
        return summary.backupArn();
    }

    @Property(viewable = true)
    public Instant getBackupCreationDateTime() {
        return summary.backupCreationDateTime();
    }

    @Property(viewable = true)
    public Instant getBackupExpiryDateTime() {
        return summary.backupExpiryDateTime();
    }

    @Property(viewable = true)
    public String getBackupStatus() {
        // Uses the raw string form, so a status the SDK enum does not know still shows as text
        // instead of an unknown constant.
        return summary.backupStatusAsString();
    }

    @Property()
    public String getBackupType() {
        return summary.backupTypeAsString();
    }

    @Property(viewable = true)
    public Long getBackupSizeBytes() {
        // The boxed Long passes through null when the summary carries no size.
        return summary.backupSizeBytes();
    }

    @Nullable
    @Override
    public String getDescription() {
        return null;
    }

    @Nullable
    @Override
    public DBSObject getParentObject() {
        // The parent is the data source container, not the data source itself.
        return dataSource.getContainer();
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public String toString() {
        return getName();
    }

}
