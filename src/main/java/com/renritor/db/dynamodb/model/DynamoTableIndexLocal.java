/*
 * Describes a local secondary index from the SDK's index description. The superclass builds the
 * key attributes from its key schema, and the name is read from the description.
 */
package com.renritor.db.dynamodb.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndexDescription;

/**
 * Local secondary index: the table's partition key with another sort key.
 */
public class DynamoTableIndexLocal extends DynamoTableIndexAbstract {

    private final LocalSecondaryIndexDescription description;

    public DynamoTableIndexLocal(DBRProgressMonitor monitor, DynamoTable table, LocalSecondaryIndexDescription description) throws DBException {
        super(monitor, table, description.keySchema());
        this.description = description;
    }

    /**
     * The index name is shown as the first viewable property.
     */
    @Property(viewable = true, order = 1)
    @Override
    public String getName() {
        return description.indexName();
    }
}
