package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;

import org.springframework.integration.acks.AcknowledgmentCallback;

public class MessageAcknowledgmentCallback implements AcknowledgmentCallback {
	private MessageBroker broker;
	private PostgresMessage message;
	private boolean autoAck = true;
	private boolean acknowledged = false;

	public MessageAcknowledgmentCallback(MessageBroker broker, PostgresMessage message) {
		this.broker = broker;
		this.message = message;
	}

	@Override
	public boolean isAcknowledged() {
		return acknowledged;
	}

	@Override
	public void noAutoAck() {
		autoAck = false;
	}

	@Override
	public boolean isAutoAck() {
		return autoAck;
	}

	@Override
	public void acknowledge(Status status) {
		broker.acknowledgeMessage(message, status);
		// Any status acknowledges the message, so the framework's auto-ack does not follow a reject
		// or requeue with an ACCEPT.
		acknowledged = true;
	}

}
