/*
 * Returns all five Vault settings from HashiCorpConfiguration as a new set on each call, through
 * the UnlicensedVariableList interface.
 */
package org.ralvizo.ext.vaults.hashicorp;

import java.util.HashSet;
import java.util.Set;

import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.pro.UnlicensedVariableList;

public class HashiCorpUnlicensedVariablesList implements UnlicensedVariableList {
    @Override
    public Set<ConfigurationDefinition<?>> getUnlicensedVariables() {
        // The capacity of 5 matches the five definitions added below.
        Set<ConfigurationDefinition<?>> vars = new HashSet<>(5);
        vars.add(HashiCorpConfiguration.VAULT_NAMESPACE);
        vars.add(HashiCorpConfiguration.VAULT_ROLE);
        vars.add(HashiCorpConfiguration.VAULT_ADDR);
        vars.add(HashiCorpConfiguration.VAULT_JWT);
        vars.add(HashiCorpConfiguration.VAULT_TOKEN);
        return vars;
    }
}
