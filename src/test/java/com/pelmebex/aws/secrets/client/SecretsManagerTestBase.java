package com.pelmebex.aws.secrets.client;

import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AbstractAWSSecretsManager;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import secretsmanager.SecretsManagerStandIn;

import java.nio.ByteBuffer;

/** Starts the Secrets Manager stand-in on a free loopback port for the tests of a class. */
abstract class SecretsManagerTestBase {

    static SecretsManagerStandIn standIn;
    static AwsSecretsProvider.AwsEndpointConfiguration endpoint;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new SecretsManagerStandIn(0);
        endpoint = new AwsSecretsProvider.AwsEndpointConfiguration("http://localhost:" + standIn.port(), "eu-west-1");
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** An SDK client whose every secret is stored as binary, with no SecretString. */
    static AWSSecretsManager binaryOnly() {
        return new AbstractAWSSecretsManager() {
            @Override
            public GetSecretValueResult getSecretValue(GetSecretValueRequest request) {
                return new GetSecretValueResult()
                        .withName(request.getSecretId())
                        .withSecretBinary(ByteBuffer.wrap(new byte[]{1, 2, 3}));
            }
        };
    }
}
