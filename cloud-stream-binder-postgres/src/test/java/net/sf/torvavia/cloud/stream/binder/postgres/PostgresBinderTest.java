/*
 * Integration tests for the binder that run against a live PostgreSQL. Each test starts one or
 * more Spring contexts through BinderTestApplication.start with its own bindings, sends through
 * StreamBridge, and waits on the shared received list or on the binder's tables. The binder's
 * tables are read directly through JdbcTemplate. Every destination and group name ends in RUN, so
 * rows left by earlier runs never match a query here. Contexts are closed by try-with-resources
 * before the next one starts, so two contexts of one test never consume at once.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import static net.sf.torvavia.cloud.stream.binder.postgres.BinderTestApplication.RUN;
import static net.sf.torvavia.cloud.stream.binder.postgres.BinderTestApplication.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.stream.binder.PollableMessageSource;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.JdbcTemplate;

class PostgresBinderTest {

	/**
	 * Every await in these tests gives up after this long and fails the test.
	 */
	private static final Duration DEADLINE = Duration.ofSeconds(30);

	/**
	 * Makes poll convert each payload to String, which the cast in the poll helper below relies
	 * on.
	 */
	private static final ParameterizedTypeReference<String> TEXT = new ParameterizedTypeReference<>() {
	};

	@SuppressWarnings("unchecked")
	private static List<String> received(ConfigurableApplicationContext context) {
		// This is the CopyOnWriteArrayList bean that sink1 and sink2 append "sink:payload" entries
		// to.
		return context.getBean("received", List.class);
	}

	private static void send(ConfigurableApplicationContext context, String destination, String... payloads) {
		for (String payload : payloads) {
			context.getBean(StreamBridge.class).send(destination, payload);
		}
	}

	private static int query(ConfigurableApplicationContext context, String sql, Object... args) {
		// queryForObject needs exactly one row; a query that matches no row throws instead of
		// returning 0.
		return context.getBean(JdbcTemplate.class).queryForObject(sql, Integer.class, args);
	}

	private static int topicId(ConfigurableApplicationContext context, String destination) {
		// Topic names are looked up by fullname, which is the destination prefixed with
		// "0:topic:".
		return query(context, "SELECT id FROM torvavia_message_stream_name WHERE fullname=?", "0:topic:" + destination);
	}

	private static int queued(ConfigurableApplicationContext context, String group) {
		// Counts queue rows still waiting for the named group, so 0 means the group has taken all
		// it was sent.
		return query(context, "SELECT count(*) FROM torvavia_message_stream_queue q JOIN torvavia_message_stream_name n"
				+ " ON n.id=q.grp WHERE n.name=?", group);
	}

	private static List<String> poll(ConfigurableApplicationContext context, int count) {
		List<String> polled = new ArrayList<>();
		PollableMessageSource source = context.getBean(PollableMessageSource.class);
		// Each try makes one poll, which adds at most one payload. The && stops the count check
		// when a poll finds nothing. The wait ends only on the poll that brings the list to count.
		await().atMost(DEADLINE).until(() -> source.poll(message -> polled.add((String) message.getPayload()), TEXT)
				&& polled.size() == count);
		return polled;
	}

	@Test
	void eachNamedGroupGetsEveryMessageOnce() {
		String destination = "publish-" + RUN;
		try (var context = start("spring.cloud.function.definition=sink1;sink2",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + destination,
				"spring.cloud.stream.bindings.sink1-in-0.group=first-" + RUN,
				"spring.cloud.stream.bindings.sink2-in-0.destination=" + destination,
				"spring.cloud.stream.bindings.sink2-in-0.group=second-" + RUN)) {
			send(context, destination, "m1", "m2", "m3");
			// 6 is 3 messages times 2 groups. The queue check also waits until both groups have
			// cleared their rows.
			await().atMost(DEADLINE).until(() -> received(context).size() == 6
					&& queued(context, "first-" + RUN) + queued(context, "second-" + RUN) == 0);
			assertThat(received(context)).containsExactlyInAnyOrder("sink1:m1", "sink1:m2", "sink1:m3", "sink2:m1",
					"sink2:m2", "sink2:m3");
			// The message table holds 3 rows for the topic, one per send, however many groups
			// received it.
			assertThat(query(context, "SELECT count(*) FROM torvavia_message_stream_message WHERE topic=?",
					topicId(context, destination))).isEqualTo(3);
		}
	}

	@Test
	void backlogArrivesWhenTheGroupStartsAgain() {
		String destination = "backlog-" + RUN;
		String[] consumer = { "spring.cloud.function.definition=sink1;sink2",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + destination,
				"spring.cloud.stream.bindings.sink1-in-0.group=backlog-group-" + RUN,
				"spring.cloud.stream.bindings.sink2-in-0.destination=" + destination,
				"spring.cloud.stream.bindings.sink2-in-0.group=backlog-other-" + RUN };
		// Both groups are provisioned by this start and close. Without it, the producer's 150
		// messages would have no group queue to wait in.
		start(consumer).close();
		// More than one query batch of 100, queued for two groups, so queue ids run ahead of message ids.
		String[] backlog = IntStream.range(0, 150).mapToObj(i -> "b" + i).toArray(String[]::new);
		try (var producer = start()) {
			send(producer, destination, backlog);
		}
		try (var context = start(consumer)) {
			// 300 is 150 messages for each of the two groups.
			await().atMost(DEADLINE).until(() -> received(context).size() == 2 * backlog.length);
			// sink1 must see the backlog in send order, including across the boundary between
			// query batches.
			assertThat(received(context).stream().filter(payload -> payload.startsWith("sink1:")))
					.containsExactly(Stream.of(backlog).map(payload -> "sink1:" + payload).toArray(String[]::new));
		}
	}

	@Test
	void anonymousConsumerGetsWhatIsSentAfterItStarts() {
		String destination = "anonymous-" + RUN;
		try (var producer = start()) {
			// "before" is sent while no consumer exists, so the anonymous consumer started next
			// must not receive it.
			send(producer, destination, "before");
		}
		try (var context = start("spring.cloud.function.definition=sink1",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + destination,
				"spring.cloud.stream.postgres.bindings.sink1-in-0.consumer.anonymous=true")) {
			send(context, destination, "after");
			await().atMost(DEADLINE).until(() -> received(context).size() == 1);
			assertThat(received(context)).containsExactly("sink1:after");
		}
	}

	@Test
	void consumerWithNeitherGroupNorAnonymousFails() {
		String destination = "nogroup-" + RUN;
		// Startup fails when a binding has neither a group nor anonymous=true, and the root cause
		// names the destination.
		assertThatThrownBy(() -> start("spring.cloud.function.definition=sink1",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + destination)).rootCause()
				.hasMessage("Non-anonymous consumer must configure group for channel " + destination);
	}

	@Test
	void polledGroupTakesEachMessageOnceAndARequeuedOneAgain() {
		String destination = "polled-" + RUN;
		try (var context = start("spring.cloud.stream.pollable-source=poll",
				"spring.cloud.stream.bindings.poll-in-0.destination=" + destination,
				"spring.cloud.stream.bindings.poll-in-0.group=polled-group-" + RUN)) {
			send(context, destination, "p1", "p2", "p3");
			// Three polls return the messages in send order. The next poll returns false because
			// the group has nothing left.
			assertThat(poll(context, 3)).containsExactly("p1", "p2", "p3");
			PollableMessageSource source = context.getBean(PollableMessageSource.class);
			assertThat(source.poll(message -> {
			})).isFalse();

			send(context, destination, "p4");
			// The message is marked noAutoAck and then acknowledged with REQUEUE. The await
			// repeats the poll until one actually delivers p4.
			await().atMost(DEADLINE).until(() -> source.poll(message -> {
				AcknowledgmentCallback callback = StaticMessageHeaderAccessor.getAcknowledgmentCallback(message);
				callback.noAutoAck();
				callback.acknowledge(AcknowledgmentCallback.Status.REQUEUE);
			}));
			// A requeued message is delivered again to the same group.
			assertThat(poll(context, 1)).containsExactly("p4");
		}
	}

	@Test
	void polledAnonymousConsumerTakesEachMessageOnce() {
		String destination = "polled-anonymous-" + RUN;
		try (var context = start("spring.cloud.stream.pollable-source=poll",
				"spring.cloud.stream.bindings.poll-in-0.destination=" + destination,
				"spring.cloud.stream.postgres.bindings.poll-in-0.consumer.anonymous=true")) {
			send(context, destination, "q1", "q2");
			// An anonymous polled consumer also takes each message once, and a further poll finds
			// nothing.
			assertThat(poll(context, 2)).containsExactly("q1", "q2");
			assertThat(context.getBean(PollableMessageSource.class).poll(message -> {
			})).isFalse();
		}
	}

	@Test
	void partitionedProducerStoresThePartitionOfItsKey() {
		String destination = "partitioned-" + RUN;
		try (var context = start("spring.cloud.function.definition=sink1",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + destination,
				"spring.cloud.stream.bindings.sink1-in-0.group=partitioned-group-" + RUN,
				"spring.cloud.stream.bindings." + destination + ".producer.partition-count=3",
				"spring.cloud.stream.bindings." + destination + ".producer.partition-key-expression=headers['key']")) {
			// Keys 2, 0, 1 go out in that order. With partition-count 3, the test expects each
			// row's partition column, in id order, to equal its key.
			for (int key : new int[] { 2, 0, 1 }) {
				context.getBean(StreamBridge.class).send(destination,
						MessageBuilder.withPayload("k" + key).setHeader("key", key).build());
			}
			await().atMost(DEADLINE).until(() -> received(context).size() == 3);
			assertThat(received(context)).containsExactlyInAnyOrder("sink1:k2", "sink1:k0", "sink1:k1");
			int topic = topicId(context, destination);
			assertThat(context.getBean(JdbcTemplate.class).queryForList(
					"SELECT partition FROM torvavia_message_stream_message WHERE topic=? ORDER BY id", Integer.class, topic))
					.containsExactly(2, 0, 1);
			// The partition table records the producer's partition count of 3 for the topic.
			assertThat(query(context, "SELECT cnt FROM torvavia_message_stream_partition WHERE topic=?", topic)).isEqualTo(3);
		}
	}

	@Test
	void consumedMessagesAreDeletedAfterTheirRetention() {
		String consumed = "consumed-" + RUN, waiting = "waiting-" + RUN;
		String[] bindings = { "spring.cloud.function.definition=sink1;sink2",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + consumed,
				"spring.cloud.stream.bindings.sink1-in-0.group=consumed-group-" + RUN,
				"spring.cloud.stream.bindings.sink2-in-0.destination=" + waiting,
				"spring.cloud.stream.bindings.sink2-in-0.group=waiting-group-" + RUN,
				"spring.cloud.stream.bindings.sink2-in-0.consumer.auto-startup=false" };
		String stored = "SELECT count(*) FROM torvavia_message_stream_message m JOIN torvavia_message_stream_name n"
				+ " ON n.id=m.topic WHERE n.name=?";
		try (var context = start(bindings)) {
			send(context, consumed, "gone");
			send(context, waiting, "kept");
			// sink2 has auto-startup=false, so "kept" stays unconsumed while "gone" is taken by
			// sink1.
			await().atMost(DEADLINE).until(() -> received(context).size() == 1 && queued(context, "consumed-group-" + RUN) == 0);
		}
		// List.toArray into a longer array copies the 6 bindings and leaves index 6 free for the
		// retention property set on the next line.
		String[] retention = List.of(bindings).toArray(new String[bindings.length + 1]);
		retention[bindings.length] = "spring.cloud.stream.postgres.binder.consumed-retentions=0";
		try (var context = start(retention)) {
			// With consumed-retentions=0, the consumed message's row is deleted. The unconsumed
			// one stays.
			await().atMost(DEADLINE).until(() -> query(context, stored, consumed) == 0);
			assertThat(query(context, stored, waiting)).isEqualTo(1);
		}
	}

	@Test
	void defaultConsumerSettingsApplyToEveryBinding() {
		String destination = "defaults-" + RUN;
		try (var context = start("spring.cloud.function.definition=sink1",
				"spring.cloud.stream.bindings.sink1-in-0.destination=" + destination,
				"spring.cloud.stream.postgres.default.consumer.anonymous=true")) {
			send(context, destination, "d1");
			await().atMost(DEADLINE).until(() -> received(context).contains("sink1:d1"));
		}
	}
}
