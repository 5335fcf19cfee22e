/*
 * Stand-in for Liquibase Pro's ProConfiguredValueModifier, which comes only in Liquibase's
 * commercial jar. Like Pro, it leaves alone every value that does not start with the provider's
 * prefix and refuses to look up the modifier's own settings; then it stands in for Pro's licence
 * check and always refuses, for want of a Liquibase Pro licence. Compiled with the project and left
 * out of its jar.
 */
package liquibase.configuration.pro;

import java.util.List;

import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ConfiguredValueModifier;
import liquibase.configuration.ProvidedValue;

public abstract class ProConfiguredValueModifier<T> implements ConfiguredValueModifier<T> {

    @Override
    public int getOrder() {
        return 100;
    }

    @Override
    public void override(ConfiguredValue<T> configuredValue) {
        ProvidedValue providedValue = configuredValue.getProvidedValue();
        if (!(providedValue.getValue() instanceof String)
                || !((String) providedValue.getValue()).split(",")[0].equals(getProviderPrefix())) {
            return;
        }
        for (ConfigurationDefinition<?> definition : getIllegalLookupConfigs()) {
            if (definition.equalsKey(providedValue.getRequestedKey()) || definition.equalsKey(providedValue.getActualKey())) {
                throw new IllegalArgumentException("The setting " + providedValue.getRequestedKey() + " cannot be looked up in " + getName() + ".");
            }
        }
        throw new IllegalArgumentException("Looking up " + providedValue.getRequestedKey() + " in " + getName() + " requires a valid Liquibase Pro license.");
    }

    public abstract void internalOverride(ConfiguredValue<T> configuredValue);

    public abstract List<ConfigurationDefinition<?>> getIllegalLookupConfigs();

    public abstract String getName();

    public abstract String getProviderPrefix();
}
