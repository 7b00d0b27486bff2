/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;

/**
 * Collects rows and runs a statement for each: prepared anew per row, or prepared once and bound
 * to each further row when reusing. The stand-in has no value handler registry, so the handlers
 * handed to the statements are null.
 */
public abstract class ExecuteBatchImpl implements DBSDataManipulator.ExecuteBatch {

    protected final DBSAttributeBase[] attributes;
    private final boolean reuseStatement;
    private final List<Object[]> values = new ArrayList<>();

    /**
     * keysReceiver is dropped here, so generated keys never reach it; the host's batch hands the
     * keys a statement returns to that receiver.
     */
    protected ExecuteBatchImpl(DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, boolean reuseStatement) {
        this.attributes = attributes;
        this.reuseStatement = reuseStatement;
    }

    @Override
    public DBSDataManipulator.ExecuteBatch add(Object[] attributeValues) {
        values.add(attributeValues);
        return this;
    }

    @Override
    public DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBException {
        DBCStatistics statistics = new DBCStatistics();
        long startTime = System.currentTimeMillis();
        DBDValueHandler[] handlers = new DBDValueHandler[attributes.length];
        DBCStatement statement = null;
        try {
            for (Object[] rowValues : values) {
                if (statement == null || !reuseStatement) {
                    if (statement != null) {
                        statement.close();
                    }
                    statement = prepareStatement(session, handlers, rowValues, options);
                } else {
                    bindStatement(handlers, statement, rowValues);
                }
                statement.executeStatement();
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
            values.clear();
        }
        statistics.addExecuteTime(System.currentTimeMillis() - startTime);
        return statistics;
    }

    /**
     * One action a row, titled with the text of the statement that the row gives.
     */
    @Override
    public void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
        for (Object[] rowValues : values) {
            try (DBCStatement statement = prepareStatement(session, new DBDValueHandler[attributes.length], rowValues, options)) {
                actions.add(new DirectDatabasePersistAction(statement.getQueryString()));
            }
        }
    }

    @Override
    public void close() {
        values.clear();
    }

    protected abstract DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributeValues, Map<String, Object> options) throws DBCException;

    protected abstract void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues) throws DBCException;
}
