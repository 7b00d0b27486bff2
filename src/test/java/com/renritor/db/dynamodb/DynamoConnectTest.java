/*
 * Covers connecting in standalone and AWS modes, the messages shown for failed connections, and
 * how the client is replaced on reconnect and closed on shutdown. Each test opens its own data
 * source and shuts it down, apart from the test where opening fails.
 */
package com.renritor.db.dynamodb;

import static com.renritor.db.dynamodb.DynamoTestServer.MONITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.dynamodb.exec.DynamoExecutionContext;
import com.renritor.db.dynamodb.model.DynamoDataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.impl.SimpleDataSourceContainer;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

/**
 * Job 1, connect, and job 18, keep the connection.
 */
class DynamoConnectTest {

    @Test
    void connectsToStandaloneServer() throws DBException {
        // The standalone configuration is built with the test server's URL as the endpoint.
        DBPConnectionConfiguration configuration = DynamoTestServer.standaloneConfiguration(DynamoTestServer.url());
        String table = DynamoTestServer.createKeyTable("connect");
        DynamoDataSource dataSource = DynamoTestServer.open(configuration);
        try {
            assertEquals("DynamoDB", dataSource.getInfo().getDatabaseProductName());
            assertTrue(dataSource.getDefaultContext().isConnected());
            assertTrue(dataSource.getTables(MONITOR).stream().anyMatch(t -> t.getName().equals(table)));
            // In standalone mode the connection URL is the configured server URL unchanged.
            assertEquals(DynamoTestServer.url(), new DynamoDataSourceProvider().getConnectionURL(null, configuration));
        } finally {
            dataSource.shutdown(MONITOR);
        }
    }

    @Test
    void connectsInAwsModeThroughTheEndpointSetting() throws DBException {
        DBPConnectionConfiguration configuration = DynamoTestServer.standaloneConfiguration(null);
        // With the server type cleared and a region set, the data source is expected to connect in
        // AWS mode.
        configuration.setProviderProperty(DynamoConstants.PROP_SERVER_TYPE, null);
        configuration.setProviderProperty(DynamoConstants.PROP_REGION_NAME, "eu-west-1");
        // The SDK's endpoint system property points AWS mode at the test server, and it is cleared
        // in the finally block so other tests still use their own endpoints.
        System.setProperty("aws.endpointUrl", DynamoTestServer.url());
        try {
            DynamoDataSource dataSource = DynamoTestServer.open(configuration);
            String table = DynamoTestServer.createKeyTable("aws");
            assertTrue(dataSource.getTables(MONITOR).stream().anyMatch(t -> t.getName().equals(table)));
            dataSource.shutdown(MONITOR);
        } finally {
            System.clearProperty("aws.endpointUrl");
        }
        DynamoDataSourceProvider provider = new DynamoDataSourceProvider();
        // In AWS mode the connection URL is built from the region, for example
        // "dynamodb.eu-west-1.amazonaws.com", and the target address is the region itself.
        assertEquals("dynamodb.eu-west-1.amazonaws.com", provider.getConnectionURL(null, configuration));
        assertEquals("eu-west-1", provider.getObjectInformation(new SimpleDataSourceContainer("aws", configuration), "targetAddress"));
    }

    @Test
    void refusesUnreachableServerAndBadEndpoint() {
        DBException unreachable = assertThrows(DBException.class,
            () -> DynamoTestServer.open(DynamoTestServer.standaloneConfiguration("http://127.0.0.1:1")));
        assertEquals("Error connecting to DynamoDB server", unreachable.getMessage());
        DBException badUri = assertThrows(DBException.class,
            () -> DynamoTestServer.open(DynamoTestServer.standaloneConfiguration("http://bad host")));
        assertEquals("Wrong endpoint URI", badUri.getMessage());
    }

    @Test
    void keepsTheConnectionAcrossReconnectAndClosesItOnShutdown() throws DBException {
        DynamoDataSource dataSource = DynamoTestServer.open();
        DynamoExecutionContext isolated = dataSource.openIsolatedContext(MONITOR, "isolated", null);
        isolated.checkContextAlive(MONITOR);
        DynamoDbClient oldClient = dataSource.getClient();

        // Invalidating a context is expected to replace the shared client and close the old one,
        // so calls on the old client throw IllegalStateException.
        isolated.invalidateContext(MONITOR, DBCInvalidatePhase.INVALIDATE);

        assertNotSame(oldClient, dataSource.getClient());
        assertThrows(IllegalStateException.class, oldClient::listTables);
        isolated.checkContextAlive(MONITOR);
        String table = DynamoTestServer.createKeyTable("reconnect");
        assertTrue(dataSource.getTables(MONITOR).stream().anyMatch(t -> t.getName().equals(table)));

        // After shutdown, even the current client is closed.
        dataSource.shutdown(MONITOR);
        assertThrows(IllegalStateException.class, () -> dataSource.getClient().listTables());
    }
}
