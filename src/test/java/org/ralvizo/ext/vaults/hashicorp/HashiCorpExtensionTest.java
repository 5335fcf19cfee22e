/*
 * Checks the extension as Liquibase's ServiceLocator finds it: its configuration is autoloaded,
 * and its five settings answer to both liquibase.vault.* keys and vault.* aliases. Values with the
 * vault prefix meet the refusals of the Pro base class, and a single UnlicensedVariableList
 * reports the settings. Each setting is supplied through Scope.child, which holds the map only
 * while its lambda runs.
 */
package org.ralvizo.ext.vaults.hashicorp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.pro.UnlicensedVariableList;
import liquibase.servicelocator.ServiceLocator;
import org.junit.jupiter.api.Test;

/** The extension as Liquibase loads it through its service files. */
class HashiCorpExtensionTest {

    /**
     * Fetched once, from the scope that is current when the class loads, and shared by all tests.
     */
    private static final ServiceLocator SERVICES = Scope.getCurrentScope().getServiceLocator();

    @Test
    void settingsAreAutoloadedAndResolveUnderKeyAndAlias() throws Exception {
        assertTrue(SERVICES.findInstances(AutoloadedConfigurations.class).stream().anyMatch(HashiCorpConfiguration.class::isInstance));
        LiquibaseConfiguration configuration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        for (String name : List.of("addr", "token", "jwt", "role", "namespace")) {
            // The short name is accepted as an alias, and the definition it finds carries the full
            // key.
            assertEquals("liquibase.vault." + name, configuration.getRegisteredDefinition("vault." + name).getKey());
        }
        for (String key : List.of("liquibase.vault.addr", "vault.addr")) {
            assertEquals("http://vault", Scope.child(Map.of(key, "http://vault"), () -> HashiCorpConfiguration.VAULT_ADDR.getCurrentValue()));
        }
    }

    @Test
    void vaultValueIsRefusedWithoutProLicense() {
        // The Pro base class here refuses every value that begins with the hashicorp prefix,
        // whatever the setting, so even the catalog name fails with the licence message.
        Exception e = assertThrows(IllegalArgumentException.class, () -> Scope.child(
                Map.of(GlobalConfiguration.LIQUIBASE_CATALOG_NAME.getKey(), "hashicorp,secret/data/app,user"),
                () -> GlobalConfiguration.LIQUIBASE_CATALOG_NAME.getCurrentValue()));
        assertTrue(e.getMessage().contains("HashiCorp Vault requires a valid Liquibase Pro license"), e.getMessage());
    }

    @Test
    void vaultSettingsCannotBeLookedUpInTheVault() {
        // A vault setting that holds a vault reference is caught by the illegal-lookup check,
        // which runs before the licence check and gives its own message.
        Exception e = assertThrows(IllegalArgumentException.class, () -> Scope.child(
                Map.of("vault.token", "hashicorp,secret/data/app,token"),
                () -> HashiCorpConfiguration.VAULT_TOKEN.getCurrentValue()));
        assertTrue(e.getMessage().contains("cannot be looked up in HashiCorp Vault"), e.getMessage());
    }

    @Test
    void unlicensedVariablesListHoldsTheFiveSettings() {
        List<UnlicensedVariableList> lists = SERVICES.findInstances(UnlicensedVariableList.class);
        // Exactly one list is registered, and its set must equal the five settings with nothing
        // extra.
        assertEquals(1, lists.size());
        assertEquals(Set.of(HashiCorpConfiguration.VAULT_ADDR, HashiCorpConfiguration.VAULT_TOKEN, HashiCorpConfiguration.VAULT_JWT,
                HashiCorpConfiguration.VAULT_ROLE, HashiCorpConfiguration.VAULT_NAMESPACE), lists.get(0).getUnlicensedVariables());
    }
}
