/*
 * Adapts Spring Cloud Stream bindings to the Postgres-backed MessageBroker. The framework asks for
 * a producer handler, a push-style consumer endpoint or a polled message source for each
 * provisioned destination, and each one is built around the same shared broker. Destinations
 * arrive from PostgresBinderProvisioner and are cast to MessageDestination, so they must come from
 * that provisioner. Per-channel extended properties are not held here but delegated to the
 * PostgresExtendedBindingProperties object.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessageHandler;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessageProducer;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessageSource;

import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.integration.core.MessageProducer;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

public class PostgresBinder
	extends AbstractMessageChannelBinder<ExtendedConsumerProperties<PostgresConsumerProperties>, ExtendedProducerProperties<PostgresProducerProperties>,
	PostgresBinderProvisioner>
	implements ExtendedPropertiesBinder<MessageChannel, PostgresConsumerProperties, PostgresProducerProperties> {

	private PostgresBinderProperties binderProperties;
	private PostgresExtendedBindingProperties extendedBindingProperties;
	private MessageBroker broker;

	public PostgresBinder(
		PostgresBinderProvisioner provisioningProvider,
		PostgresBinderProperties binderProperties,
		PostgresExtendedBindingProperties extendedBindingProperties,
		MessageBroker broker
	) {
		// The base class gets the standard binder headers as its headers to embed, and the
		// provisioner that creates every destination the factory methods below receive.
		super(BinderHeaders.STANDARD_HEADERS, provisioningProvider);
		this.binderProperties = binderProperties;
		this.extendedBindingProperties = extendedBindingProperties;

		this.broker = broker;
	}

	/**
	 * Replaces the object that all four delegating property methods read, so it affects only
	 * lookups made after the call.
	 */
	public void setExtendedBindingProperties(PostgresExtendedBindingProperties extendedBindingProperties) {
		this.extendedBindingProperties = extendedBindingProperties;
	}

	@Override
	protected MessageHandler createProducerMessageHandler(
		ProducerDestination destination,
		ExtendedProducerProperties<PostgresProducerProperties> producerProperties,
		MessageChannel errorChannel
	) throws Exception {
		// The cast holds only for destinations built by PostgresBinderProvisioner; any other
		// ProducerDestination type fails here with ClassCastException.
		return new PostgresMessageHandler((MessageDestination)destination, broker, producerProperties);
	}

	@Override
	protected MessageProducer createConsumerEndpoint(
		ConsumerDestination destination,
		String group,
		ExtendedConsumerProperties<PostgresConsumerProperties> consumerProperties
	) throws Exception {
		// The group argument is not passed on because the provisioner already stored the resolved
		// group name and id inside the MessageDestination.
		return new PostgresMessageProducer((MessageDestination)destination, broker, consumerProperties);
	}

	@Override
	protected PolledConsumerResources createPolledConsumerResources(
		String name,
		String group,
		ConsumerDestination destination,
		ExtendedConsumerProperties<PostgresConsumerProperties> consumerProperties
	) {
		// The true flag asks the base class for polled-consumer error infrastructure, which is
		// paired with the polled source so that errors from polling reach an error channel for
		// this destination and group.
		return new PolledConsumerResources(new PostgresMessageSource((MessageDestination)destination, broker, consumerProperties),
			registerErrorInfrastructure(destination, group, consumerProperties, true));
	}

	@Override
	public PostgresConsumerProperties getExtendedConsumerProperties(String channelName) {
		return extendedBindingProperties.getExtendedConsumerProperties(channelName);
	}

	@Override
	public PostgresProducerProperties getExtendedProducerProperties(String channelName) {
		return extendedBindingProperties.getExtendedProducerProperties(channelName);
	}

	/**
	 * The prefix under which default extended properties for every binding are read.
	 */
	public String getDefaultsPrefix() {
		return extendedBindingProperties.getDefaultsPrefix();
	}

	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		return extendedBindingProperties.getExtendedPropertiesEntryClass();
	}

}
