/*
 * Builds the primary-key constraint of a DynamoDB table from the SDK key schema, for DBeaver's
 * metadata model. The constructor resolves each schema element's attribute name through the table
 * and wraps each match in an inner KeyAttribute that records its schema index and key element. The
 * key and its columns get their data source and parent from the owning table, and both report
 * themselves as persisted. containsAttribute lets callers test whether a named attribute is part
 * of the key.
 */
package com.renritor.db.dynamodb.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableConstraint;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableConstraintColumn;

import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;

/**
 * DynamoDB PK/Key
 */
public class DynamoTableKey implements DBSTableConstraint {

    private static final Log log = Log.getLog(DynamoTableKey.class);

    private final DynamoTable table;
    private final List<KeyAttribute> attributes;

    /**
     * A null schema yields a key with no columns; an element whose name does not resolve to a
     * DynamoTableAttribute is logged and skipped, so the list can be shorter than the schema.
     */
    public DynamoTableKey(@NotNull DBRProgressMonitor monitor, @NotNull DynamoTable table, @Nullable List<KeySchemaElement> keySchema) throws DBException {
        this.table = table;
        this.attributes = new ArrayList<>();
        if (keySchema != null) {
            for (int i = 0; i < keySchema.size(); i++) {
                KeySchemaElement keySchemaElement = keySchema.get(i);
                DBSEntityAttribute attribute = table.getAttribute(monitor, keySchemaElement.attributeName());
                if (attribute instanceof DynamoTableAttribute) {
                    // The position is the element's index in the schema, not in the list, so a
                    // skipped element leaves a gap: with schema [a, b] and a unresolved, b keeps
                    // position 1.
                    this.attributes.add(new KeyAttribute((DynamoTableAttribute) attribute, i, keySchemaElement));
                } else {
                    log.error("Can't find key attribute " + keySchemaElement);
                }
            }
        }
    }

    @Override
    public DynamoDataSource getDataSource() {
        return table.getDataSource();
    }

    /**
     * The name is a fixed label, so toString and getFullyQualifiedName also return "Key" for every
     * table.
     */
    @Property(viewable = true, editable = true, order = 1)
    @Override
    public String getName() {
        return "Key";
    }

    @Nullable
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DynamoTable getParentObject() {
        return table;
    }

    @Override
    public DBSEntityConstraintType getConstraintType() {
        // Always reported as a primary key, whether the schema has one element or two.
        return DBSEntityConstraintType.PRIMARY_KEY;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return getName();
    }

    @Override
    public List<? extends DBSEntityAttributeRef> getAttributeReferences(@Nullable DBRProgressMonitor monitor) throws DBException {
        // Returns the same mutable list instance as getAttributes, not a copy.
        return attributes;
    }

    public List<KeyAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Linear scan with a case-sensitive equals on each column's attribute name; an empty key
     * always returns false.
     */
    public boolean containsAttribute(String keyName) {
        for (KeyAttribute ka : attributes) {
            if (ka.getName().equals(keyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-static inner class, so each column reaches its data source and parent through the
     * enclosing key rather than holding them itself.
     */
    public class KeyAttribute implements DBSTableConstraintColumn {

        private final DynamoTableAttribute attribute;
        private final int position;
        private final KeySchemaElement keySchemaElement;

        public KeyAttribute(DynamoTableAttribute attribute, int position, KeySchemaElement keySchemaElement) {
            this.attribute = attribute;
            this.position = position;
            this.keySchemaElement = keySchemaElement;
        }


        @Override
        public DynamoDataSource getDataSource() {
            return DynamoTableKey.this.getDataSource();
        }

        @Override
        public DynamoTableKey getParentObject() {
            return DynamoTableKey.this;
        }

        @Property(viewable = true)
        @Override
        public String getName() {
            return attribute.getName();
        }

        @Nullable
        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public boolean isPersisted() {
            return true;
        }

        @Override
        public DynamoTableAttribute getAttribute() {
            return attribute;
        }

        @Override
        public int getOrdinalPosition() {
            return position;
        }

        /**
         * Raw key type string from the schema element, such as HASH or RANGE, returned even when
         * the SDK does not recognise the value.
         */
        @Property(viewable = true)
        public String getKeyType() {
            return keySchemaElement.keyTypeAsString();
        }
    }
}
