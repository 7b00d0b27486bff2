/*
 * Exposes the items of one DynamoDB scan or query response as a cursor whose single column holds
 * each whole item as a DynamoDocument. nextRow moves the inherited row position through the stored
 * list, and both getters read the item at that position after checkRowFetched.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.model.document.exec.DocumentResultSet;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.exec.DBCException;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;

public class DynamoResultSet extends DocumentResultSet<DynamoSession, DynamoBaseStatement> {

    /**
     * Items in response order, indexed by the inherited row position.
     */
    private final List<Map<String, AttributeValue>> items;

    public DynamoResultSet(DynamoBaseStatement dbcStatement, ScanResponse scanResponse) {
        super(dbcStatement);
        this.items = scanResponse.items();
    }

    public DynamoResultSet(DynamoBaseStatement dbcStatement, QueryResponse queryResponse) {
        super(dbcStatement);
        this.items = queryResponse.items();
    }

    @Override
    public DynamoSession getSession() {
        return this.statement.getSession();
    }

    @Override
    public DynamoBaseStatement getSourceStatement() {
        return this.statement;
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        checkRowFetched();
        Map<String, AttributeValue> item = this.items.get(this.itemNumber);
        // Only index 0 exists because the row's one column is the whole item; any other index
        // throws.
        switch (index) {
            case 0:
                return new DynamoDocument(getSession().getDataSource(), this.statement.getSourceEntity(), item);
            default:
                throw new DBCException("Index out of range (" + index + ")");
        }
    }

    public Object getAttributeValue(String name) throws DBCException {
        checkRowFetched();
        Map<String, AttributeValue> item = this.items.get(this.itemNumber);
        // The name is ignored, so every name returns the same whole-item document as index 0.
        return new DynamoDocument(getSession().getDataSource(), this.statement.getSourceEntity(), item);
    }

    @Override
    public boolean nextRow() throws DBCException {
        // Advances only while a later item exists: with three items it steps from 1 to 2, then
        // returns false at 2.
        if (this.items.size() - 1 > this.itemNumber) {
            ++this.itemNumber;
            return true;
        }
        return false;
    }
}
