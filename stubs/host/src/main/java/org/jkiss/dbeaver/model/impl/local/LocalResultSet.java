/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.local;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * A result set whose columns and rows are built in memory.
 */
public class LocalResultSet<SOURCE_STMT extends DBCStatement> implements DBCResultSet {

    private final DBCSession session;
    private final SOURCE_STMT statement;
    private final List<String> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private int curPosition = -1;

    public LocalResultSet(DBCSession session, SOURCE_STMT statement) {
        this.session = session;
        this.statement = statement;
    }

    public void addColumn(String label, DBPDataKind dataKind) {
        // This stub ignores the data kind and keeps only the label, unlike the host's result set,
        // which keeps the label and data kind together as column metadata.
        columns.add(label);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    @Override
    public DBCSession getSession() {
        return session;
    }

    @Override
    public SOURCE_STMT getSourceStatement() {
        return statement;
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        if (curPosition < 0 || curPosition >= rows.size() || index < 0 || index >= columns.size()) {
            throw new DBCException("No value at row " + curPosition + ", column " + index);
        }
        return rows.get(curPosition)[index];
    }

    @Override
    public boolean nextRow() {
        if (curPosition + 1 >= rows.size()) {
            return false;
        }
        curPosition++;
        return true;
    }

    @Override
    public void close() {
    }
}
