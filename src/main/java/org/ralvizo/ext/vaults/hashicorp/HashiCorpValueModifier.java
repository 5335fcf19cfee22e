/*
 * Replaces a configured value that names a Vault secret with the secret itself. internalOverride
 * checks the number of parts, validates the Vault settings, reads the secret through a new
 * HashiCorpAPIService, and overrides the value with a ProvidedValue that keeps the original keys
 * and provider. Lookup failures reach the caller as IllegalArgumentException.
 */
package org.ralvizo.ext.vaults.hashicorp;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import liquibase.Scope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ProvidedValue;
import liquibase.configuration.pro.ProConfiguredValueModifier;

/**
 * Resolves config values from HashiCorp Vault, using the second and third comma-separated parts of the value as path and key.
 */
public class HashiCorpValueModifier extends ProConfiguredValueModifier<String> {

    @Override
    public void internalOverride(ConfiguredValue<String> configuredValue) {
        ProvidedValue finalValue = configuredValue.getProvidedValue();
        // For example, "hashicorp,secret/data/app,password" gives the path secret/data/app and the
        // key password. The first part is not checked here, parts after the third are ignored, and
        // neither the path nor the key can contain a comma.
        String[] vaultParams = finalValue.getValue().toString().split(",");
        if (vaultParams.length < 3) {
            // A value with one part has no path to report; a value with two parts names the path
            // it got.
            if (vaultParams.length < 2) {
                throw new IllegalArgumentException("It is not possible to look up the secret.  Expected 3 arguments and found " + vaultParams.length + ".");
            } else {
                throw new IllegalArgumentException("It is not possible to look up the secret for the path '" + vaultParams[1] + "'.  Expected 3 arguments and found " + vaultParams.length + ".");
            }
        }
        HashiCorpAPIService vaultAPI = new HashiCorpAPIService();
        // Runs before any request, so missing settings fail here with a specific message rather
        // than during the HTTP call.
        vaultAPI.validateConfig();
        String secret;
        try {
            secret = vaultAPI.read(vaultParams[1].trim(), vaultParams[2].trim());
        } catch (IOException | URISyntaxException e) {
            // Only the message of the IOException or URISyntaxException is carried into the new
            // exception.
            throw new IllegalArgumentException(e.getMessage());
        }
        Scope.getCurrentScope().getLog(HashiCorpValueModifier.class).fine("Configuration value for '" + finalValue.getActualKey() + "' fetched from " + getName());
        configuredValue.override(new ProvidedValue(
                finalValue.getRequestedKey(),
                finalValue.getActualKey(),
                secret,
                getName() + " decrypted value from " + finalValue.getSourceDescription(),
                finalValue.getProvider()
        ));
    }

    @Override
    public List<ConfigurationDefinition<?>> getIllegalLookupConfigs() {
        return Arrays.asList(
                HashiCorpConfiguration.VAULT_ROLE,
                HashiCorpConfiguration.VAULT_ADDR,
                HashiCorpConfiguration.VAULT_JWT,
                HashiCorpConfiguration.VAULT_NAMESPACE,
                HashiCorpConfiguration.VAULT_TOKEN
        );
    }

    @Override
    public String getName() {
        return "HashiCorp Vault";
    }

    @Override
    public String getProviderPrefix() {
        return "hashicorp";
    }
}
