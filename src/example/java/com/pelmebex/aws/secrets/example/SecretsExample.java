package com.pelmebex.aws.secrets.example;

import com.google.gson.Gson;
import com.pelmebex.aws.secrets.client.AwsSecretsProvider;
import com.pelmebex.aws.secrets.client.AwsSecretsProvider.AWSSecretsClient;
import com.pelmebex.aws.secrets.client.AwsSecretsProvider.AwsEndpointConfiguration;
import com.pelmebex.aws.secrets.client.AwsSimpleSecretProvider;

/**
 * Reads a plain secret and a JSON secret from the endpoint given.
 * Arguments: the endpoint, the plain secret's id, the JSON secret's id.
 */
public class SecretsExample {

    static class DatabaseConfig {
        String host = "localhost";
        int port = 5432;
    }

    public static void main(String[] args) {
        AwsEndpointConfiguration endpoint = new AwsEndpointConfiguration(args[0], "eu-west-1");

        String password = new AwsSimpleSecretProvider(args[1], endpoint).getValue();
        DatabaseConfig config = new AwsSecretsProvider<>(
                new AWSSecretsClient(args[2], endpoint), DatabaseConfig.class, DatabaseConfig::new).getValue();

        System.out.println(args[1] + ": " + password);
        System.out.println(args[2] + ": " + new Gson().toJson(config));
    }
}
