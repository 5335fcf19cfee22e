/*
 * Fetches one value from a secret stored in a HashiCorp Vault server over HTTP. read turns the
 * configured address and a secret path into a GET request, gets a token from getToken, and pulls
 * the named key out of the JSON "data" object, or out of a nested "data" object when the key is
 * not at the top level. getToken sends the configured JWT to the JWT login endpoint when one is
 * set, and otherwise uses the static token. All settings are read from HashiCorpConfiguration at
 * call time, and HashiCorpValueModifier calls validateConfig before read. Each request opens and
 * closes its own HTTP client.
 */
package org.ralvizo.ext.vaults.hashicorp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import liquibase.Scope;
import liquibase.util.StringUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HashiCorpAPIService {

    /**
     * Checks only that values are present (not null), not that they are non-empty; an address plus
     * either credential passes, and a JWT also needs a role.
     */
    public void validateConfig() throws IllegalArgumentException {
        if (HashiCorpConfiguration.VAULT_ADDR.getCurrentValue() == null) {
            throw new IllegalArgumentException("vault.addr is required");
        }
        if (HashiCorpConfiguration.VAULT_TOKEN.getCurrentValue() == null && HashiCorpConfiguration.VAULT_JWT.getCurrentValue() == null) {
            throw new IllegalArgumentException("either vault.token or vault.jwt is required");
        }
        if (HashiCorpConfiguration.VAULT_JWT.getCurrentValue() != null && HashiCorpConfiguration.VAULT_ROLE.getCurrentValue() == null) {
            throw new IllegalArgumentException("vault.jwt.role is required when using JWT Authentication");
        }
    }

    /**
     * Trades a JWT for a Vault client token by posting the configured role and the JWT as a JSON
     * body.
     */
    private String getTokenFromJWT(String jwt) throws IOException {
        HttpPost httpPost = new HttpPost(HashiCorpConfiguration.VAULT_ADDR.getCurrentValue() + "/v1/auth/jwt/login");
        // The namespace defaults to the empty string, so the header is sent only when a namespace
        // was actually set.
        if (StringUtil.isNotEmpty(HashiCorpConfiguration.VAULT_NAMESPACE.getCurrentValue())) {
            httpPost.addHeader("X-Vault-Namespace", HashiCorpConfiguration.VAULT_NAMESPACE.getCurrentValue());
        }
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("role", HashiCorpConfiguration.VAULT_ROLE.getCurrentValue());
        bodyMap.put("jwt", jwt);
        String json = new Gson().toJson(bodyMap);
        StringEntity stringEntity = new StringEntity(json);
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        // Try-with-resources closes the client and the response, so the entity has to be read
        // inside this block.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            // Any status other than 200 counts as failure; the response body is logged before the
            // exception is thrown.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String msg = "Unable to connect to Hashicorp Vault while obtaining token from JWT.";
                logResponseError(entity, msg);
                throw new IOException(msg);
            }
            if (entity == null) {
                throw new IOException("Response from Vault while obtaining token from JWT is empty");
            }
            String result = EntityUtils.toString(entity);
            Gson gson = new Gson();
            VaultLoginResponse login = gson.fromJson(result, VaultLoginResponse.class);
            // Gson fills in only the fields declared on VaultLoginResponse, so the rest of the
            // login response is ignored.
            return login.auth.client_token;
        }
    }

    /**
     * A JWT takes precedence; if the JWT is null or empty, the static token is returned as is, and
     * it is null if that setting is unset.
     */
    protected String getToken() throws IOException {
        String token;
        if (StringUtil.isNotEmpty(HashiCorpConfiguration.VAULT_JWT.getCurrentValue())) {
            token = getTokenFromJWT(HashiCorpConfiguration.VAULT_JWT.getCurrentValue());
        } else {
            token = HashiCorpConfiguration.VAULT_TOKEN.getCurrentValue();
        }
        return token;
    }

    public String read(String path, String value) throws IOException, URISyntaxException {
        URIBuilder ub = new URIBuilder(HashiCorpConfiguration.VAULT_ADDR.getCurrentValue());
        // A query string may follow the path, e.g. "secret/data/app?version=2" becomes the path
        // v1/secret/data/app with the parameter version=2.
        String[] parts = path.split("\\?");
        ub.setPath("v1/" + parts[0]);
        if (parts.length > 1) {
            final List<NameValuePair> params = new ArrayList<>();
            String[] queryParams = parts[1].split("&");
            Arrays.stream(queryParams).forEach(queryParam -> {
                    // A limit of 2 keeps any later "=" in the value, so "a=b=c" gives the name a
                    // and the value "b=c"; pieces with no "=" are dropped.
                    String[] nvPair = queryParam.split("=", 2);
                    if (nvPair.length == 2) {
                        params.add(new BasicNameValuePair(nvPair[0].trim(), nvPair[1].trim()));
                    }
                }
            );
            ub.setParameters(params);
        }

        HttpGet request = new HttpGet(ub.build());
        String token = getToken();
        request.addHeader("X-Vault-Token", token);
        if (StringUtil.isNotEmpty(HashiCorpConfiguration.VAULT_NAMESPACE.getCurrentValue())) {
            request.addHeader("X-Vault-Namespace", HashiCorpConfiguration.VAULT_NAMESPACE.getCurrentValue());
        }

        // If the response has no body, this empty string is returned rather than an error.
        String secret = "";

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String msg = "Unable to read " + path + "," + value + " from Hashicorp Vault.";
                logResponseError(entity, msg);
                throw new IOException(msg);
            }

            if (entity != null) {
                String result = EntityUtils.toString(entity);
                // Numbers keep their own text, so a stored 1234 reads as "1234" and not "1234.0".
                Map map = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create().fromJson(result, Map.class);
                // The key is looked up first directly under the top-level "data" object.
                Map<String, Object> data = (Map<String, Object>) map.get("data");
                if (data.containsKey(value)) {
                    // A JSON null stored under the key comes back as null, not as the text "null".
                    secret = Objects.toString(data.get(value), null);
                } else {
                    // KV version 2 nests the secret values in a second "data" object
                    Object object = data.get("data");
                    if (object instanceof Map) {
                        Map<String, Object> keyMap = (Map<String, Object>) object;
                        if (keyMap.containsKey(value)) {
                            secret = Objects.toString(keyMap.get(value), null);
                        } else {
                            throw new IOException("Value " + value + " does not exist at path " + path + " in HashiCorp Vault.");
                        }
                    } else if (!data.containsKey(value)) {
                        throw new IOException("Value " + value + " does not exist at path " + path + " in HashiCorp Vault.");
                    }
                }
            }
        }

        return secret;
    }

    /**
     * Reading the entity consumes it, so this runs only on the error path, just before the
     * exception is thrown.
     */
    private void logResponseError(HttpEntity entity, String informationalMessage) throws IOException {
        String detailedMsg = informationalMessage;
        if (entity != null) {
            detailedMsg += " " + EntityUtils.toString(entity);
        }
        Scope.getCurrentScope().getLog(getClass()).severe(detailedMsg);
    }

    /**
     * The field names match the JSON keys of the login response, which is why they keep
     * underscores.
     */
    static class VaultLoginResponse {
        public String request_id;
        public VaultLoginResponseAuth auth;
    }

    static class VaultLoginResponseAuth {
        public String client_token;
    }
}
