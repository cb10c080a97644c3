/*
 * Binds per-channel Postgres extension properties from the map under
 * spring.cloud.stream.postgres.bindings. The base class returns the consumer or producer part of
 * each channel's entry, and falls back to the defaults prefix for channels without their own
 * values.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.postgres")
public class PostgresExtendedBindingProperties
	extends AbstractExtendedBindingProperties<PostgresConsumerProperties, PostgresProducerProperties, PostgresBindingPropertiesProvider> {

	/**
	 * Values set under this prefix apply to every binding that does not override them.
	 */
	private static final String DEFAULTS_PREFIX = "spring.cloud.stream.postgres.default";

	public String getDefaultsPrefix() {
		return DEFAULTS_PREFIX;
	}

	public Map<String, PostgresBindingPropertiesProvider> getBindings() {
		return doGetBindings();
	}

	/**
	 * Tells the base class which type to create for each channel entry in the bindings map.
	 */
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		return PostgresBindingPropertiesProvider.class;
	}
}
