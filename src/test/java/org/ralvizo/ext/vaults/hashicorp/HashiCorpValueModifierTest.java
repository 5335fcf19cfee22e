/*
 * Calls HashiCorpValueModifier.internalOverride directly, so the lookup gets past the refusing
 * override of the Pro base class and runs against one VaultStandIn started for the whole class.
 * Each case builds a command-line username, runs the modifier in a child scope holding vault.addr
 * and any extra settings, and reads back the ProvidedValue put in its place. Messages are compared
 * whole, so any change of wording in the modifier must be matched here.
 */
package org.ralvizo.ext.vaults.hashicorp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ProvidedValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import vault.VaultStandIn;

/** Lookups behind the licence check, against the Vault stand-in serving the README's example file. */
class HashiCorpValueModifierTest {

    private static final String APP_JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJhcHAifQ.";
    private static final String TEAM_JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ0ZWFtIn0.";
    private static VaultStandIn vault;

    @BeforeAll
    static void startVault() throws Exception {
        // Port 0 lets the server take a free port, and the relative path is resolved against the
        // working directory.
        vault = new VaultStandIn(Path.of("stubs/vault/secrets.json"), 0);
    }

    @AfterAll
    static void stopVault() {
        vault.stop();
    }

    /** Resolves a command-line username with the given vault.* settings (name, value, ...) in scope. */
    private static ProvidedValue resolve(String value, String... settings) throws Exception {
        // A HashMap is used rather than Map.of alone, so that a pair may set a value to null, as
        // validateConfigNamesMissingSettings does to remove vault.addr.
        Map<String, Object> scope = new HashMap<>(Map.of("vault.addr", vault.getAddress()));
        // Settings come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < settings.length; i += 2) {
            scope.put(settings[i], settings[i + 1]);
        }
        ConfiguredValue<String> configuredValue = new ConfiguredValue<>("liquibase.command.username", null, null) {};
        // The modifier keeps these requested and actual keys and names this source in its
        // description, as the first test checks.
        configuredValue.override(new ProvidedValue("liquibase.command.username", "username", value, "command line", null));
        // internalOverride replaces the provided value in place, so the result is read from
        // configuredValue once the scope has closed.
        Scope.child(scope, () -> new HashiCorpValueModifier().internalOverride(configuredValue));
        return configuredValue.getProvidedValue();
    }

    private static void assertRefused(String message, String value, String... settings) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> resolve(value, settings)).getMessage());
    }

    @Test
    void readsKvVersion2AndVersion1SecretsWithToken() throws Exception {
        ProvidedValue latest = resolve("hashicorp,secret/data/app,user", "vault.token", "dev-token");
        assertEquals("app_user", latest.getValue());
        assertEquals("liquibase.command.username", latest.getRequestedKey());
        assertEquals("username", latest.getActualKey());
        assertEquals("HashiCorp Vault decrypted value from command line", latest.getSourceDescription());
        assertEquals("app_v1", resolve("hashicorp,secret/data/app?version=1,user", "vault.token", "dev-token").getValue());
        assertEquals("kv1_user", resolve("hashicorp,secret/app,user", "vault.token", "dev-token").getValue());
        assertEquals("true", resolve("hashicorp,secret/data/app,ssl", "vault.token", "dev-token").getValue());
        assertEquals("1234", resolve("hashicorp,secret/app,pin", "vault.token", "dev-token").getValue());
    }

    @Test
    void logsInWithJwtAndRoleAndFallsBackToTokenOnEmptyJwt() throws Exception {
        assertEquals("app_user", resolve("hashicorp,secret/data/app,user", "vault.jwt", APP_JWT, "vault.role", "app").getValue());
        // An empty jwt is passed over, so the token logs in even though a role is set.
        assertEquals("app_user", resolve("hashicorp,secret/data/app,user", "vault.jwt", "", "vault.role", "app", "vault.token", "dev-token").getValue());
    }

    @Test
    void namespaceFindsItsOwnSecretsAndRoles() throws Exception {
        assertEquals("team_user", resolve("hashicorp,secret/data/app,user", "vault.namespace", "team-a", "vault.token", "dev-token").getValue());
        assertEquals("team_user", resolve("hashicorp,secret/data/app,user", "vault.namespace", "team-a", "vault.jwt", TEAM_JWT, "vault.role", "app").getValue());
    }

    @Test
    void refusesValuesWithoutPathAndKey() {
        assertRefused("It is not possible to look up the secret.  Expected 3 arguments and found 1.", "hashicorp", "vault.token", "dev-token");
        assertRefused("It is not possible to look up the secret for the path 'secret/app'.  Expected 3 arguments and found 2.", "hashicorp,secret/app", "vault.token", "dev-token");
    }

    @Test
    void validateConfigNamesMissingSettings() {
        assertRefused("vault.addr is required", "hashicorp,secret/app,user", "vault.addr", null, "vault.token", "dev-token");
        assertRefused("either vault.token or vault.jwt is required", "hashicorp,secret/app,user");
        assertRefused("vault.jwt.role is required when using JWT Authentication", "hashicorp,secret/app,user", "vault.jwt", APP_JWT);
    }

    @Test
    void reportsRefusedRequestsAndMissingKeys() {
        assertRefused("Unable to read secret/app,user from Hashicorp Vault.", "hashicorp,secret/app,user", "vault.token", "wrong");
        // Outside team-a, role app is bound to another subject, so the login returns 400, which
        // the modifier reports as a connection failure.
        assertRefused("Unable to connect to Hashicorp Vault while obtaining token from JWT.", "hashicorp,secret/app,user", "vault.jwt", TEAM_JWT, "vault.role", "app");
        // A path that exists but lacks the key has its own message, for KV version 1 and version 2
        // alike.
        assertRefused("Value password does not exist at path secret/app in HashiCorp Vault.", "hashicorp,secret/app,password", "vault.token", "dev-token");
        assertRefused("Value missing does not exist at path secret/data/app in HashiCorp Vault.", "hashicorp,secret/data/app,missing", "vault.token", "dev-token");
    }
}
