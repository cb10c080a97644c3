/*
 * Holds one topic's id, its known partition count and its consumers' grant records.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.util.HashMap;
import java.util.Map;

public class MessageTopic {
    int id;
    int partitionCount; // 已知的分区数
    Map<PostgresMessageConsumer, PartitionConsumer> consumers = new HashMap<>();
}
