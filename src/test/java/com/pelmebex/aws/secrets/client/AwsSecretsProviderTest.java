package com.pelmebex.aws.secrets.client;

import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AwsSecretsProviderTest extends SecretsManagerTestBase {

    static class Config {
        String host;
        int port;
    }

    private static final Config DEFAULT = new Config();

    private static AwsSecretsProvider<Config> providerOf(String secretId) {
        return new AwsSecretsProvider<>(
                new AwsSecretsProvider.AWSSecretsClient(secretId, endpoint), Config.class, () -> DEFAULT);
    }

    @Test
    void parsesTheJsonSecretIntoTheType() {
        standIn.put("app-config", "{\"host\":\"db.internal\",\"port\":5432}");

        Config config = providerOf("app-config").getValue();

        assertEquals("db.internal", config.host);
        assertEquals(5432, config.port);
    }

    @Test
    void contentThatIsNotTheTypesJsonGivesTheDefault() {
        standIn.put("not-json", "plain words");

        assertEquals(DEFAULT, providerOf("not-json").getValue());
    }

    @Test
    void binarySecretGivesTheDefault() {
        AwsSecretsProvider<Config> provider = new AwsSecretsProvider<>(
                new AwsSecretsProvider.AWSSecretsClient(binaryOnly(), "binary"), Config.class, () -> DEFAULT);

        assertEquals(DEFAULT, provider.getValue());
    }

    @Test
    void serviceErrorPropagates() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> providerOf("no-such-secret").getValue());

        assertInstanceOf(ResourceNotFoundException.class, error.getCause());
    }

    @Test
    void valueOnceReadStaysCached() {
        standIn.put("rotated", "{\"host\":\"first\",\"port\":1}");
        AwsSecretsProvider<Config> provider = providerOf("rotated");
        provider.getValue();

        standIn.put("rotated", "{\"host\":\"second\",\"port\":2}");

        assertEquals("first", provider.getValue().host);
    }
}
