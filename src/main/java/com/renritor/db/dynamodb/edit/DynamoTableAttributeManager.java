/*
 * Manages the attributes of a DynamoDB table in the editor. Attributes can be created, edited or
 * deleted only while their table has not been persisted yet, since all three checks share the same
 * rule. A new attribute is a string-typed attribute whose name is built from the count of
 * attributes already cached.
 */
package com.renritor.db.dynamodb.edit;

import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableAttribute;
import com.renritor.db.dynamodb.model.DynamoValueType;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.impl.sql.edit.struct.SQLTableColumnManager;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

public class DynamoTableAttributeManager extends SQLTableColumnManager<DynamoTableAttribute, DynamoTable> {

    @Override
    public long getMakerOptions(DBPDataSource dataSource) {
        return 0;
    }

    @Override
    public boolean canCreateObject(Object container) {
        // True only for a DynamoTable that is not yet persisted; any other container, including a
        // saved table, is refused.
        return container instanceof DynamoTable && !((DynamoTable) container).isPersisted();
    }

    @Override
    public boolean canEditObject(DynamoTableAttribute object) {
        // Editing and deleting follow the parent table's state, so an attribute of a saved table
        // is read-only here.
        return canCreateObject(object.getParentObject());
    }

    @Override
    public boolean canDeleteObject(DynamoTableAttribute object) {
        return canCreateObject(object.getParentObject());
    }

    @Override
    public DBSObjectCache<? extends DBSObject, DynamoTableAttribute> getObjectsCache(DynamoTableAttribute object)
    {
        return object.getParentObject().getAttributeCache();
    }

    @Override
    protected DynamoTableAttribute createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) {
        DynamoTable table = (DynamoTable) container;
        // With two attributes cached the name is "Attribute3"; the count, not existing names,
        // decides the suffix.
        return new DynamoTableAttribute(
            table,
            false,
            "Attribute" +  (table.getAttributeCache().getCachedObjects().size() + 1),
            DynamoValueType.STRING);
    }

}
