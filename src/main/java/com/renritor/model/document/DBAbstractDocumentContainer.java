/*
 * Gives a document table its fixed structure. There is one attribute, the document attribute,
 * which is created together with the container. There are no triggers, associations or references,
 * and the table is never a view. Subclasses supply the rest of the table, such as its name and its
 * keys.
 */
package com.renritor.model.document;

import com.renritor.model.document.data.DBDocumentAttribute;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.rdb.DBSTable;
import org.jkiss.dbeaver.model.struct.rdb.DBSTrigger;

/**
 * Base of a table that holds documents. Each of its rows is one document, read through its single
 * document attribute, to which the document column of result sets binds.
 */
public abstract class DBAbstractDocumentContainer<DS extends DBPDataSource> implements DBSTable {

    protected final DS dataSource;
    /**
     * Exactly one attribute exists per container, and every lookup hands back this same instance.
     */
    private final DBDocumentAttribute documentAttribute = new DBDocumentAttribute(this);

    protected DBAbstractDocumentContainer(DS dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DS getDataSource() {
        return dataSource;
    }

    public DBDocumentAttribute getDocumentAttribute() {
        return documentAttribute;
    }

    /**
     * The document attribute for its name; null for any other name.
     */
    @Override
    public DBSEntityAttribute getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBCException {
        // The match uses case-sensitive equals: "document" returns the attribute, while "Document"
        // or a null name returns null.
        return documentAttribute.getName().equals(attributeName) ? documentAttribute : null;
    }

    @Override
    public boolean isView() {
        return false;
    }

    @Override
    public List<? extends DBSTrigger> getTriggers(DBRProgressMonitor monitor) {
        // Empty lists rather than null are returned, so callers can iterate without checks.
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends DBSEntityAssociation> getAssociations(DBRProgressMonitor monitor) {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends DBSEntityAssociation> getReferences(DBRProgressMonitor monitor) {
        return Collections.emptyList();
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // The qualified name is this object's quoted identifier alone, with no container or schema
        // prefix.
        return DBUtils.getQuotedIdentifier(this);
    }
}
