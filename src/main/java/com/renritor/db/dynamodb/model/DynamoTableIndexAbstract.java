/*
 * Base model for DynamoDB indexes. The constructor turns a key schema list into ordered
 * IndexAttribute columns by looking each attribute name up in the owning table; names that cannot
 * be resolved are logged and left out. Every index reports itself as a non-unique, non-primary
 * INDEX constraint of type OTHER. The index name comes from getName, which this class does not
 * define; toString and getFullyQualifiedName both rely on it. IndexAttribute is an inner class, so
 * each column keeps a link back to its index and exposes the raw key type string.
 */
package com.renritor.db.dynamodb.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableIndex;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableIndexColumn;

import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;

public abstract class DynamoTableIndexAbstract implements DBSTableIndex {

    private static final Log log = Log.getLog(DynamoTableIndexAbstract.class);

    private final DynamoTable table;
    private boolean persisted;
    private List<IndexAttribute> attributes;

    /**
     * Attribute lookups run here, inside the constructor, using the given monitor; a DBException
     * from the table propagates to the caller.
     */
    public DynamoTableIndexAbstract(DBRProgressMonitor monitor, DynamoTable table, List<KeySchemaElement> attributes) throws DBException {
        this.table = table;
        this.persisted = true;
        this.attributes = new ArrayList<>();
        // The position stored is the element's index in the key schema, not in the resulting list.
        // For example, with [missing, sk] only sk is kept, and it keeps position 1.
        for (int i = 0; i < attributes.size(); i++) {
            KeySchemaElement keySchemaElement = attributes.get(i);
            DBSEntityAttribute attribute = table.getAttribute(monitor, keySchemaElement.attributeName());
            // The instanceof test also rejects a null result for an unknown name, which sends it
            // to the error log.
            if (attribute instanceof DynamoTableAttribute) {
                this.attributes.add(new IndexAttribute((DynamoTableAttribute) attribute, i, keySchemaElement));
            } else {
                log.error("Can't find index attribute " + keySchemaElement); //$NON-NLS-1$
            }
        }
    }

    @Override
    public DynamoDataSource getDataSource() {
        return table.getDataSource();
    }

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
        return DBSEntityConstraintType.INDEX;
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

    @Override
    public DynamoTable getContainer() {
        return table;
    }

    @Override
    public DynamoTable getTable() {
        return table;
    }

    @Override
    public boolean isUnique() {
        return false;
    }

    @Override
    public boolean isPrimary() {
        return false;
    }

    @Override
    public DBSIndexType getIndexType() {
        return DBSIndexType.OTHER;
    }

    @Override
    public List<? extends DBSTableIndexColumn> getAttributeReferences(DBRProgressMonitor monitor) throws DBException {
        // Returns the list built in the constructor; the monitor is not used.
        return attributes;
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // The bare index name is returned for every context, without a table prefix.
        return getName();
    }


    /**
     * One key column of the enclosing index. It pairs the resolved table attribute with its key
     * schema position and element.
     */
    public class IndexAttribute implements DBSTableIndexColumn {
        private final DynamoTableAttribute attribute;
        private final int position;
        private final KeySchemaElement keySchemaElement;

        public IndexAttribute(DynamoTableAttribute attribute, int position, KeySchemaElement keySchemaElement) {
            this.attribute = attribute;
            this.position = position;
            this.keySchemaElement = keySchemaElement;
        }

        @Override
        public DynamoDataSource getDataSource() {
            return DynamoTableIndexAbstract.this.getDataSource();
        }

        @Override
        public DynamoTableIndexAbstract getParentObject() {
            return DynamoTableIndexAbstract.this;
        }

        @Property(viewable = true)
        @Override
        public String getName() {
            return attribute.getName();
        }

        @Override
        public String getDescription() {
            return null;
        }

        /**
         * Always true, whatever the enclosing index's persisted flag says.
         */
        public boolean isPersisted() {
            return true;
        }

        @Override
        public DynamoTableAttribute getAttribute() {
            return attribute;
        }

        @Override
        public DynamoTableIndexAbstract getIndex() {
            return DynamoTableIndexAbstract.this;
        }

        @Override
        public int getOrdinalPosition() {
            return position;
        }

        @Override
        public boolean isAscending() {
            // Every index column is reported as not ascending.
            return false;
        }

        @Override
        public DynamoTableAttribute getTableColumn() {
            return attribute;
        }

        @Property(viewable = true)
        public String getKeyType() {
            // Returns the raw key schema string, such as HASH or RANGE, not the DynamoKeyType
            // display name.
            return keySchemaElement.keyTypeAsString();
        }

    }
}
