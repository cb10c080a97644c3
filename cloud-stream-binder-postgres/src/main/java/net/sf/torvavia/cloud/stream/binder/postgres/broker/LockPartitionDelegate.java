/*
 * Connects the broker's topic and consumer registry to a PartitionCoordinator. registerPartitions
 * reports each non-anonymous group's partition count under the service key "topicId,groupId" in
 * one fixed scope. When the coordinator changes a service's authorized partitions, onGrantsChanged
 * deals those partitions round robin to that group's local consumers, stores each share in the
 * consumer's PartitionConsumer under the broker's map lock, and then calls grantPartitionChange on
 * each consumer. init must run to receive events, and destroy makes later events be ignored.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;
import net.sf.torvavia.particoord.PartitionAuthorizationChangeEvent;
import net.sf.torvavia.particoord.PartitionCoordinator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * 与分区协调服务打交道
 *
 */
public class LockPartitionDelegate implements DisposableBean {
    private static Logger logger = LoggerFactory.getLogger(LockPartitionDelegate.class);

    /**
     * All registrations use this scope; events from any other scope are dropped.
     */
    private static String PARTITION_SCOPE = "torvaviaCloudStreamPg"; // 分区协调服务的归属

    private MessageBroker broker; // 消息broker

    /**
     * Volatile so the flag set by destroy is seen by whichever thread delivers coordinator events.
     */
    private volatile boolean destroyed = false;   // 是否正在销毁

    private PartitionCoordinator partitionCoordinator; // 分区协调服务

    public LockPartitionDelegate(MessageBroker broker, PartitionCoordinator partitionCoordinator) {
        this.broker = broker;
        this.partitionCoordinator = partitionCoordinator;
    }

    /**
     * 初始化
     *
     */
    public void init() {
        // Until this runs, grant changes never reach local consumers.
        partitionCoordinator.registerListener(evt -> {
            onGrantsChanged(evt);
        });
    }


    /**
     * 销毁
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception {
        this.destroyed =true;
    }


    /**
     * 主要用于向分区协调服务注册分区
     * @param topicId
     * @param partCount
     */
    public void registerPartitions(int topicId,int partCount) {
        MessageTopic topic = broker.getMessageTopics().get(topicId);
        if (topic == null) {
            return; // 本地没有该主题的消费者
        }
        topic.consumers.values().forEach(c -> {
            MessageDestination dest = c.consumer.getDestination();
            if (dest.isAnonymousGroup()) {
                return; // 匿名不需要支持协调
            }

            // The service key looks like "3,7" for topic 3 and group 7; onGrantsChanged splits it
            // on the comma, so both sides must keep this format. A group with several local
            // consumers registers the same key once per consumer.
            partitionCoordinator.registerPartitions(PARTITION_SCOPE, topicId + "," + dest.getGroupId(), partCount);
        });
    }

    /**
     * 授权分区发生改变时的逻辑处理
     * @param event
     */
    private void onGrantsChanged(PartitionAuthorizationChangeEvent event) {
        if (destroyed || !PARTITION_SCOPE.equals(event.getScope())) {
            return;
        }

        Map<Integer, MessageTopic> messageTopics = broker.getMessageTopics();
        String[] parts = event.getService().split(",");
        int topicId = Integer.parseInt(parts[0]);
        int groupId = Integer.parseInt(parts[1]);
        MessageTopic topic = messageTopics.get(topicId);
        if (topic == null) {
            return;
        }
        List<PartitionConsumer> consumers = sortConsumers(topic, groupId);
        // No local consumer in this group. This return also keeps the modulo below from dividing
        // by zero.
        if (consumers.size() == 0) {
            return;
        }
        // 均匀分配，原则是让每个消费者的分区数是相等的
        Map<Integer, Set<Integer>> consumerMap = new HashMap<Integer, Set<Integer>>();
        for (int i = 0; i < consumers.size(); i++) {
            consumerMap.put(i, new HashSet<Integer>());
        }
        int mapSize = consumerMap.size();
        int index = 0;
        Iterator<Integer> pit = event.getAuthorizedPartitions().iterator();
        while (pit.hasNext()) {
            Integer partitionIndex = pit.next();
            // Round robin over consumers sorted by fewest grants: 5 partitions for 2 consumers
            // give index 0 three and index 1 two, so the consumer that held fewest gets the extra
            // one.
            consumerMap.get(index % mapSize).add(partitionIndex);
            index++;
        }
        // grants to consumers
        synchronized (messageTopics) {
            consumerMap.forEach((idx, grantedParts) -> {
                consumers.get(idx).grantedPartitions = grantedParts;
            });
        }
        // change partition
        consumers.forEach(c -> {
            // Every consumer of the group is told, including those now holding nothing; this runs
            // outside the lock.
            c.consumer.grantPartitionChange();
        });
    }

    /**
     * 按已授权分区数从小到大排序 方便分区平均
     * @param topic
     * @param groupId
     * @return
     */
    private List<PartitionConsumer> sortConsumers(MessageTopic topic, int groupId) {
        // Ascending by current grant count. Ties keep the order in which the HashMap yields its
        // values.
        Comparator<? super PartitionConsumer> comparator = new Comparator<PartitionConsumer>() {
            @Override
            public int compare(PartitionConsumer o1, PartitionConsumer o2) {
                return o1.grantedPartitions.size() - o2.grantedPartitions.size();
            }
        };

        return topic.consumers.values().stream().filter(s -> s.consumer.getDestination().getGroupId() == groupId)
                .sorted(comparator).collect(Collectors.toList());
    }

}
