package com.renritor.model;

import org.jkiss.dbeaver.model.impl.sql.BasicSQLDialect;

/**
 * Base dialect of document data sources: the host's basic SQL dialect, which each data source
 * extends with its own keywords and rules.
 */
public class NoSQLDialect extends BasicSQLDialect {
}
