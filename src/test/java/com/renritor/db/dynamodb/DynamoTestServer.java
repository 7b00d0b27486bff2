/*
 * Shared helpers for the DynamoDB tests. They start one node server process lazily on a port the
 * OS chooses, keep one SDK client pointed at it, and make data sources, sessions, uniquely named
 * tables and items. client() and open() both go through url(), so whichever call comes first
 * starts the server. The URL and client are cached in static fields behind synchronized getters,
 * so every test in the JVM shares one process. Table names take their suffix from one global
 * counter, so tables stay distinct even though the server outlives each test.
 */
package com.renritor.db.dynamodb;

import com.renritor.db.dynamodb.exec.DynamoSession;
import com.renritor.db.dynamodb.model.DynamoDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.impl.SimpleDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

/**
 * Starts the DynamoDB server stand-in once for all tests, on a free loopback port, sets its state
 * up through the SDK, and opens connections to it the way the host does.
 */
public final class DynamoTestServer {

    /**
     * A progress monitor that reports nothing, shared by every call that needs one.
     */
    public static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Shared by all prefixes; incrementAndGet keeps each suffix unique even across threads.
     */
    private static final AtomicInteger TABLE_NUMBER = new AtomicInteger();
    private static String url;
    private static DynamoDbClient client;

    private DynamoTestServer() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server process.
     */
    public static synchronized String url() {
        if (url == null) {
            try {
                // Port 0 lets the OS choose a free port, so the server must announce its URL on
                // stdout. Its stderr is inherited so that its errors show in the test output.
                Process server = new ProcessBuilder("node", "stubs/dynamodb/server.js", "--port", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
                // The shutdown hook kills the server process when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                // Blocks until the server prints its first line; only that line is read.
                String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // null means the process closed stdout before printing anything.
                if (line == null || !line.contains("http://")) {
                    throw new IllegalStateException("DynamoDB stand-in did not start: " + line);
                }
                url = line.substring(line.indexOf("http://")).trim();
            } catch (IOException e) {
                // Wrapped as unchecked so that callers need not declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return url;
    }

    /**
     * The SDK's own client, for setting the server's state up and reading it back.
     */
    public static synchronized DynamoDbClient client() {
        // A fixed region and static credentials keep the SDK from resolving either one from the
        // environment.
        if (client == null) {
            client = DynamoDbClient.builder()
                .endpointOverride(URI.create(url()))
                .region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "secret")))
                .build();
        }
        return client;
    }

    public static DBPConnectionConfiguration standaloneConfiguration(String hostName) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // Standalone server type with the server URL as the host name; the user name and password
        // are the same ones the SDK client uses.
        configuration.setProviderProperty(DynamoConstants.PROP_SERVER_TYPE, "STANDALONE");
        configuration.setHostName(hostName);
        configuration.setUserName("test");
        configuration.setUserPassword("secret");
        return configuration;
    }

    public static DynamoDataSource open(DBPConnectionConfiguration configuration) throws DBException {
        // Opened through the data source provider and initialized before it is returned.
        DynamoDataSource dataSource = new DynamoDataSourceProvider().openDataSource(MONITOR, new SimpleDataSourceContainer("test", configuration));
        dataSource.initialize(MONITOR);
        return dataSource;
    }

    /**
     * A data source on the stand-in as a standalone server.
     */
    public static DynamoDataSource open() throws DBException {
        return open(standaloneConfiguration(url()));
    }

    public static DynamoSession session(DynamoDataSource dataSource) {
        return dataSource.getDefaultContext().openSession(MONITOR, DBCExecutionPurpose.USER, "test");
    }

    public static String uniqueName(String prefix) {
        // For example, the first call with "data" gives "data_1", and the next call with any
        // prefix gets suffix 2.
        return prefix + "_" + TABLE_NUMBER.incrementAndGet();
    }

    /**
     * A table keyed by the string attribute "id" alone, with 5 read and 5 write capacity units.
     */
    public static String createKeyTable(String prefix) {
        String name = uniqueName(prefix);
        client().createTable(CreateTableRequest.builder()
            .tableName(name)
            .attributeDefinitions(attribute("id", ScalarAttributeType.S))
            .keySchema(key("id", KeyType.HASH))
            .provisionedThroughput(throughput())
            .build());
        return name;
    }

    /**
     * A table keyed by "pk" (string) and "sk" (number), with the local index "byLsk" on pk and
     * "lsk" and the global index "byG" on "g".
     */
    public static String createSortedTable(String prefix) {
        String name = uniqueName(prefix);
        Projection all = Projection.builder().projectionType(ProjectionType.ALL).build();
        // lsk and g must be declared as attribute definitions because they key the indexes, even
        // though the items written here do not set them.
        client().createTable(b -> b
            .tableName(name)
            .attributeDefinitions(attribute("pk", ScalarAttributeType.S), attribute("sk", ScalarAttributeType.N),
                attribute("lsk", ScalarAttributeType.S), attribute("g", ScalarAttributeType.S))
            .keySchema(key("pk", KeyType.HASH), key("sk", KeyType.RANGE))
            .localSecondaryIndexes(i -> i.indexName("byLsk").keySchema(key("pk", KeyType.HASH), key("lsk", KeyType.RANGE)).projection(all))
            .globalSecondaryIndexes(i -> i.indexName("byG").keySchema(key("g", KeyType.HASH)).projection(all).provisionedThroughput(throughput()))
            .provisionedThroughput(throughput()));
        return name;
    }

    /**
     * Puts an item given as name, value pairs: numbers become N, everything else S.
     */
    public static void putItem(String table, Object... nameValues) {
        client().putItem(b -> b.tableName(table).item(item(nameValues)));
    }

    public static Map<String, AttributeValue> item(Object... nameValues) {
        Map<String, AttributeValue> item = new LinkedHashMap<>();
        // Names sit at even positions and values at odd ones; an odd-length array fails on its
        // last name, and a null value fails on toString.
        for (int i = 0; i < nameValues.length; i += 2) {
            Object value = nameValues[i + 1];
            // Any Number becomes N through toString, so 2.5 gives "2.5"; anything else, a Boolean
            // included, becomes S.
            item.put((String) nameValues[i], value instanceof Number
                ? AttributeValue.fromN(value.toString())
                : AttributeValue.fromS(value.toString()));
        }
        return item;
    }

    public static List<Map<String, AttributeValue>> scan(String table) {
        // Issues a single Scan request without following LastEvaluatedKey, so it sees only the
        // first page, which is enough for the small tables used here.
        return client().scan(b -> b.tableName(table)).items();
    }

    private static AttributeDefinition attribute(String name, ScalarAttributeType type) {
        return AttributeDefinition.builder().attributeName(name).attributeType(type).build();
    }

    private static KeySchemaElement key(String name, KeyType type) {
        return KeySchemaElement.builder().attributeName(name).keyType(type).build();
    }

    private static ProvisionedThroughput throughput() {
        // 5 read and 5 write units, used for both the tables and the global index.
        return ProvisionedThroughput.builder().readCapacityUnits(5L).writeCapacityUnits(5L).build();
    }
}
