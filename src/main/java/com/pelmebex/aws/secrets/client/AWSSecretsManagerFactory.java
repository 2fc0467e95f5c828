/*
 * Builds the Secrets Manager client that both providers use: a supplied endpoint configuration
 * gives a client bound to that endpoint and region, while null gives a standard client fixed to
 * REGION.
 */
package com.pelmebex.aws.secrets.client;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;

class AWSSecretsManagerFactory {

    private final static String REGION = "eu-west-1";

    /**
     * Only null selects the default client; any non-null configuration is passed through as is,
     * even if its fields are null.
     */
    static AWSSecretsManager awsSecretsManagerFor(AwsSecretsProvider.AwsEndpointConfiguration endpointConfiguration) {
        return endpointConfiguration != null
                ? customAWSSecretsManager(endpointConfiguration)
                : defaultAWSSecretsManager();
    }

    private static AWSSecretsManager customAWSSecretsManager(
            AwsSecretsProvider.AwsEndpointConfiguration endpointConfiguration) {

        return AWSSecretsManagerClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        endpointConfiguration.serviceEndpoint,
                        endpointConfiguration.region)
                )
                .build();
    }

    private static AWSSecretsManager defaultAWSSecretsManager() {
        return AWSSecretsManagerClientBuilder.standard()
                .withRegion(REGION)
                .build();
    }
}
