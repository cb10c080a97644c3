/*
 * Outbound handler that passes each message unchanged to the broker for storage under the
 * destination's numeric id rather than its name.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresProducerProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;

import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

public class PostgresMessageHandler implements MessageHandler {
	private MessageDestination destination;
	private MessageBroker broker;
	private ExtendedProducerProperties<PostgresProducerProperties> producerProperties;
	
	public PostgresMessageHandler(MessageDestination destination, MessageBroker broker,
			ExtendedProducerProperties<PostgresProducerProperties> producerProperties) {
		this.destination = destination;
		this.broker = broker;
		this.producerProperties = producerProperties;
	}



	@Override
	public void handleMessage(Message<?> message) throws MessagingException {

		// Anything saveMessage throws propagates to the sender, since nothing here catches it.
		broker.saveMessage(destination.getNameId(), message);

	}

}
