/*
 * Push-style inbound adapter that sends stored messages to its output channel in two modes. Query
 * mode reads a batch from the broker at lastRecordId. Queue mode drains messages the broker pushes
 * through notifyMessage, using sequence indices to spot missed ones. produce hands doProduce to
 * the broker's executor, the producing flag allows one run at a time, and each run reschedules
 * itself until it reports empty. consumeLock keeps a run and a partition change from overlapping.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresConsumerProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;
import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessagingBrokerException;
import net.sf.torvavia.cloud.stream.binder.postgres.broker.PostgresMessageConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.endpoint.MessageProducerSupport;

public class PostgresMessageProducer extends MessageProducerSupport implements PostgresMessageConsumer {
	private static Logger logger = LoggerFactory.getLogger(PostgresMessageProducer.class);
	/**
	 * Return convention of the consume steps: true means nothing more to do now, so no rerun is
	 * scheduled.
	 */
	private static boolean EMPTY = true;
	private MessageDestination destination;
	private MessageBroker broker;
	private ExtendedConsumerProperties<PostgresConsumerProperties> consumerProperties;
	private volatile boolean fromQuery;
	private volatile long lastRecordId = 0;
	private volatile long resetCycleTime;
	private volatile boolean partitionChanged = false;
	private Lock consumeLock = new ReentrantLock();
	private AtomicBoolean producing = new AtomicBoolean(false);
	/**
	 * Bumped once per notified message, and by delta on notifyInterrupted, so any skipped
	 * notification leaves a gap in the indices.
	 */
	private AtomicLong queueSequence = new AtomicLong(0);
	private volatile long lastQueueIndex;
	/**
	 * Holds at most 128 entries. offer drops an entry when full, but its index was already taken,
	 * so the next consumer sees a gap and falls back to querying.
	 */
	private BlockingQueue<QueueMessage> messageQueue = new ArrayBlockingQueue<>(128);

	static class QueueMessage {
		long index;
		PostgresMessage message;

		QueueMessage(long index, PostgresMessage message) {
			this.index = index;
			this.message = message;
		}
	}

	public PostgresMessageProducer(MessageDestination destination, MessageBroker broker,
			ExtendedConsumerProperties<PostgresConsumerProperties> properties) {
		this.destination = destination;
		this.broker = broker;
		this.consumerProperties = properties;
	}

	@Override
	protected void doStart() {
		broker.addMessageConsumer(this);
		resetProduceCycle();
	}

	/**
	 * Switches to query mode and reloads the position from the broker's stored consume offset.
	 */
	private void resetProduceCycle() {
		fromQuery = true;
		lastRecordId = broker.getConsumeOffset(destination);
		resetCycleTime = System.currentTimeMillis();
	}

	@Override
	protected void doStop() {
		broker.removeMessageConsumer(this);
		super.doStop();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void notifyMessage(PostgresMessage msg) {
		long index = queueSequence.incrementAndGet();
		QueueMessage qm = new QueueMessage(index, msg);
		messageQueue.offer(qm);
	}

	@Override
	public void notifyInterrupted(long delta) {
		queueSequence.addAndGet(delta);
	}

	@Override
	public MessageDestination getDestination() {
		return this.destination;
	}

	/**
	 * compareAndSet lets only one caller start a run. Others return at once, and the running pass
	 * reschedules if work remains.
	 */
	public void produce() {
		if (!isRunning() || !producing.compareAndSet(false, true)) {
			return;
		}

		broker.execute(() -> {
			doProduce();
		});
	}

	@SuppressWarnings("unchecked")
	private void doProduce() {
		boolean isEmpty = false;
		try {
			consumeLock.lock();
			if (fromQuery) {
				isEmpty = queryMessage();
			} else {
				isEmpty = consumeQueue();
			}
			if (!destination.isAnonymousGroup()) {
				// Named groups reload their offset from the broker every 3,600,000 ms (one hour).
				if (System.currentTimeMillis() - resetCycleTime > 60 * 60 * 1000) {
					resetProduceCycle();
				}
			}

		} catch (MessagingBrokerException e) {
			logger.error("Prduce message", e);
			// For named groups, the next run reads from the broker again instead of trusting the
			// queue.
			if (!destination.isAnonymousGroup()) {
				// Cancel queue messages if exception
				fromQuery = true;
			}
		} catch (Exception e) {
			logger.error("Prduce message", e);
		} finally {
			// The lock and flag are released before rescheduling, so the rescheduled produce can
			// pass compareAndSet.
			consumeLock.unlock();
			producing.set(false);
		}
		if (isEmpty != EMPTY && this.isActive()) {
			broker.execute(() -> {
				produce();
			});
		}

	}

	@SuppressWarnings("unchecked")
	private boolean queryMessage() throws InterruptedException {
		List<PostgresMessage> messages = broker.queryMessages(this, destination, lastRecordId);
		// With nothing stored and nothing pushed, the consumer goes to queue mode and waits for
		// notifications.
		if (messages.size() == 0 && messageQueue.size() == 0) {
			fromQuery = false;
			return EMPTY;
		}

		for (int i = 0; i < messages.size(); i++) {
			// The flag is cleared here so a later run isn't stopped by a stale partition change.
			if (partitionChanged || !isRunning()) {
				partitionChanged = false;
				return EMPTY;
			}
			PostgresMessage message = messages.get(i);
			sendMessage(message);
			recordLastId(message);
		}
		// Aligns the queue with the batch. For example, if the batch ended at record 50 and the
		// queue holds record 48 (index 7) then record 50 (index 9), 48 is skipped as already sent.
		// Record 50 switches to queue mode with lastQueueIndex 9, so the next expected index is
		// 10. A record above 50 is dropped and left for the next query.
		for (;;) {
			QueueMessage qm = messageQueue.poll(0, TimeUnit.MILLISECONDS);
			if (qm == null) {
				return EMPTY;
			}
			long id = qm.message.getRecordId();
			lastQueueIndex = qm.index;
			if (id < lastRecordId) {
				continue;
			}
			if (id == lastRecordId) {
				// switch to message queue
				fromQuery = false;
			}
			return !EMPTY;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean consumeQueue() throws InterruptedException {
		// At most 100 messages per run, and returning not-empty after that reschedules the run.
		for (int i = 0; i < 100; i++) {
			if (partitionChanged || !isRunning()) {
				partitionChanged = false;
				fromQuery = true;
				return EMPTY;
			}
			QueueMessage qm = messageQueue.poll(0, TimeUnit.MILLISECONDS);
			if (qm == null) {
				return EMPTY;
			}
			// The gapped entry itself is already polled and not sent. The query in the next run
			// picks it up again from lastRecordId.
			lastQueueIndex += 1;
			// a gap in the sequence means messages were missed; fall back to querying
			if (qm.index != lastQueueIndex) {
				fromQuery = true;
				return !EMPTY;
			}

			sendMessage(qm.message);
			recordLastId(qm.message);

		}
		return !EMPTY;
	}

	/**
	 * Acknowledges through the message's callback header when present, otherwise directly with the
	 * broker, then advances the position to this record.
	 */
	private void recordLastId(PostgresMessage message) {
		AcknowledgmentCallback callback = (AcknowledgmentCallback) message.getHeaders()
				.get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK);
		if (callback != null) {
			callback.acknowledge(AcknowledgmentCallback.Status.ACCEPT);
		} else {
			broker.acknowledgeMessage(message, AcknowledgmentCallback.Status.ACCEPT);
		}
		lastRecordId = message.getRecordId();
	}



	@Override
	public void grantPartitionChange() {
		// The flag is set before locking, so a run holding consumeLock stops at its next check and
		// releases the lock sooner.
		partitionChanged = true;
		consumeLock.lock();
		messageQueue.clear();
		consumeLock.unlock();
		resetProduceCycle();
	}

}
