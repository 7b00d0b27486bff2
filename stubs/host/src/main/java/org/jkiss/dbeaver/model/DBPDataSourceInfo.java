/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model;

import java.util.Collection;

import org.osgi.framework.Version;

public interface DBPDataSourceInfo {
    String getDatabaseProductName();

    String getDatabaseProductVersion();

    Version getDatabaseVersion();

    String getDriverName();

    String getDriverVersion();

    String getSchemaTerm();

    String getProcedureTerm();

    String getCatalogTerm();

    boolean supportsIndexes();

    Collection<DBPTransactionIsolation> getSupportedTransactionsIsolation();

    boolean supportsResultSetLimit();

    boolean supportsResultSetScroll();

    boolean isDynamicMetadata();

    boolean supportsMultipleResults();

    boolean supportsResultSetOrdering();
}
