/*
 * A stand-in for AWS Secrets Manager, which cannot be reached from here. It answers the one
 * operation the library calls, GetSecretValue, in the JSON 1.1 protocol of the AWS SDK for Java 1.x,
 * from the secrets it was given, on 127.0.0.1 only.
 */
package secretsmanager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecretsManagerStandIn {

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Port 0 takes a free one; see {@link #port()}. */
    public SecretsManagerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void put(String name, String secretString) {
        secrets.put(name, secretString);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject answer = new JsonObject();
        int status = 400;
        if (!"secretsmanager.GetSecretValue".equals(target)) {
            answer.addProperty("__type", "InvalidRequestException");
            answer.addProperty("message", "Unsupported operation: " + target);
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String secretId = JsonParser.parseString(body).getAsJsonObject().get("SecretId").getAsString();
            String secretString = secrets.get(secretId);
            if (secretString == null) {
                answer.addProperty("__type", "ResourceNotFoundException");
                answer.addProperty("message", "Secrets Manager can't find the specified secret: " + secretId);
            } else {
                status = 200;
                answer.addProperty("Name", secretId);
                answer.addProperty("SecretString", secretString);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: the port, then a JSON file whose members are the secrets; a string member is
     * stored as it stands, any other value as its JSON text.
     */
    public static void main(String[] args) throws IOException {
        JsonObject given;
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            given = JsonParser.parseReader(reader).getAsJsonObject();
        }
        SecretsManagerStandIn standIn = new SecretsManagerStandIn(Integer.parseInt(args[0]));
        for (Map.Entry<String, JsonElement> secret : given.entrySet()) {
            JsonElement value = secret.getValue();
            standIn.put(secret.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        System.out.println("Secrets Manager stand-in on http://127.0.0.1:" + standIn.port() + " with " + standIn.secrets.keySet());
    }
}
