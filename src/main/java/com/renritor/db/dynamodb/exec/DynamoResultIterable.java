/*
 * Presents paged DynamoDB scan or query responses as a forward-only result set with one document
 * per row. Pages are pulled one at a time from the paginator's iterator into lastItems, and the
 * inherited itemNumber points at the current item within that page. nextRow moves through a page,
 * fetches the next page when the current one is used up, and stops once the row cap is reached;
 * each row's single value is a DynamoDocument built for the statement's source entity.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.model.document.exec.DocumentResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;

public class DynamoResultIterable extends DocumentResultSet<DynamoSession, DynamoBaseStatement> {

    private final Iterator<?> results;
    /**
     * Items of the current page; null before the first fetch and after the last page.
     */
    private List<Map<String, AttributeValue>> lastItems;
    /**
     * Rows handed out so far, including any that an offset loop skipped; compared against limit.
     */
    private long totalItems;
    /**
     * Row cap; 0 or less means no cap.
     */
    private long limit;

    DynamoResultIterable(DynamoBaseStatement statement, Iterable<?> results, long limit) {
        super(statement);
        this.results = results.iterator();
        this.limit = limit;
        this.lastItems = null;
    }

    private boolean fetchNextSegment() throws DBCException {
        try {
            if (results.hasNext()) {
                Object nextBatch = results.next();
                if (nextBatch instanceof ScanResponse) {
                    lastItems = ((ScanResponse) nextBatch).items();
                    // Setting -1 places the cursor before the first item, so the next increment in
                    // nextRow lands on index 0.
                    itemNumber = -1;
                    return true;
                } else if (nextBatch instanceof QueryResponse) {
                    lastItems = ((QueryResponse) nextBatch).items();
                    itemNumber = -1;
                    return true;
                } else {
                    throw new IllegalStateException("Unsupported results type: " + nextBatch);
                }
            } else {
                lastItems = null;
                itemNumber = -1;
                return false;
            }
        } catch (Exception e) {
            // Errors while fetching a page, including the unsupported-type case, are wrapped with
            // the execution context.
            throw new DBCException(e, getSession().getExecutionContext());
        }
    }

    private Object createDocument(Map<String, AttributeValue> valueMap) {
        return new DynamoDocument(
            getSession().getDataSource(),
            this.statement.getSourceEntity(),
            valueMap);
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        checkRowFetched();
        Map<String, AttributeValue> valueMap = lastItems.get(itemNumber);

        // Each row has exactly one column holding the whole item as a document, so any other index
        // is rejected.
        if (index == 0) {
            return createDocument(valueMap);
        } else {
            throw new DBCException("Index out of range (" + index + ")");
        }
    }

    /**
     * The name is not consulted; the whole current item is returned as a document.
     */
    public Object getAttributeValue(String name) throws DBCException {
        checkRowFetched();
        return createDocument(lastItems.get(itemNumber));
    }

    @Override
    public boolean nextRow() throws DBCException {
        if (limit > 0 && totalItems >= limit) {
            return false;
        }
        // With a page of 3 items, itemNumber runs 0, 1, 2; at 2 the test size-1 <= itemNumber
        // holds and the next page is fetched. An empty page gives -1 <= -1, so the recursive call
        // fetches again, skipping empty pages.
        if (lastItems == null || lastItems.size() - 1 <= itemNumber) {
            // Fetch next segment
            if (!fetchNextSegment()) {
                // No more items
                return false;
            }
            return nextRow();
        }
        itemNumber++;
        totalItems++;
        return true;
    }

    /**
     * Returns one single-column row per item of the current page, fetching the first page if none
     * is loaded yet.
     */
    public List<Object[]> getSampleRows(DBCSession session, int maxRows) throws DBCException {
        if (lastItems == null) {
            if (!fetchNextSegment()) {
                return Collections.emptyList();
            }
        }
        List<Object[]> sample = new ArrayList<>();
        for (Map<String, AttributeValue> doc : lastItems) {
            sample.add(new Object[] { createDocument(doc)});
        }
        return sample;
    }
}
