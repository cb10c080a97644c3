/*
 * Pairs a consumer with the partitions currently granted to it.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.util.HashSet;
import java.util.Set;

public class PartitionConsumer {
    PostgresMessageConsumer consumer;
    Set<Integer> grantedPartitions = new HashSet<Integer>();
}
