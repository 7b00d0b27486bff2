/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

/**
 * Rows read one at a time: nextRow moves to the next row, getAttributeValue reads a column of it.
 */
public interface DBCResultSet extends AutoCloseable {
    DBCSession getSession();

    DBCStatement getSourceStatement();

    Object getAttributeValue(int index) throws DBCException;

    boolean nextRow() throws DBCException;

    @Override
    void close();
}
