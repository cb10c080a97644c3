/*
 * Per-binding holder pairing consumer and producer extension properties; both start as default
 * instances, so each stays non-null until a setter replaces it.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

public class PostgresBindingPropertiesProvider implements BinderSpecificPropertiesProvider {

	private PostgresConsumerProperties consumer = new PostgresConsumerProperties();

	private PostgresProducerProperties producer = new PostgresProducerProperties();

	public PostgresConsumerProperties getConsumer() {
		return consumer;
	}

	public void setConsumer(PostgresConsumerProperties consumer) {
		this.consumer = consumer;
	}

	public PostgresProducerProperties getProducer() {
		return producer;
	}

	public void setProducer(PostgresProducerProperties producer) {
		this.producer = producer;
	}

}
