/*
 * Reads one secret from AWS Secrets Manager, checks that it parses as JSON and maps it with Gson
 * into a caller-given type. getValue asks AWSSecretsClient for the cached response and converts it
 * through toValue. It falls back to the default supplier whenever the response is missing, invalid
 * or not convertible. AWSSecretsClient keeps one fixed request per secret id and caches its
 * outcome for five minutes, while AwsSecretsResponse does the JSON check.
 */
package com.pelmebex.aws.secrets.client;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
This class is a Provider of secrets in a typed representation:
the JSON secret value is deserialized into the given type,
falling back to the default value when it cannot be read.
 */
public class AwsSecretsProvider<T> {
    /**
     * Every provider constructor assigns this static field, so the logger of the most recently
     * built provider is the one all instances and the nested classes write to.
     */
    private static Logger log;

    private final AWSSecretsClient awsSecretsClient;
    private final Class<T> type;
    private final Supplier<T> defaultValue;

    private final Gson gson = new Gson();

    protected AwsSecretsProvider(Logger log,
                                 AWSSecretsClient awsSecretsClient,
                                 Class<T> type,
                                 Supplier<T> defaultValue) {

        AwsSecretsProvider.log = log;
        this.awsSecretsClient = awsSecretsClient;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public AwsSecretsProvider(AWSSecretsClient awsSecretsClient,
                              Class<T> type,
                              Supplier<T> defaultValue) {

        this(
                LoggerFactory.getLogger(AwsSecretsProvider.class),
                awsSecretsClient,
                type,
                defaultValue);
    }

    /**
     * An empty Optional from getSecrets, or a null from Gson such as for the content "null", ends
     * in defaultValue; exceptions from fetching are not caught here and reach the caller.
     */
    public T getValue() {
        return awsSecretsClient
                .getSecrets()
                .map(this::toValue)
                .orElseGet(defaultValue);
    }

    /**
     * The content has already passed the JSON check, so this catch covers JSON that does not fit
     * type, for example an array where an object is expected; only the message is logged.
     */
    private T toValue(AwsSecretsResponse secret) {
        try {
            return gson.fromJson(secret.content, type);
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return defaultValue.get();
    }

    public static class AWSSecretsClient {

        private final AWSSecretsManager awsSdk;
        private final GetSecretValueRequest secretRequest;
        /**
         * Keyed by the one fixed request, so the cache holds at most one entry; an empty Optional
         * for an invalid secret is cached too and returned until it expires.
         */
        private final Cache<AmazonWebServiceRequest, Optional<AwsSecretsResponse>> secretResponseCache;

        AWSSecretsClient(AWSSecretsManager awsSdk, String secretId) {
            this.awsSdk = awsSdk;
            this.secretRequest = new GetSecretValueRequest().withSecretId(secretId);
            // Expiry counts from the fetch, so a rotated secret is seen within five minutes even
            // under steady reads.
            this.secretResponseCache = Caffeine.newBuilder()
                    .expireAfterWrite(5, TimeUnit.MINUTES)
                    .build();
        }

        public AWSSecretsClient(String secretId) {
            this(secretId, null);
        }

        public AWSSecretsClient(String secretId, AwsEndpointConfiguration endpointConfiguration) {
            this.awsSdk = AWSSecretsManagerFactory.awsSecretsManagerFor(endpointConfiguration);
            this.secretRequest = new GetSecretValueRequest().withSecretId(secretId);
            this.secretResponseCache = Caffeine.newBuilder()
                    .expireAfterWrite(5, TimeUnit.MINUTES)
                    .build();
        }

        Optional<AwsSecretsResponse> getSecrets() {
            // Caffeine runs the loader only on a miss; if it throws, nothing is stored and the
            // exception goes to the caller, so the next call tries the service again.
            return secretResponseCache.get(
                    secretRequest,
                    key -> response()
                            .filter(AwsSecretsResponse::isValid)
            );
        }

        private Optional<AwsSecretsResponse> response() {
            try {
                GetSecretValueResult secretResult = awsSdk.getSecretValue(secretRequest);
                return Optional.of(new AwsSecretsResponse(secretResult.getSecretString()));
            } catch (Exception e) {
                log.error("Could not get the AWS secret", e);
                // Rethrowing rather than returning empty keeps a service failure out of the cache.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    public static class AwsSecretsResponse {
        public final String content;

        private final Gson gson = new Gson();

        AwsSecretsResponse(String content) {
            this.content = content;
        }

        /**
         * A secret with no string value, such as a binary secret, gives null content and counts as
         * invalid.
         */
        boolean isValid() {
            return content != null && isValidJson(content);
        }

        private boolean isValidJson(String string) {
            try {
                gson.fromJson(string, JsonElement.class);
                return true;
            } catch (Exception e) {
                log.error("AWS secret value is not a valid JSON", e);
                return false;
            }
        }
    }

    public static class AwsEndpointConfiguration {
        final String serviceEndpoint;
        final String region;

        public AwsEndpointConfiguration(String serviceEndpoint, String region) {
            this.serviceEndpoint = serviceEndpoint;
            this.region = region;
        }

    }
}
