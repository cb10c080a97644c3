/*
 * Turns binding names into MessageDestination values carrying a topic id and a group id. Topic and
 * named-group ids come from the shared broker, while anonymous groups get ids from a local
 * counter. Producers always get a fresh anonymous group, and consumers get one when marked
 * anonymous.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import java.util.concurrent.atomic.AtomicInteger;

import net.sf.torvavia.cloud.stream.binder.postgres.broker.MessageBroker;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;

import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningException;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.util.StringUtils;

public class PostgresBinderProvisioner
	implements ProvisioningProvider<ExtendedConsumerProperties<PostgresConsumerProperties>, ExtendedProducerProperties<PostgresProducerProperties>> {

	private MessageBroker broker;

	/**
	 * Counts down from 0, so anonymous ids run -1, -2, -3 and so on within this provisioner
	 * instance; the counter restarts with each new instance.
	 */
	private AtomicInteger anonymousGroupSequence = new AtomicInteger(0);

	public PostgresBinderProvisioner(MessageBroker broker) {
		this.broker = broker;
	}

	@Override
	public ProducerDestination provisionProducerDestination(
		final String name,
		final ExtendedProducerProperties<PostgresProducerProperties> properties
	) throws ProvisioningException {

		// The first call yields groupId -1 and group "anonymous--1", because the negative number
		// is appended after the hyphen.
		int groupId = anonymousGroupSequence.decrementAndGet();
		String group = "anonymous-" + groupId;

		// Topics are looked up under kind "topic" with parent 0, so a producer and a consumer with
		// the same destination name resolve to the same topic id.
		return new MessageDestination(name, broker.getNameId(name, "topic", 0), group, groupId);
	}

	@Override
	public ConsumerDestination provisionConsumerDestination(
		final String name,
		String group,
		final ExtendedConsumerProperties<PostgresConsumerProperties> properties
	) throws ProvisioningException {

		// A consumer that is neither anonymous nor given a non-blank group is rejected before any
		// broker lookup.
		if (!properties.getExtension().isAnonymous() && !StringUtils.hasText(group))
			throw new IllegalArgumentException("Non-anonymous consumer must configure group for channel " + name);

		int topicId = broker.getNameId(name, "topic", 0);
		int groupId;
		// After the check above, a blank group can only get this far when the consumer is
		// anonymous, and an anonymous consumer ignores any group it was given.
		if (properties.getExtension().isAnonymous() || !StringUtils.hasText(group)) {
			groupId = anonymousGroupSequence.decrementAndGet();
			group = "anonymous-" + groupId;
		} else {
			// Named groups are looked up with the topic id as parent, so the same group name on
			// two topics gives two separate lookups.
			groupId = broker.getNameId(group, "group", topicId);
		}

		return new MessageDestination(name, topicId, group, groupId);
	}
}
