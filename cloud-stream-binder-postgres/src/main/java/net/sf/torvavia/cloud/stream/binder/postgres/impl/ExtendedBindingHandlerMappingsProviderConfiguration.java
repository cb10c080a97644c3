/*
 * Registers a bean that maps the binder's per-binding and per-stream property prefixes to default
 * prefixes. Spring Cloud Stream applies values set under each default name to every entry under
 * the mapped name, so one default block configures all bindings.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.cloud.stream.config.BindingHandlerAdvise;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExtendedBindingHandlerMappingsProviderConfiguration {
	@Bean
	public BindingHandlerAdvise.MappingsProvider postgresExtendedPropertiesDefaultMappingsProvider() {
		// A new map is built on each call of the provider.
		return () -> {
			Map<ConfigurationPropertyName, ConfigurationPropertyName> mappings = new HashMap<>();
			mappings.put(ConfigurationPropertyName.of("spring.cloud.stream.postgres.bindings"),
					ConfigurationPropertyName.of("spring.cloud.stream.postgres.default"));
			mappings.put(ConfigurationPropertyName.of("spring.cloud.stream.postgres.streams"),
					ConfigurationPropertyName.of("spring.cloud.stream.postgres.streams.default"));
			return mappings;
		};
	}

}
