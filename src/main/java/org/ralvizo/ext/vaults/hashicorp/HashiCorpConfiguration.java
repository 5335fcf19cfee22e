/*
 * Defines the Vault connection settings as Liquibase configuration definitions under the
 * "liquibase.vault" prefix (for example "liquibase.vault.addr"), each also reachable through a
 * shorter "vault." alias. All five are built from one builder in the static block.
 */
package org.ralvizo.ext.vaults.hashicorp;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

public class HashiCorpConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> VAULT_ADDR;

    public static final ConfigurationDefinition<String> VAULT_JWT;

    public static final ConfigurationDefinition<String> VAULT_ROLE;

    public static final ConfigurationDefinition<String> VAULT_TOKEN;

    public static final ConfigurationDefinition<String> VAULT_NAMESPACE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.vault");
        VAULT_ADDR = builder.define("addr", String.class)
                .addAliasKey("vault.addr")
                .setDescription("URL for HashiCorp Vault Server")
                .build();
        VAULT_TOKEN = builder.define("token", String.class)
                .addAliasKey("vault.token")
                .setDescription("Access Token for HashiCorp Vault Server")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
        VAULT_JWT = builder.define("jwt", String.class)
                .addAliasKey("vault.jwt")
                .setDescription("JWT for HashiCorp Vault Server")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
        VAULT_ROLE = builder.define("role", String.class)
                .addAliasKey("vault.role")
                .setDescription("Role for JWT for HashiCorp Vault Server")
                .build();
        VAULT_NAMESPACE = builder.define("namespace", String.class)
                .addAliasKey("vault.namespace")
                .setDescription("Namespace for HashiCorp Vault Requests")
                .setDefaultValue("")
                .build();

    }
}
