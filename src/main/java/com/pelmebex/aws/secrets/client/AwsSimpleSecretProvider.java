/*
 * Fetches one secret's raw string from AWS Secrets Manager on every getValue call, with no caching
 * or parsing. The public constructors build the client through AWSSecretsManagerFactory, where a
 * null endpoint configuration gives the default client. The protected constructor accepts a ready
 * client and logger.
 */
package com.pelmebex.aws.secrets.client;

import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class is a Provider of secret values in String representation
 * <p>
 */
public class AwsSimpleSecretProvider {
    private final Logger log;

    private final AWSSecretsManager awsSdk;
    private final GetSecretValueRequest secretRequest;

    protected AwsSimpleSecretProvider(Logger log, AWSSecretsManager awsSdk, String secretId) {
        this.log = log;
        this.awsSdk = awsSdk;

        this.secretRequest = new GetSecretValueRequest()
                .withSecretId(secretId);
    }

    public AwsSimpleSecretProvider(String secretId, AwsSecretsProvider.AwsEndpointConfiguration endpointConfiguration) {
        this(
                LoggerFactory.getLogger(AwsSimpleSecretProvider.class),
                AWSSecretsManagerFactory.awsSecretsManagerFor(endpointConfiguration),
                secretId
        );
    }

    public AwsSimpleSecretProvider(String secretId) {
        this(secretId, null);
    }

    /**
     * The result is the secret string as returned and may be null; a runtime failure is logged and
     * rethrown unchanged, so callers see the original exception type.
     */
    public String getValue() {
        try {
            GetSecretValueResult secretValue = awsSdk.getSecretValue(secretRequest);
            return secretValue.getSecretString();
        } catch (RuntimeException ex) {
            log.error("Could not get the AWS secret", ex);
            throw ex;
        }
    }
}
