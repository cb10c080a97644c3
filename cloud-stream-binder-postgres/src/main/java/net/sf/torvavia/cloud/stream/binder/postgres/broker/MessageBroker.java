/*
 * Central broker that wires the Postgres binder together. The constructor builds one
 * JdbcConnection shared by the modify and select delegates, a worker pool sized from the binder
 * properties, and the partition delegate. It also schedules the select delegate's two periodic
 * tasks. The topic registry maps a destination's name id to a MessageTopic and is guarded by
 * synchronizing on the map itself. Most public methods forward to a delegate: writes and
 * acknowledgements go to ModifyMessageDelegate, and offsets and message queries go to
 * SelectMessageDelegate.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderDataSource;
import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessage;
import net.sf.torvavia.particoord.PartitionCoordinator;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

/**
 * 系统消息处理broker
 */
public class MessageBroker implements DisposableBean {

    /**
     * Three daemon threads run the periodic tasks scheduled in the constructor.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3, new InnerThreadFactory("stream-binder-pg-schedule"));

    private ExecutorService executorService;

    private Map<Integer, MessageTopic> messageTopics = new HashMap<>();

    private ModifyMessageDelegate modifyMessageDelegate;

    private SelectMessageDelegate selectMessageDelegate;

    private LockPartitionDelegate lockPartitionDelegate;

    public MessageBroker(PostgresBinderProperties binderProperties, PostgresBinderDataSource dataSource, PartitionCoordinator partitionCoordinator) {
        JdbcConnection jdbcConn = new JdbcConnection(dataSource);
        // Core and max sizes come from the binder properties. Tasks wait in an unbounded queue,
        // and threads above the core count end after 60 idle seconds.
        executorService = new ThreadPoolExecutor(binderProperties.getCoreThreads(), binderProperties.getMaxThreads(), 60, TimeUnit.SECONDS,  new LinkedBlockingQueue<>(), new InnerThreadFactory("stream-binder-pg-executor"));
        this.modifyMessageDelegate = new ModifyMessageDelegate(binderProperties, this, jdbcConn);
        this.selectMessageDelegate = new SelectMessageDelegate(binderProperties, this, executorService, jdbcConn);
        this.lockPartitionDelegate= new LockPartitionDelegate(this, partitionCoordinator);

        // With a fixed delay, runs of one task never overlap. The consumer task first runs after 1
        // second and then 60 seconds after each run ends; the notify task starts after 2 seconds.
        scheduledExecutorService.scheduleWithFixedDelay(() -> this.selectMessageDelegate.scheduleConsumer(),
                1, 60, TimeUnit.SECONDS);
        scheduledExecutorService.scheduleWithFixedDelay(() -> this.selectMessageDelegate.scheduleListenMessageNotify(),
                2, 60, TimeUnit.SECONDS);

         // Registered last, after every delegate exists, because grant events read the topic map
         // and call consumers.
         this.lockPartitionDelegate.init();
    }

    @Override
    public void destroy() throws Exception {
        // Grant handling stops first, then the select delegate. Both pools then finish work
        // already submitted but take no new tasks.
        this.lockPartitionDelegate.destroy();
        this.selectMessageDelegate.destroy();
        executorService.shutdown();
        scheduledExecutorService.shutdown();
    }

    /**
     * Returns the live map. This class and LockPartitionDelegate guard their changes by
     * synchronizing on this map.
     */
    public Map<Integer, MessageTopic> getMessageTopics() {
        return messageTopics;
    }

    public LockPartitionDelegate getLockPartitionDelegate(){
        return lockPartitionDelegate;
    }

    public void execute(Runnable run){
        executorService.execute(run);
    }

    public int getNameId(String name, String kind, int parent) {
        return modifyMessageDelegate.getNameId(name, kind, parent);
    }

    public void saveMessage(int topicId, Message<?> message) throws MessagingException {
        modifyMessageDelegate.insertMessage(topicId,message);
    }

    public void acknowledgeMessage(PostgresMessage message, AcknowledgmentCallback.Status status) {
        modifyMessageDelegate.acknowledgeMessage(message,status);
    }

    public void addMessageConsumer(PostgresMessageConsumer consumer) {
        synchronized (messageTopics) {
            MessageDestination destination = consumer.getDestination();
            PartitionConsumer parts = new PartitionConsumer();
            parts.consumer = consumer;

            // A new topic's id is the destination's name id, and its partitionCount starts at 0.
            MessageTopic topic = messageTopics.computeIfAbsent(destination.getNameId(), id -> {
                MessageTopic t = new MessageTopic();
                t.id = id;
                return t;
            });
            // 放到broker里
            topic.consumers.put(consumer, parts);


            if (destination.isAnonymousGroup()) {
                return; // 匿名不需要支持协调
            }
        }
    }

    public void removeMessageConsumer(PostgresMessageConsumer consumer) {
        synchronized (messageTopics) {
            MessageTopic topic = messageTopics.get(consumer.getDestination().getNameId());
            if (topic == null) {
                return;
            }

            // The topic entry stays in the map even after its last consumer is removed.
            topic.consumers.remove(consumer);
        }
    }

    public long getConsumeOffset(MessageDestination destination) {
      return   selectMessageDelegate.getConsumeOffset(destination);
    }

    public List<PostgresMessage> queryMessages(PostgresMessageConsumer consumer,MessageDestination dest, long lastId) {
        return   selectMessageDelegate.selectMessages(consumer,lastId);
    }

    /**
     * Daemon threads so the pools never keep the JVM alive. Thread names run prefix-1, prefix-2
     * and so on.
     */
    static  class InnerThreadFactory implements ThreadFactory {

        int seq =1;
        String prefix;
        private InnerThreadFactory(String prefix){
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName(prefix+"-"+seq++);
            return  thread;
        }
    }


}
