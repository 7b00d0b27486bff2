package com.renritor.net.auth.aws;

import java.util.concurrent.Callable;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Helpers for AWS calls made with a connection's credentials.
 */
public class AWSIAMUtils {

    /**
     * Runs an AWS call made with the given credentials and returns its result. Static keys can't
     * be renewed, so a failure is passed on as it is.
     */
    public static <T> T tryExecuteRecover(DBRProgressMonitor monitor, AuthModelAWSCredentials credentials, Callable<T> call) throws Exception {
        // Exactly one attempt with no retry; any exception, checked or not, reaches the caller
        // unchanged.
        return call.call();
    }
}
