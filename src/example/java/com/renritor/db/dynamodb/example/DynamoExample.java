/*
 * Runs a small console session against DynamoDB through the plug-in, acting as the host would. It
 * turns the three arguments into a connection configuration, opens and initializes a data source,
 * and prints the product name and the table names. It then runs each non-blank line of standard
 * input as a query in its own session and prints the rows that come back. The data source is shut
 * down in a finally block, so its contexts are closed even when initialization or reading input
 * fails.
 */
package com.renritor.db.dynamodb.example;

import com.renritor.db.dynamodb.DynamoConstants;
import com.renritor.db.dynamodb.DynamoDataSourceProvider;
import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.model.DynamoDataSource;
import com.renritor.db.dynamodb.model.DynamoServerType;
import com.renritor.db.dynamodb.model.DynamoTable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.SimpleDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * Plays the host's part: connects through the plug-in, lists the tables, then runs each line of
 * standard input as the SQL editor would and prints what comes back.
 * Arguments: a server URL (standalone server) or an AWS region name, the access key id and the
 * secret access key.
 */
public class DynamoExample {

    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2 before anything is opened, so there is
        // nothing to shut down.
        if (args.length != 3) {
            System.err.println("Arguments: <server URL | AWS region> <access key id> <secret access key>");
            System.exit(2);
        }
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        if (args[0].contains("://")) {
            configuration.setProviderProperty(DynamoConstants.PROP_SERVER_TYPE, DynamoServerType.STANDALONE.name());
            configuration.setHostName(args[0]);
        } else {
            configuration.setProviderProperty(DynamoConstants.PROP_SERVER_TYPE, DynamoServerType.AWS.name());
            configuration.setProviderProperty(DynamoConstants.PROP_REGION_NAME, args[0]);
        }
        // The access key id travels as the user name and the secret key as the password.
        configuration.setUserName(args[1]);
        configuration.setUserPassword(args[2]);

        DBRProgressMonitor monitor = new VoidProgressMonitor();
        // The data source is opened outside the try, so a failure to open skips shutdown; once it
        // is opened, the finally block always closes it.
        DynamoDataSource dataSource = new DynamoDataSourceProvider().openDataSource(monitor, new SimpleDataSourceContainer("DynamoDB", configuration));
        try {
            dataSource.initialize(monitor);
            System.out.println("Connected to " + dataSource.getInfo().getDatabaseProductName() + ". Tables:");
            for (DynamoTable table : dataSource.getTables(monitor)) {
                System.out.println("  " + table.getName());
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Reading stops at end of input, when readLine returns null.
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (!line.isBlank()) {
                    runStatement(monitor, dataSource, line);
                }
            }
        } finally {
            dataSource.shutdown(monitor);
        }
    }

    /**
     * Each call opens its own session and statement, and try-with-resources closes both. A
     * DBException or RuntimeException is printed and swallowed, so one bad line does not end the
     * loop in main.
     */
    private static void runStatement(DBRProgressMonitor monitor, DynamoDataSource dataSource, String text) {
        try (DBCSession session = dataSource.getDefaultContext().openSession(monitor, DBCExecutionPurpose.USER, "SQL editor");
             DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, text, false, false, false)) {
            statement.executeStatement();
            DBCResultSet resultSet = statement.openResultSet();
            // A null result set means the statement produced no rows to read, so only its query
            // text is echoed.
            if (resultSet == null) {
                System.out.println("Done: " + statement.getQueryString());
                return;
            }
            // The effectively final result set is closed as a resource once its rows are printed.
            try (resultSet) {
                while (resultSet.nextRow()) {
                    // Only the first attribute of each row is printed.
                    Object value = resultSet.getAttributeValue(0);
                    // Document values are serialized to JSON text through a StringWriter; any
                    // other value is printed with its string form, so a null value prints as
                    // "null".
                    if (value instanceof DynamoDocument) {
                        StringWriter json = new StringWriter();
                        ((DynamoDocument) value).serializeDocument(monitor, json);
                        System.out.println(json);
                    } else {
                        System.out.println(value);
                    }
                }
            }
        } catch (DBException | RuntimeException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
