/*
 * Stand-in for Liquibase Pro's UnlicensedVariableList, which comes only in Liquibase's commercial
 * jar: the settings that an extension reports to Pro's licence checks. Compiled with the project
 * and left out of its jar.
 */
package liquibase.configuration.pro;

import java.util.Set;

import liquibase.configuration.ConfigurationDefinition;

public interface UnlicensedVariableList {

    Set<ConfigurationDefinition<?>> getUnlicensedVariables();
}
