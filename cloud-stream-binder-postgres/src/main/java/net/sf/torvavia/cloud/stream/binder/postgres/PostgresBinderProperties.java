/*
 * Holds binder-wide settings bound from properties under spring.cloud.stream.postgres.binder: four
 * table names, two thread counts, two retention values and an enabled flag. Each field has a
 * default that applies when its property is unset. The configuration hands this object to the
 * MessageBroker, and the binder keeps a reference too.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.cloud.stream.postgres.binder")
public class PostgresBinderProperties {

	/**
	 * Table names are plain strings passed on through the getters; nothing here checks them, so a
	 * changed name must match a table that actually exists.
	 */
	private String nameTable = "torvavia_message_stream_name";
	private String partitionTable = "torvavia_message_stream_partition";
	private String queueTable = "torvavia_message_stream_queue";
	private String messageTable = "torvavia_message_stream_message";

	/**
	 * The defaults keep coreThreads (2) at or below maxThreads (5); the setters enforce no such
	 * order or positive range.
	 */
	private int maxThreads = 5;
	private int coreThreads = 2;

	/**
	 * Messages default to a far longer retention than consumed entries, 20160 against 60, in
	 * whatever unit the reading code applies.
	 */
	private long messageRetentions = 20160;
	private long consumedRetentions = 60;

	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getNameTable() {
		return nameTable;
	}

	public void setNameTable(String nameTable) {
		this.nameTable = nameTable;
	}

	public String getPartitionTable() {
		return partitionTable;
	}

	public void setPartitionTable(String partitionTable) {
		this.partitionTable = partitionTable;
	}

	public String getQueueTable() {
		return queueTable;
	}

	public void setQueueTable(String queueTable) {
		this.queueTable = queueTable;
	}

	public String getMessageTable() {
		return messageTable;
	}

	public void setMessageTable(String messageTable) {
		this.messageTable = messageTable;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public int getCoreThreads() {
		return coreThreads;
	}

	public void setCoreThreads(int coreThreads) {
		this.coreThreads = coreThreads;
	}

	public long getMessageRetentions() {
		return messageRetentions;
	}

	public void setMessageRetentions(long messageRetentions) {
		this.messageRetentions = messageRetentions;
	}

	public long getConsumedRetentions() {
		return consumedRetentions;
	}

	public void setConsumedRetentions(long consumedRetentions) {
		this.consumedRetentions = consumedRetentions;
	}

}
