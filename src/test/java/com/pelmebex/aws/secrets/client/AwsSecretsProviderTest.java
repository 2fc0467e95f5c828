package com.pelmebex.aws.secrets.client;

import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Policy;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AwsSecretsProviderTest extends SecretsManagerTestBase {

    static class Config {
        String host;
        int port;
    }

    /**
     * One shared instance, and Config does not override equals, so assertEquals on DEFAULT passes
     * only when the provider hands back this very object from the supplier.
     */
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
        // binaryOnly() is an in-memory SDK client, passed to the constructor with the client first
        // and the id second.
        AwsSecretsProvider<Config> provider = new AwsSecretsProvider<>(
                new AwsSecretsProvider.AWSSecretsClient(binaryOnly(), "binary"), Config.class, () -> DEFAULT);

        assertEquals(DEFAULT, provider.getValue());
    }

    @Test
    void serviceErrorPropagates() {
        // Unlike AwsSimpleSecretProvider, this provider wraps the service exception, so the test
        // checks the cause.
        RuntimeException error = assertThrows(RuntimeException.class, () -> providerOf("no-such-secret").getValue());

        assertInstanceOf(ResourceNotFoundException.class, error.getCause());
    }

    @Test
    void valueOnceReadStaysCached() {
        standIn.put("rotated", "{\"host\":\"first\",\"port\":1}");
        AwsSecretsProvider<Config> provider = providerOf("rotated");
        // This first read fills the cache, so the rotated value stored next is never fetched.
        provider.getValue();

        standIn.put("rotated", "{\"host\":\"second\",\"port\":2}");

        assertEquals("first", provider.getValue().host);
    }

    @Test
    void rotatedSecretIsFetchedOnceTheEntryExpiresDespiteSteadyReads() throws Exception {
        standIn.put("steady", "{\"host\":\"first\",\"port\":1}");
        AwsSecretsProvider.AWSSecretsClient client = new AwsSecretsProvider.AWSSecretsClient("steady", endpoint);
        AwsSecretsProvider<Config> provider = new AwsSecretsProvider<>(client, Config.class, () -> DEFAULT);
        provider.getValue();
        // Shortens the five minutes of whichever expiry the cache has, so the test need not wait them out.
        Field cache = AwsSecretsProvider.AWSSecretsClient.class.getDeclaredField("secretResponseCache");
        cache.setAccessible(true);
        Policy<?, ?> policy = ((Cache<?, ?>) cache.get(client)).policy();
        policy.expireAfterAccess().ifPresent(expiry -> expiry.setExpiresAfter(Duration.ofMillis(300)));
        policy.expireAfterWrite().ifPresent(expiry -> expiry.setExpiresAfter(Duration.ofMillis(300)));

        standIn.put("steady", "{\"host\":\"second\",\"port\":2}");
        String host = "first";
        // Reads come every 50 ms, well inside 300 ms, so an expiry renewed by each access would
        // never lapse. Reaching "second" within 20 reads (about 1 s) therefore needs expiry
        // counted from when the entry was written.
        for (int read = 0; read < 20 && host.equals("first"); read++) {
            Thread.sleep(50);
            host = provider.getValue().host;
        }

        assertEquals("second", host);
    }
}
