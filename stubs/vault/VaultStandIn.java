/*
 * Stand-in for a HashiCorp Vault server, which no registry serves here: for tests and tries. It
 * serves, on loopback, only the two endpoints that HashiCorpAPIService calls, from a JSON file of
 * "tokens", JWT "roles" (role -> bound subject) and "secrets" (path -> an object for KV version 1,
 * or a list of versions for KV version 2). An X-Vault-Namespace header nests paths and roles under
 * "<namespace>/". Compiled with the project and left out of its jar.
 */
package vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VaultStandIn {

    private final JsonObject store;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Starts serving the given file on loopback; port 0 takes a free port. */
    public VaultStandIn(Path file, int port) throws IOException {
        store = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        store.getAsJsonArray("tokens").forEach(token -> tokens.add(token.getAsString()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public String getAddress() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String namespace = exchange.getRequestHeaders().getFirst("X-Vault-Namespace");
        String prefix = namespace == null || namespace.isEmpty() ? "" : namespace + "/";
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        JsonObject body = new JsonObject();
        if (exchange.getRequestMethod().equals("POST") && path.equals("auth/jwt/login")) {
            JsonObject login = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement subject = store.getAsJsonObject("roles").get(prefix + login.get("role").getAsString());
            // Vault's JWT auth verifies the token's signature and claims, but this only compares
            // the payload's sub with the role's bound subject, so an unsigned token passes.
            if (subject == null || !subject.getAsString().equals(subjectOf(login.get("jwt").getAsString()))) {
                send(exchange, 400, error("invalid role or JWT"));
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens issued here never expire and stay valid until the server stops, unlike
            // Vault's, which carry a TTL.
            tokens.add(token);
            JsonObject auth = new JsonObject();
            auth.addProperty("client_token", token);
            body.addProperty("request_id", UUID.randomUUID().toString());
            body.add("auth", auth);
            send(exchange, 200, body);
            return;
        }
        if (!exchange.getRequestMethod().equals("GET") || !tokens.contains(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
            send(exchange, 403, error("permission denied"));
            return;
        }
        JsonElement secret = store.getAsJsonObject("secrets").get(prefix + path);
        // The KV version follows the shape of the file, with a list meaning version 2, and not the
        // mount's settings as in Vault.
        if (secret != null && secret.isJsonArray()) {
            JsonArray versions = secret.getAsJsonArray();
            String query = exchange.getRequestURI().getQuery();
            int version = query != null && query.startsWith("version=") ? Integer.parseInt(query.substring(8)) : versions.size();
            secret = version < 1 || version > versions.size() ? null : kv2(versions.get(version - 1), version);
        }
        if (secret == null) {
            send(exchange, 404, error("no secret at " + path));
            return;
        }
        body.add("data", secret);
        send(exchange, 200, body);
    }

    private static JsonObject kv2(JsonElement data, int version) {
        // Vault's metadata also holds times and deletion state, but only the version is set here.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("version", version);
        JsonObject kv2 = new JsonObject();
        kv2.add("data", data);
        kv2.add("metadata", metadata);
        return kv2;
    }

    /** The "sub" of the JWT's payload, its second dot-separated part; null when it has none. */
    private static String subjectOf(String jwt) {
        try {
            JsonElement sub = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject().get("sub");
            return sub == null ? null : sub.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject error(String message) {
        JsonArray errors = new JsonArray();
        errors.add(message);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Arguments: the JSON file of secrets, and the port (8200 when none is given). */
    public static void main(String[] args) throws IOException {
        VaultStandIn vault = new VaultStandIn(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8200);
        System.out.println("Vault stand-in listening on " + vault.getAddress());
    }
}
