/*
 * Exercises broker rules without a Spring context, using one MessageBroker built from default
 * properties, a DataSource over the test database, and one PartitionCoordinator. These are shared
 * by all tests and destroyed after them. Consumers are Mockito mocks registered with the broker,
 * so grants can be read from getMessageTopics and change calls can be verified. Serialization,
 * acknowledgment callbacks and the provisioner's id assignment are each checked against the same
 * broker.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.torvavia.cloud.stream.binder.postgres.BinderTestApplication;
import net.sf.torvavia.cloud.stream.binder.postgres.DefaultPostgresBinderDataSource;
import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderProvisioner;
import net.sf.torvavia.cloud.stream.binder.postgres.PostgresConsumerProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageAcknowledgmentCallback;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessage;
import net.sf.torvavia.particoord.PartitionCoordinator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.integration.acks.AcknowledgmentCallback.Status;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessagingException;
import org.springframework.util.MimeTypeUtils;

class BrokerRulesTest {

	private static final PartitionCoordinator coordinator = new PartitionCoordinator();

	private static MessageBroker broker;

	@BeforeAll
	static void startBroker() {
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(BinderTestApplication.URL);
		dataSource.setUser("postgres");
		broker = new MessageBroker(new PostgresBinderProperties(), new DefaultPostgresBinderDataSource(dataSource),
				coordinator);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.destroy();
	}

	private static PostgresMessageConsumer consumer(int topicId, int groupId) {
		PostgresMessageConsumer consumer = mock(PostgresMessageConsumer.class);
		// The mock reports a fixed destination, which the broker uses to file it under topicId and
		// groupId.
		when(consumer.getDestination()).thenReturn(new MessageDestination("split", topicId, "group", groupId));
		broker.addMessageConsumer(consumer);
		return consumer;
	}

	@Test
	void grantedPartitionsAreSplitOverTheConsumersOfOneGroup() {
		int topicId = Integer.MAX_VALUE;
		PostgresMessageConsumer first = consumer(topicId, 1), second = consumer(topicId, 1), other = consumer(topicId, 2);
		// The coordinator calls its listeners on this thread, so the grants are already split when
		// this returns. Because the count only takes effect when it is new or higher, 5 partitions
		// are granted only once per coordinator.
		coordinator.registerPartitions("torvaviaCloudStreamPg", topicId + ",1", 5);

		Map<PostgresMessageConsumer, PartitionConsumer> consumers = broker.getMessageTopics().get(topicId).consumers;
		Set<Integer> firstParts = consumers.get(first).grantedPartitions, secondParts = consumers.get(second).grantedPartitions;
		// Round-robin over the two consumers of group 1 gives 3 and 2 partitions. Which consumer
		// gets 3 depends on the sort, so either order is allowed.
		assertThat(List.of(firstParts.size(), secondParts.size())).containsExactlyInAnyOrder(3, 2);
		Set<Integer> all = new HashSet<>(firstParts);
		all.addAll(secondParts);
		assertThat(all).containsExactlyInAnyOrder(0, 1, 2, 3, 4);
		verify(first).grantPartitionChange();
		verify(second).grantPartitionChange();
		// The service names group 1 only, so the group 2 consumer gets no grants and no change
		// call.
		assertThat(consumers.get(other).grantedPartitions).isEmpty();
		verify(other, never()).grantPartitionChange();
	}

	@Test
	void unknownEncodingsAndUnlistedClassesAreRefused() {
		// An encoding name other than Serialization.ENCODING is refused before the bytes are read.
		assertThatThrownBy(() -> Serialization.deserialize("xml", new byte[0])).isInstanceOf(MessagingException.class)
				.hasMessageContaining("Not support encode: xml");
		// A message whose payload is a MimeType serializes, but deserializing the result is
		// refused.
		byte[] unlisted = Serialization.serialize(MessageBuilder.withPayload(MimeTypeUtils.TEXT_PLAIN).build());
		assertThatThrownBy(() -> Serialization.deserialize(Serialization.ENCODING, unlisted))
				.isInstanceOf(MessagingException.class).hasMessage("Parse data to Message");
	}

	@Test
	void everyStatusMarksAMessageAcknowledged() {
		PostgresMessage<String> message = new PostgresMessage<>();
		message.setConsumerDestination(new MessageDestination("ack", 1, "anonymous--1", -1));
		// A fresh callback is used for each Status, so each value on its own must leave the
		// message acknowledged.
		for (Status status : Status.values()) {
			MessageAcknowledgmentCallback callback = new MessageAcknowledgmentCallback(broker, message);
			callback.acknowledge(status);
			assertThat(callback.isAcknowledged()).isTrue();
		}
	}

	@Test
	void anonymousIdsCountDownAndEachNameResolvesToItsOwnId() {
		PostgresBinderProvisioner provisioner = new PostgresBinderProvisioner(broker);
		ExtendedConsumerProperties<PostgresConsumerProperties> anonymous = new ExtendedConsumerProperties<>(
				new PostgresConsumerProperties());
		anonymous.getExtension().setAnonymous(true);
		String name = "names-" + BinderTestApplication.RUN;
		// An anonymous consumer with a null group and one with an empty group each get a new
		// negative id, -1 and then -2. The group name is "anonymous-" followed by that id. Both
		// share the destination's name id.
		MessageDestination first = (MessageDestination) provisioner.provisionConsumerDestination(name, null, anonymous);
		MessageDestination second = (MessageDestination) provisioner.provisionConsumerDestination(name, "", anonymous);
		assertThat(first.getGroupId()).isEqualTo(-1);
		assertThat(first.getGroup()).isEqualTo("anonymous--1");
		assertThat(second.getGroupId()).isEqualTo(-2);
		assertThat(second.getNameId()).isEqualTo(first.getNameId());
		ExtendedConsumerProperties<PostgresConsumerProperties> named = new ExtendedConsumerProperties<>(
				new PostgresConsumerProperties());
		// Provisioning the same named group twice returns the same group id. The string used as
		// both destination and group still resolves to two different ids.
		MessageDestination group = (MessageDestination) provisioner.provisionConsumerDestination(name, name, named);
		MessageDestination again = (MessageDestination) provisioner.provisionConsumerDestination(name, name, named);
		assertThat(again.getGroupId()).isEqualTo(group.getGroupId()).isNotEqualTo(first.getNameId());
	}
}
