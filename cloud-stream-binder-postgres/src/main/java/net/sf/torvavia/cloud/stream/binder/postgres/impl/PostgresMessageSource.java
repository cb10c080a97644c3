/*
 * Pollable source that returns one message per receive call from a batch the broker fetches at
 * lastRecordId, refetching when the batch is used up. It registers with the broker on construction
 * and unregisters on destroy, and ignores push notifications. For named groups the position
 * changes only when reloaded from the broker's consume offset, hourly or on partition change.
 * Anonymous groups advance it locally as messages are handed out.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresConsumerProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;
import net.sf.torvavia.cloud.stream.binder.postgres.broker.PostgresMessageConsumer;

import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.integration.endpoint.AbstractMessageSource;

public class PostgresMessageSource extends AbstractMessageSource<Object> implements PostgresMessageConsumer {
	private MessageDestination destination;
	private MessageBroker broker;
	private ExtendedConsumerProperties<PostgresConsumerProperties> consumerProperties;
	private int index = 0;
	private List<PostgresMessage> messages = new ArrayList<>();
	private long lastRecordId = 0;
	private long reloadIdTime;
	private Lock consumeLock = new ReentrantLock();

	public PostgresMessageSource(MessageDestination destination, MessageBroker broker,
			ExtendedConsumerProperties<PostgresConsumerProperties> consumerProperties) {
		super();
		this.destination = destination;
		this.broker = broker;
		this.consumerProperties = consumerProperties;
		broker.addMessageConsumer(this);
		reloadLastId();
	}

	private void reloadLastId() {
		this.lastRecordId = broker.getConsumeOffset(destination);
		this.reloadIdTime = System.currentTimeMillis();
	}

	@Override
	public void destroy() {
		broker.removeMessageConsumer(this);
		super.destroy();
	}

	@Override
	public MessageDestination getDestination() {
		return this.destination;
	}

	@Override
	public String getComponentType() {
		return "postgres:message-source";
	}

	@Override
	public void notifyMessage(PostgresMessage msg) {
	}

	@Override
	public void notifyInterrupted(long delta) {
	}

	@Override
	protected Object doReceive() {
		try {
			consumeLock.lock();
			// Refetch once the batch is used up. With a batch of 3, index reaches 3 after three
			// calls and a new query runs.
			if (messages.size() == 0 || index > messages.size() - 1) {

				if (!destination.isAnonymousGroup()) {
					if (System.currentTimeMillis() - reloadIdTime > 60 * 60 * 1000) {
						reloadLastId();
					}

				}
				index = 0;
				messages.clear();
				messages.addAll(broker.queryMessages(this, destination, lastRecordId));
			}
			if (messages.size() == 0) {
				// A null return means no message is available on this poll.
				return null;
			}
			PostgresMessage message = messages.get(index++);
			// Anonymous consumers have no queue rows: the next batch starts after what was handed out.
			if (destination.isAnonymousGroup()) {
				lastRecordId = message.getRecordId();
			}
			return message;
		} finally {
			consumeLock.unlock();
		}
	}


	/**
	 * Clearing the batch under the lock makes the next receive refetch from the reloaded offset,
	 * and that refetch also resets index to 0.
	 */
	@Override
	public void grantPartitionChange() {
		consumeLock.lock();
		messages.clear();
		consumeLock.unlock();
		reloadLastId();
	}
	

}
