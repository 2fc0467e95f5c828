package com.pelmebex.aws.secrets.client;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AwsSimpleSecretProviderTest extends SecretsManagerTestBase {

    @Test
    void returnsTheStoredString() {
        standIn.put("db-password", "s3cret");

        assertEquals("s3cret", new AwsSimpleSecretProvider("db-password", endpoint).getValue());
    }

    @Test
    void unknownIdReachesTheCallerAsResourceNotFound() {
        // The service's ResourceNotFoundException reaches the caller directly, not as the cause of
        // another exception.
        assertThrows(ResourceNotFoundException.class,
                () -> new AwsSimpleSecretProvider("no-such-secret", endpoint).getValue());
    }

    @Test
    void binarySecretGivesNull() {
        AwsSimpleSecretProvider provider = new AwsSimpleSecretProvider(
                LoggerFactory.getLogger(getClass()), binaryOnly(), "binary");

        assertNull(provider.getValue());
    }

    @Test
    void withoutConfigurationTheClientCallsTheEuWest1Endpoint() {
        // With no endpoint configured, the call fails with an SdkClientException whose message
        // names the host it tried, and that host shows the default region.
        SdkClientException error = assertThrows(SdkClientException.class,
                () -> new AwsSimpleSecretProvider("db-password").getValue());

        assertTrue(error.getMessage().contains("secretsmanager.eu-west-1.amazonaws.com"), error.getMessage());
    }
}
