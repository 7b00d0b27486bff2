package com.renritor.net.auth.aws;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

/**
 * AWS credentials of a connection: the user name is the access key id, the password the secret
 * access key, and the region the one they are used in.
 */
public class AuthModelAWSCredentials extends AuthModelDatabaseNativeCredentials {

    /**
     * Null until setRegion is called.
     */
    private String region;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public AwsCredentialsProvider getAuthCredentialsProvider(DBRProgressMonitor monitor, DBPConnectionConfiguration configuration) {
        // A new provider is built on each call from the current user name and password, so changed
        // keys take effect on the next call.
        return StaticCredentialsProvider.create(AwsBasicCredentials.create(getUserName(), getUserPassword()));
    }
}
