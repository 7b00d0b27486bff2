/*
 * Describes a global secondary index from the SDK's index description. The superclass builds the
 * key attributes from the description's key schema, and the name is read from the description.
 */
package com.renritor.db.dynamodb.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription;

/**
 * Global secondary index: a partition key, and optionally a sort key, of its own.
 */
public class DynamoTableIndexGlobal extends DynamoTableIndexAbstract {

    private final GlobalSecondaryIndexDescription description;

    public DynamoTableIndexGlobal(DBRProgressMonitor monitor, DynamoTable table, GlobalSecondaryIndexDescription description) throws DBException {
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
