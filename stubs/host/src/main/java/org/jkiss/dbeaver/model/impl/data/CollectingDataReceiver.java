/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.data;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * Keeps the values of the first columns of every row fetched, as the grid would show them.
 */
public class CollectingDataReceiver implements DBDDataReceiver {

    private final int columnCount;
    private final List<Object[]> rows = new ArrayList<>();

    public CollectingDataReceiver(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) {
        rows.clear();
    }

    @Override
    public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
        Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            row[i] = resultSet.getAttributeValue(i);
        }
        rows.add(row);
    }

    @Override
    public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
    }
}
