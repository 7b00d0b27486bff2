/*
 * Connects to DynamoDB through an AWS SDK v2 client and serves as the root of the object tree. The
 * constructor builds the client from the connection settings and auth model, checks that it can
 * reach the server, registers the fixed data types, and opens the main execution context. Tables,
 * global tables and backups are fetched lazily in pages and kept until refreshObject drops them.
 * The same client backs every listing and every execution context, and documents convert between
 * DynamoDB AttributeValue maps, generic maps and JSON.
 */
package com.renritor.db.dynamodb.model;

import com.renritor.db.dynamodb.DynamoConstants;
import com.renritor.db.dynamodb.DynamoDBUtils;
import com.renritor.db.dynamodb.data.DynamoDocument;
import com.renritor.db.dynamodb.exec.DynamoExecutionContext;
import com.renritor.model.NoSQLDataSource;
import com.renritor.model.document.DocumentDataManager;
import com.renritor.model.document.data.DBMapValue;
import com.renritor.net.auth.aws.AWSIAMUtils;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPDataTypeProvider;
import org.jkiss.dbeaver.model.DBPObjectStatisticsCollector;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.jkiss.dbeaver.model.struct.cache.BasicObjectCache;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BackupSummary;
import software.amazon.awssdk.services.dynamodb.model.DescribeEndpointsResponse;
import software.amazon.awssdk.services.dynamodb.model.Endpoint;
import software.amazon.awssdk.services.dynamodb.model.GlobalTable;
import software.amazon.awssdk.services.dynamodb.model.ListBackupsRequest;
import software.amazon.awssdk.services.dynamodb.model.ListBackupsResponse;
import software.amazon.awssdk.services.dynamodb.model.ListGlobalTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListGlobalTablesResponse;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTablesResponse;

/**
 * DynamoDB: a non-relational database service,supporting key-value and document data structures.
 */
public class DynamoDataSource extends NoSQLDataSource<DynamoExecutionContext>
    implements DocumentDataManager<DynamoDataSource, Map<String, AttributeValue>>,
    DBPRefreshableObject, DBPDataTypeProvider, DBPObjectStatisticsCollector {

    private static final Log log = Log.getLog(DynamoDataSource.class);

    /**
     * One shared Gson instance for document JSON: output is pretty-printed, null values are
     * written rather than skipped, and AttributeValue goes through the DynamoDocument converter.
     */
    private static final Gson JSON_BUILDER = new GsonBuilder()
        .setPrettyPrinting()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .registerTypeAdapter(AttributeValue.class, new DynamoDocument.AttributeValueConverter())
        .serializeNulls()
        .create();

    /**
     * Page size for the table and global table listings; the backup listing sets no limit and so
     * uses the service default.
     */
    private static final int DEFAULT_TABLES_LIMIT = 100;

    private final TableCache tableCache = new TableCache();
    /**
     * Both lists are null until first fetched. They are volatile and assigned only once fully
     * built, so a reader sees either null or a complete list.
     */
    private volatile List<DynamoGlobalTable> globalTables;
    private volatile List<DynamoBackup> backups;

    private DynamoDataSourceInfo info;
    private final List<DynamoDataType> dataTypes = new ArrayList<>();
    private DynamoDbClient client;
    private DynamoServerType serverType;
    private Region awsRegion;
    private volatile boolean hasStatistics;
    private AuthModelAWSCredentials currentCredentials;

    public DynamoDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        super(container);

        // createClient also sets awsRegion, serverType and currentCredentials, which the
        // connection check below reads, so it has to run first.
        this.client = createClient(monitor);

        // Check connection
        try {
            if (awsRegion != null) {
                log.debug("Connect to DynamoDB instance at " + awsRegion.id());
            }
            // A standalone server is checked with a plain table listing. The AWS service is
            // checked with describeEndpoints, run through AWSIAMUtils.tryExecuteRecover with the
            // current credentials.
            if (this.serverType == DynamoServerType.STANDALONE) {
                log.debug("Connected to local DynamoDB. Check connection.");
                client.listTables();
            } else {
                DescribeEndpointsResponse endpoints = AWSIAMUtils.tryExecuteRecover(monitor, currentCredentials, () -> client.describeEndpoints());
                for (Endpoint endpoint : endpoints.endpoints()) {
                    log.debug("DynamoDB endpoint: " + endpoint.toString());
                }
            }
        } catch (Exception e) {
            // Any failure in the check closes the freshly built client before it is wrapped in a
            // DBException, so a failed connect keeps no open client.
            client.close();
            throw new DBException("Error connecting to DynamoDB server", e);
        }

        // Registers one data type per TypeName constant, in declaration order; every name and id
        // lookup below scans this list.
        for (DynamoDataType.TypeName typeName : DynamoDataType.TypeName.values()) {
            dataTypes.add(new DynamoDataType(this, typeName));
        }

        this.executionContext = new DynamoExecutionContext(this, "Main Dynamo Connection");
        // The main context opens only after the client and data types are ready, because
        // connecting it uses them.
        DBExecUtils.tryOpenContext(executionContext, c -> c.connect(monitor));
    }

    public DynamoDbClient getClient() {
        return client;
    }

    /**
     * Builds a client from the current connection configuration. It records the region,
     * credentials and server type in fields as a side effect.
     */
    private DynamoDbClient createClient(DBRProgressMonitor monitor) throws DBException {
        DBPConnectionConfiguration connectionCfg = getContainer().getActualConnectionConfiguration();
        String regionName = connectionCfg.getProviderProperty(DynamoConstants.PROP_REGION_NAME);
        // With no region property the client uses the global AWS region. Otherwise the name is
        // passed as given to Region.of.
        if (regionName == null) {
            awsRegion = Region.AWS_GLOBAL;
        } else {
            awsRegion = Region.of(regionName);
        }

        Properties connectionProps = new Properties();

        DBAAuthModel authModel = connectionCfg.getAuthModel();
        DBAAuthCredentials amCreds = authModel.loadCredentials(getContainer(), connectionCfg);

        // The built-in database-native auth model only supplies a user name and password. These
        // are copied into a new AuthModelAWSCredentials, and the return value of
        // initAuthentication is not used in this branch.
        if (authModel.getClass() == AuthModelDatabaseNative.class) {
            AuthModelDatabaseNativeCredentials nativeCreds = (AuthModelDatabaseNativeCredentials) amCreds;
            currentCredentials = new AuthModelAWSCredentials();
            currentCredentials.setUserName(nativeCreds.getUserName());
            currentCredentials.setUserPassword(nativeCreds.getUserPassword());

            authModel.initAuthentication(monitor, this, amCreds, connectionCfg, connectionProps);
        } else {
            // Any other auth model must return AuthModelAWSCredentials from initAuthentication;
            // any other result type is rejected with a DBCException naming its class.
            Object awsCredentials = authModel.initAuthentication(monitor, this, amCreds, connectionCfg, connectionProps);
            if (awsCredentials instanceof AuthModelAWSCredentials) {
                currentCredentials = (AuthModelAWSCredentials) awsCredentials;
            } else {
                throw new DBCException("Unsupported auth credentials: " + awsCredentials.getClass().getName());
            }
        }

        try {
            // The region is set on the credentials before they are asked for a provider, so the
            // provider is built for the same region as the client.
            currentCredentials.setRegion(awsRegion.id());
            AwsCredentialsProvider credentialsProvider = currentCredentials.getAuthCredentialsProvider(monitor, connectionCfg);

            // The server type comes from a provider property, with AWS passed to
            // CommonUtils.valueOf as the default.
            serverType = CommonUtils.valueOf(
                DynamoServerType.class,
                connectionCfg.getProviderProperty(DynamoConstants.PROP_SERVER_TYPE),
                DynamoServerType.AWS);

            DynamoDbClientBuilder builder = DynamoDbClient.builder()
                .region(awsRegion)
                .credentialsProvider(credentialsProvider);

            // Only a standalone server overrides the endpoint, which it takes from the
            // connection's host name parsed as a URI; a malformed value is reported as a
            // DBException.
            if (serverType == DynamoServerType.STANDALONE) {
                try {
                    builder.endpointOverride(new URI(connectionCfg.getHostName()));
                } catch (URISyntaxException e) {
                    throw new DBException("Wrong endpoint URI", e);
                }
            }

            return builder.build();
        } finally {
            // endAuthentication runs whether the build succeeds or throws, closing out the
            // initAuthentication call made above.
            authModel.endAuthentication(getContainer(), connectionCfg, connectionProps);
        }
    }

    @NotNull
    @Override
    public DynamoSQLDialect getSQLDialect() {
        return DynamoSQLDialect.INSTANCE;
    }

    @Override
    public DBPDataSourceInfo getInfo() {
        // Stays null until initialize has run.
        return info;
    }

    @Nullable
    @Override
    public Object getDataSourceFeature(@NotNull String featureId) {
        // Only the document-data-source feature is answered, with TRUE; every other id gets null.
        switch (featureId) {
            case "datasource.document-data-source":
                return Boolean.TRUE;
        }
        return null;
    }

    @Override
    public void initialize(@NotNull DBRProgressMonitor monitor) throws DBException {
        this.info = new DynamoDataSourceInfo(this);
    }

    @Override
    public DynamoExecutionContext openIsolatedContext(@NotNull DBRProgressMonitor monitor, @NotNull String purpose, DBCExecutionContext initFrom) throws DBException {
        DynamoExecutionContext context = new DynamoExecutionContext(this, purpose);
        // An isolated context is a separate DynamoExecutionContext over the same shared client,
        // opened the same way as the main one.
        DBExecUtils.tryOpenContext(context, c -> c.connect(monitor));
        return context;
    }

    @Nullable
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == DBSStructureAssistant.class) {
            // Hands out a new structure assistant on each call; every other adapter type gets
            // null.
            return adapter.cast(new DynamoStructureAssistant(this));
        }
        return null;
    }

    @Override
    public void shutdown(@NotNull DBRProgressMonitor monitor) {
        super.shutdown(monitor);
        // The client is closed after the superclass shutdown, so contexts closed during that step
        // can still use it.
        client.close();
    }

    /**
     * Rebuilds the client from the current configuration after closing the old one. Region, server
     * type and credentials are read again through createClient.
     */
    public void recreateClient(DBRProgressMonitor monitor) throws DBException {
        client.close();
        client = createClient(monitor);
    }

    @NotNull
    public TableCache getTableCache() {
        return tableCache;
    }

    @Association
    public List<DynamoTable> getTables(@NotNull DBRProgressMonitor monitor) throws DBException {
        return tableCache.getAllObjects(monitor, this);
    }

    @Association
    public DynamoTable getTable(@NotNull DBRProgressMonitor monitor, String tableName) throws DBException {
        return tableCache.getObject(monitor, this, tableName);
    }

    @Association
    public List<DynamoGlobalTable> getGlobalTables(@NotNull DBRProgressMonitor monitor) {
        // Fetches every global table page on first use and returns the cached list afterward.
        if (globalTables == null) {
            List<DynamoGlobalTable> tableList = new ArrayList<>();
            String lastTableName = null;
            do {
                ListGlobalTablesRequest lgtRequest = ListGlobalTablesRequest.builder()
                    .limit(DEFAULT_TABLES_LIMIT)
                    .exclusiveStartGlobalTableName(lastTableName)
                    .build();

                ListGlobalTablesResponse lgtResponse = client.listGlobalTables(lgtRequest);
                // The last evaluated name is the resume point for the next request. The loop stops
                // once a response returns none; with at most 100 tables per page, 250 global
                // tables take at least three requests.
                lastTableName = lgtResponse.lastEvaluatedGlobalTableName();

                for (GlobalTable globalTable : lgtResponse.globalTables()) {
                    DynamoGlobalTable table = new DynamoGlobalTable(this, globalTable);
                    tableList.add(table);
                }
            } while (lastTableName != null);
            this.globalTables = tableList;
        }
        return globalTables;
    }

    @Association
    public List<DynamoBackup> getBackups(@NotNull DBRProgressMonitor monitor) {
        // Same lazy, paged fetch as the global tables, paged by backup ARN and without a page size
        // limit.
        if (this.backups == null) {
            List<DynamoBackup> backupList = new ArrayList<>();
            String lastBackupArn = null;
            do {
                ListBackupsResponse lbResponse = client.listBackups(
                    ListBackupsRequest.builder().exclusiveStartBackupArn(lastBackupArn).build());
                lastBackupArn = lbResponse.lastEvaluatedBackupArn();
                for (BackupSummary backupSummary : lbResponse.backupSummaries()) {
                    DynamoBackup backup = new DynamoBackup(this, backupSummary);
                    backupList.add(backup);
                }
            } while (lastBackupArn != null);
            this.backups = backupList;
        }
        return backups;
    }

    @NotNull
    @Override
    public Collection<? extends DBSObject> getChildren(@NotNull DBRProgressMonitor monitor) throws DBException {
        return getTables(monitor);
    }

    @Override
    public DynamoTable getChild(@NotNull DBRProgressMonitor monitor, @NotNull String childName) throws DBException {
        return getTable(monitor, childName);
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(@NotNull DBRProgressMonitor monitor) throws DBException {
        return DynamoTable.class;
    }

    @Override
    public void cacheStructure(@NotNull DBRProgressMonitor monitor, int scope) throws DBException {
        // Only tables and global tables are preloaded; backups are still fetched on first access.
        getTables(monitor);
        getGlobalTables(monitor);
    }

    @Override
    public DBPDataKind resolveDataKind(String typeName, int typeID) {
        // Matches on exact type name and ignores typeID. Names that match no registered type fall
        // back to OBJECT.
        for (DynamoDataType dataType : dataTypes) {
            if (dataType.getTypeName().equals(typeName)) {
                return dataType.getDataKind();
            }
        }
        return DBPDataKind.OBJECT;
    }

    @Override
    public DynamoDataType resolveDataType(@NotNull DBRProgressMonitor monitor, String typeFullName) throws DBException {
        return getLocalDataType(typeFullName);
    }

    @Override
    public List<DynamoDataType> getLocalDataTypes() {
        return dataTypes;
    }

    /**
     * Returns null when no registered type has this exact name.
     */
    @Override
    public DynamoDataType getLocalDataType(String typeName) {
        for (DynamoDataType dataType : dataTypes) {
            if (dataType.getTypeName().equals(typeName)) {
                return dataType;
            }
        }
        return null;
    }

    @Override
    public DynamoDataType getLocalDataType(int typeID) {
        for (DynamoDataType dataType : dataTypes) {
            if (dataType.getTypeID() == typeID) {
                return dataType;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getDefaultDataTypeName(@NotNull DBPDataKind dataKind) {
        // Always returns the string type name, whatever data kind is asked for.
        return DynamoDataType.TypeName.STRING.getTypeName();
    }

    @NotNull
    @Override
    public DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Drops the cached table list, global tables, backups and the statistics flag, so the next
        // access to each fetches it again from the server.
        hasStatistics = false;
        tableCache.clearCache();
        globalTables = null;
        backups = null;
        return this;
    }

    @Override
    public boolean isStatisticsCollected() {
        return hasStatistics;
    }

    @Override
    public void collectObjectStatistics(DBRProgressMonitor monitor, boolean totalSizeOnly, boolean forceRefresh) throws DBException {
        // Returns early once statistics are collected unless a refresh is forced.
        if (hasStatistics && !forceRefresh) {
            return;
        }
        // The flag is set before the loop, so a later call without forceRefresh returns early even
        // if the loop threw partway.
        hasStatistics = true;
        for (DynamoTable table : getTables(monitor)) {
            // Statistics here mean loading each table's description; the result is not used in
            // this method.
            table.getTableDescription(monitor);
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Documents

    @Override
    public void serializeDocument(@NotNull Map<String, AttributeValue> document, @NotNull Writer writer) {
        JSON_BUILDER.toJson(document, writer);
    }

    @NotNull
    @Override
    public Map<String, Object> deserializeDocument(@NotNull Reader reader) {
        // Parses into a plain map of Java values, not AttributeValue objects, using the same Gson
        // setup as serialization.
        return JSONUtils.parseMap(JSON_BUILDER, reader);
    }

    @NotNull
    @Override
    public DBMapValue<DynamoDataSource> convertNativeDocumentToMap(Map<String, AttributeValue> document) {
        // Builds the map with a null parent, which makes it a top-level document value.
        return DynamoDBUtils.makeDocumentMap(this, null, document);
    }

    @NotNull
    @Override
    public Map<String, AttributeValue> convertMapToNativeDocument(@NotNull DBMapValue<DynamoDataSource> map) {
        return DynamoDBUtils.makeDynamoDocument(map);
    }

    @Override
    public DBSDataType getDocumentDataType(int typeId) {
        // Same id lookup as getLocalDataType(int); returns null when no registered type has this
        // id.
        for (DynamoDataType dt : dataTypes) {
            if (dt.getTypeID() == typeId) {
                return dt;
            }
        }
        return null;
    }

    /**
     * Holds the table list. It is inner so it can reach the shared client and the page size.
     */
    public class TableCache extends BasicObjectCache<DynamoDataSource, DynamoTable> {

        @NotNull
        @Override
        public List<DynamoTable> getAllObjects(@NotNull DBRProgressMonitor monitor, @NotNull DynamoDataSource dataSource)
                throws DBException {
            // Loads only when the list is incomplete and the monitor does not ask to use the cache
            // alone. Either way it returns whatever is cached, which may be empty.
            if (!isFullyCached() && !monitor.isForceCacheUsage()) {
                loadObjects(monitor, dataSource);
            }
            return getCachedObjects();
        }

        /**
         * Synchronized and rechecked on entry, so one caller does the load and later callers find
         * the list complete. A canceled monitor returns without loading.
         */
        private synchronized void loadObjects(@NotNull DBRProgressMonitor monitor,
                                              @NotNull DynamoDataSource dataSource) {
            if (isFullyCached() || monitor.isCanceled()) {
                return;
            }

            List<DynamoTable> tableList = new ArrayList<>();
            String lastTableName = null;
            do {
                ListTablesRequest ltRequest = ListTablesRequest.builder()
                    .limit(DEFAULT_TABLES_LIMIT)
                    .exclusiveStartTableName(lastTableName)
                    .build();
                ListTablesResponse listTablesResponse = client.listTables(ltRequest);
                // Pages the same way as the global tables: each response names the table to resume
                // after, and the loop ends when none is returned.
                lastTableName = listTablesResponse.lastEvaluatedTableName();

                for (String tableName : listTablesResponse.tableNames()) {
                    DynamoTable table = new DynamoTable(dataSource, tableName, true);
                    tableList.add(table);
                }
            } while (lastTableName != null);

            // The cache is filled only after every page is read, so a load that throws midway
            // leaves it unfilled.
            setCache(tableList);
        }
    }

}
