/*
 * Holds a destination name and consumer group with their numeric ids, and serves as both producer
 * and consumer destination, giving the same name for every partition.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.impl;

import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;

public class MessageDestination implements ProducerDestination, ConsumerDestination {
	private static final int GROUP_BOUNDARY = 0;
	private String name;
	private String group;
	private int nameId;
	private int groupId;

	public MessageDestination(String destination, int destinationId, String group, int groupId) {
		this.name = destination;
		this.nameId = destinationId;
		this.group = group;
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public int getNameId() {
		return nameId;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * A negative group id marks an anonymous group: -1 gives true, while 0 and above give false.
	 */
	public boolean isAnonymousGroup() {
		return groupId < GROUP_BOUNDARY;
	}

	@Override
	public String getNameForPartition(int partition) {
		return name;
	}

}
