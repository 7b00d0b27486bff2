/*
 * Supports object search, hyperlinks and autocompletion, with tables as the only object type.
 * findObjectsByMask opens a metadata session on the search parent, or on the data source when
 * there is none. It turns the mask into a regular expression, loads the tables through the
 * session's data source and progress monitor, and wraps each table whose whole name matches in a
 * DirectObjectReference.
 */
package com.renritor.db.dynamodb.model;

import com.renritor.db.dynamodb.exec.DynamoExecutionContext;
import com.renritor.db.dynamodb.exec.DynamoSession;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.struct.DirectObjectReference;
import org.jkiss.dbeaver.model.impl.struct.RelationalObjectType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSObjectReference;
import org.jkiss.dbeaver.model.struct.DBSObjectType;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;

public class DynamoStructureAssistant implements DBSStructureAssistant<DynamoExecutionContext> {

    private final DynamoDataSource dataSource;

    public DynamoStructureAssistant(DynamoDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DBSObjectType[] getSupportedObjectTypes() {
        // Tables are the only type offered, and the search, hyperlink and autocomplete lists below
        // all reuse this array.
        return new DBSObjectType[] { RelationalObjectType.TYPE_TABLE };
    }

    @Override
    public DBSObjectType[] getSearchObjectTypes() {
        return getSupportedObjectTypes();
    }

    @Override
    public DBSObjectType[] getHyperlinkObjectTypes() {
        return getSupportedObjectTypes();
    }

    @Override
    public DBSObjectType[] getAutoCompleteObjectTypes() {
        return getSupportedObjectTypes();
    }

    @Override
    public List<DBSObjectReference> findObjectsByMask(DBRProgressMonitor monitor, DynamoExecutionContext executionContext, ObjectsSearchParams params) throws DBException {
        List<DBSObjectReference> references = new ArrayList<>();

        // The opened session is cast to DynamoSession, and try-with-resources closes it once the
        // search ends, even when it throws.
        try (DynamoSession session = (DynamoSession) DBUtils.openMetaSession(monitor, params.getParentObject() != null ? params.getParentObject() : dataSource,"Find DynamoDB objects")) {
            findCollections(session, params, references);
        }

        return references;
    }

    private void findCollections(DynamoSession session, ObjectsSearchParams params, List<DBSObjectReference> objects) throws DBException {
        // The LIKE-style mask becomes a regex. Because matches() needs the whole name to fit, a
        // mask us% accepts users but not my_users.
        String likePattern = SQLUtils.makeLikePattern(params.getMask());
        // Case-insensitive unless the search parameters ask for case sensitivity.
        Pattern pattern = Pattern.compile(likePattern, (params.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.MULTILINE);

        DynamoDataSource dataSource = session.getDataSource();
        for (DynamoTable table : dataSource.getTables(session.getProgressMonitor())) {
            if (pattern.matcher(table.getName()).matches()) {
                // Each match is referenced through the session's data source with the table object
                // attached directly.
                objects.add(new DirectObjectReference(dataSource, RelationalObjectType.TYPE_TABLE, table));
            }
        }
    }
}
