/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

/**
 * What an execution did: its text, time and rows fetched.
 */
public class DBCStatistics {
    private String queryText;
    private long executeTime;
    private long rowsFetched;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public void addExecuteTime(long time) {
        executeTime += time;
    }

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void setRowsFetched(long rowsFetched) {
        this.rowsFetched = rowsFetched;
    }

    public void accumulate(DBCStatistics stats) {
        executeTime += stats.executeTime;
        rowsFetched += stats.rowsFetched;
    }
}
