/*
 * Spring configuration that wires the binder: it enables binding of the two property classes and
 * builds one MessageBroker. That broker is handed to both the provisioner and the binder, so
 * destination lookups and message transport share it. The broker also needs a
 * PostgresBinderDataSource and a PartitionCoordinator from the context.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import javax.sql.DataSource;

import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;
import net.sf.torvavia.particoord.PartitionCoordinator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({ PostgresBinderProperties.class, PostgresExtendedBindingProperties.class })
public class PostgresBinderConfiguration {

	@Autowired
	private PostgresBinderProperties postgresBinderProperties;
	@Autowired
	private PostgresExtendedBindingProperties postgresExtendedBindingProperties;
	// Autowired fields are required by default, so startup fails if no PartitionCoordinator bean
	// exists.
	@Autowired
	private PartitionCoordinator partitionCoordinator;

	// An application may supply its own PostgresBinderDataSource; only without one is the
	// context's plain DataSource wrapped.
	@Bean
	@ConditionalOnMissingBean
	public PostgresBinderDataSource postgresDataSource(DataSource dataSource) {
		return new DefaultPostgresBinderDataSource(dataSource);
	}

	@Bean
	public MessageBroker postgresMessageBroker(PostgresBinderDataSource dataSource) {
		return new MessageBroker(postgresBinderProperties, dataSource, partitionCoordinator);
	}

	@Bean
	public PostgresBinder postgresMessageBinder(PostgresBinderProvisioner provisioningProvider, MessageBroker broker) {
		return new PostgresBinder(provisioningProvider, postgresBinderProperties,postgresExtendedBindingProperties, broker);
	}

	@Bean
	public PostgresBinderProvisioner postgresMessageBinderProvisioner(MessageBroker broker) {
		return new PostgresBinderProvisioner(broker);
	}
}
