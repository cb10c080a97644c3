/*
 * Delivers messages stored in PostgreSQL to consumers in three ways: a polling loop, a LISTEN
 * notification loop, and on-demand batch queries. scheduleConsumer repeats every 500 ms until
 * destroy() sets the volatile flag. On each pass it reloads partition counts every minute, purges
 * old rows in batches and calls produce() on producer-type consumers every five seconds.
 * scheduleListenMessageNotify holds one connection and turns each notification into per-consumer
 * message copies for the topics in the broker's topic map. selectMessages and getConsumeOffset
 * read pages and start offsets with SQL that the constructor builds once, and each run method only
 * logs the exception that ends its loop.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageAcknowledgmentCallback;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessage;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessageProducer;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.messaging.MessagingException;

/**
 * 负责从存储table中批次读取消息；<br />
 * 根据PG NOTIFY通知读取消息；<br />
 * 清理过期错过消息；<br />
 * 定时任务；<br />
 */
public class SelectMessageDelegate implements DisposableBean {
    private Logger logger = LoggerFactory.getLogger(SelectMessageDelegate.class);
    private MessageBroker broker;
    private PostgresBinderProperties binderProperties;
    private ExecutorService executorService;
    private String deleteMessageQueueSql;
    private String deleteMessageSql;
    private String ungroupingMaxIdSql;
    private String groupingMinIdSql;
    private String queryTopicMessageSql;
    private String queryGroupMessageSql;
    /**
     * Volatile so both loop threads see the flag that destroy() sets.
     */
    private volatile boolean destroyed = false;
    private JdbcConnection jdbcConn;
    /**
     * Taken once from broker.getMessageTopics(); loadPartitions adds topics to it while
     * synchronized on it.
     */
    private Map<Integer, MessageTopic> messageTopics;
    private ObjectMapper objectMapper = new ObjectMapper();

    public SelectMessageDelegate(PostgresBinderProperties binderProperties, MessageBroker broker,
            ExecutorService executorService, JdbcConnection jdbcConn) {
        this.broker = broker;
        this.messageTopics = broker.getMessageTopics();
        this.jdbcConn = jdbcConn;
        this.executorService = executorService;
        this.binderProperties = binderProperties;
        // Anonymous consumers page through the message table by its own id, up to 100 rows in
        // ascending order.
        this.queryTopicMessageSql =
                "SELECT * FROM " + binderProperties.getMessageTable() + " WHERE id>? AND topic=? ORDER BY id ASC LIMIT 100";
        // Grouped consumers page by the queue row id q.id, joined to its message and limited to
        // their group and to an int4 array of granted partitions.
        this.queryGroupMessageSql = "SELECT q.id,m.topic,m.partition,m.encode,m.message FROM "
                + binderProperties.getMessageTable() + " m," + binderProperties.getQueueTable()
                + " q WHERE q.id>? AND m.topic=? AND m.id=q.msg AND q.grp=? AND m.partition=ANY(?) ORDER BY q.id ASC LIMIT 100 ";
        // The queue purge is built only with a positive retention; otherwise it stays null and the
        // loop skips it.
        if (binderProperties.getMessageRetentions() > 0) {
            deleteMessageQueueSql = "DELETE FROM " + binderProperties.getQueueTable() + " WHERE msg IN ( SELECT m.id FROM "
                    + binderProperties.getMessageTable() + " m  WHERE (createtime< (current_timestamp - interval '"
                    + binderProperties.getMessageRetentions() + " minutes'))  ORDER BY m.id ASC LIMIT 10000);";
        }
        // 清理已经确认的过期消息
        this.deleteMessageSql = "DELETE FROM " + binderProperties.getMessageTable() + " WHERE id IN ( SELECT m.id FROM "
                + binderProperties.getMessageTable() + " m  LEFT JOIN " + binderProperties.getQueueTable()
                + " q  ON m.id=q.msg  WHERE (q.id IS NULL AND createtime< (current_timestamp - interval '"
                + binderProperties.getConsumedRetentions() + " minutes'))"
                + (binderProperties.getMessageRetentions() > 0 ? " OR createtime< (current_timestamp - interval '"
                        + binderProperties.getMessageRetentions() + " minutes') " : "")
                + " ORDER BY m.id ASC LIMIT 10000);";
        this.ungroupingMaxIdSql = "SELECT max(id) FROM " + binderProperties.getMessageTable() + " WHERE topic=?";
        // Uses min(id)-1 so that the later id>? query still returns the group's oldest queued row.
        this.groupingMinIdSql = "SELECT min(id)-1 FROM " + binderProperties.getQueueTable() + " WHERE grp=?";

    }

    @Override
    public void destroy() throws Exception {
        this.destroyed = true;
    }

    /** 调用该方法的方法负责异常处理，直接运行方法请使用scheduleConsumer()方法 */
    private void doScheduleConsumer() throws InterruptedException {
        // Millisecond times of the last run of each periodic task, kept in an array so the inner
        // callbacks can write them: index 1 is the partition reload, 2 the purge and 3 the
        // producer calls. Starting at 0 makes all of them run on the first pass.
        final long[] last = {0, 0, 0, 0};
        while (!destroyed) {
            ConnectionCallable call = new ConnectionCallable() {
                @Override
                public Object call(Connection connection) throws SQLException, MessagingException {
                    if (System.currentTimeMillis() - last[1] > 60000) {
                        loadPartitions(connection);
                        last[1] = System.currentTimeMillis();
                    }
                    // 清理过期消息，直到没有可删除的消息后等待3分钟
                    if (System.currentTimeMillis() - last[2] > 180000) {
                        if (deleteMessageQueueSql != null) {
                            jdbcConn.callStatement(connection, deleteMessageQueueSql, stmt -> {
                                // Stamped only when a batch deletes nothing, so while rows remain
                                // the purge repeats on every pass in batches of up to 10000. A
                                // zero from either statement starts the three-minute wait.
                                if (stmt.executeUpdate() == 0) {
                                    last[2] = System.currentTimeMillis();
                                }
                                return null;
                            });
                        }
                        jdbcConn.callStatement(connection, deleteMessageSql, stmt -> {
                            if (stmt.executeUpdate() == 0) {
                                last[2] = System.currentTimeMillis();
                            }
                            return null;
                        });
                    }
                    return null;
                }
            };
            // The reload and both purges share the one connection supplied for this pass.
            jdbcConn.callConnection(call);
            // 每5秒通知一次生产者
            if (System.currentTimeMillis() - last[3] > 5000) {
                // Each producer-type consumer of each topic gets produce() here at most once per
                // five seconds, in addition to the calls made on notification.
                broker.getMessageTopics().values().forEach(topic -> {
                    topic.consumers.forEach((consumer, part) -> {
                        if (consumer instanceof PostgresMessageProducer) {
                            ((PostgresMessageProducer) consumer).produce();
                        }
                    });
                });
                last[3] = System.currentTimeMillis();
            }
            // The 500 ms sleep sets the loop's granularity, so the 5 s, 60 s and 180 s intervals
            // can run over by about half a second plus query time.
            Thread.sleep(500);
        }
    }

    /**
     * Any exception, including an interrupted sleep, ends the polling loop and is only logged.
     */
    public void scheduleConsumer() {
        try {
            doScheduleConsumer();
        } catch (Exception e) {
            logger.error("Schedule consumer", e);
        }
    }

    /**
     * 运行消息监听,要在独立线程中运行<br />
     * 调用该方法的方法负责异常处理，直接运行方法请使用scheduleListenMessageNotify()方法<br />
     */
    private void doScheduleListenMessageNotify() {
        ConnectionCallable call = new ConnectionCallable() {
            @Override
            public Object call(Connection connection) throws SQLException, MessagingException {
                PGConnection pgConnection = connection.unwrap(PGConnection.class);
                Statement stmt = connection.createStatement();
                // LISTEN is bound to this session, so the loop below must keep using this same
                // connection to receive notifications.
                stmt.execute("LISTEN torvavia_message_stream");
                stmt.close();
                long[] lastMessageId = new long[1];
                while (!destroyed && !connection.isClosed()) {
                    PGNotification[] notifys = null;
                    try {
                        // Waits up to 500 ms, which keeps the destroyed and isClosed checks
                        // responsive.
                        notifys = pgConnection.getNotifications(500);
                    } catch (Exception e) {
                        // 连接断开时结束监听，由定时任务重新建立；销毁时忽略
                        if (!destroyed) {
                            throw e;
                        }
                    }
                    // The driver gives null when nothing arrived, and it also stays null after an
                    // error ignored during shutdown; the loop condition then decides whether to
                    // continue.
                    if (notifys == null) {
                        continue;
                    }
                    for (int n = 0; n < notifys.length; n++) {
                        PGNotification pn = notifys[n];
                        try {
                            // Each payload is JSON whose @type picks the handling; only message is
                            // acted on and other types are ignored. A malformed payload becomes a
                            // MessagingException, which ends the listen loop.
                            JsonNode obj = objectMapper.readTree(pn.getParameter());
                            String type = obj.get("@type").asText();
                            if ("message".equals(type)) {
                                onNotifyMessage(lastMessageId, obj);
                            }
                        } catch (JsonProcessingException e) {
                            throw new MessagingException(e.getLocalizedMessage(), e);
                        }
                    }
                }
                return null;
            }
        };
        jdbcConn.callConnection(call);
    }

    public void scheduleListenMessageNotify() {
        try {
            doScheduleListenMessageNotify();
        } catch (Exception e) {
            logger.error("Schedule listen message", e);
        }
    }

    /**
     * 收到PG NOTIFY通知发布的发送消息，通知消费者
     * 
     * @param lastMessageId
     * @param obj
     */
    void onNotifyMessage(long[] lastMessageId, JsonNode obj) {
        // Fields read: id, topic, partition, encode with MIME base64 message bytes, and an
        // optional queue list.
        long newMessageId = obj.get("id").asLong();
        PostgresMessage msg = Serialization.deserialize(obj.get("encode").asText(),
                Base64.getMimeDecoder().decode(obj.get("message").asText()));
        msg.setRecordId(newMessageId);
        long oldMessageId = lastMessageId[0];
        long diff = newMessageId - (oldMessageId > 0 ? oldMessageId + 1 : newMessageId);
        lastMessageId[0] = oldMessageId;
        int topicId = obj.get("topic").asInt();
        int partitionIndex = obj.get("partition").asInt();
        Map<Integer, Long> queue = new HashMap<>();
        // queue holds seq;group pairs joined by commas. For example, 17;3,18;5 maps group 3 to
        // queue id 17 and group 5 to 18, and a later duplicate group overwrites an earlier one.
        if (obj.has("queue") && !obj.get("queue").isNull()) {
            String[] queues = obj.get("queue").asText().split(",");
            for (int q = 0; q < queues.length; q++) {
                String[] que = queues[q].split(";");
                long seqId = Long.valueOf(que[0]);
                int groupId = Integer.parseInt(que[1]);
                queue.put(groupId, seqId);
            }
        }
        // A topic that is not yet in the map is ignored, so no consumer is notified.
        MessageTopic topic = messageTopics.get(topicId);
        if (topic == null) {
            return;
        }
        Map<PostgresMessageConsumer, PartitionConsumer> consumers = topic.consumers;
        consumers.forEach((consumer, part) -> {
            MessageDestination destination = consumer.getDestination();
            int groupId = destination.getGroupId();
            // Anonymous consumers receive every message of the topic, whatever its partition.
            if (destination.isAnonymousGroup()) {
                consumer.notifyMessage(cloneMessage(destination, msg));
            } else {
                // Grouped consumers are notified only for partitions granted to them and only when
                // the queue list names their group.
                if (!part.grantedPartitions.contains(partitionIndex)) {
                    return;
                }
                if (queue.containsKey(groupId)) {
                    if (diff != 0) {
                        consumer.notifyInterrupted(diff);
                    } else {
                        PostgresMessage mess = cloneMessage(destination, msg);
                        // The record id becomes the group's queue row id, the same id that
                        // selectMessages returns for grouped reads.
                        mess.setRecordId(queue.get(groupId));
                        consumer.notifyMessage(mess);
                        if (consumer instanceof PostgresMessageProducer) {
                            ((PostgresMessageProducer) consumer).produce();
                        }
                    }
                }
            }
        });
    }

    /**
     * 批量查询消息
     * 
     * @param consumer
     * @param lastId
     * @return
     */
    public List<PostgresMessage> selectMessages(PostgresMessageConsumer consumer, long lastId) {
        MessageDestination dest = consumer.getDestination();
        ConnectionCallable call = new ConnectionCallable() {
            @Override
            public Object call(Connection connection) throws SQLException, MessagingException {
                List<PostgresMessage> result = new ArrayList<>();
                // A closed connection yields an empty list rather than an error.
                if (connection.isClosed()) { // Connection closed
                    return result;
                }
                String sql = dest.isAnonymousGroup() ? queryTopicMessageSql : queryGroupMessageSql;
                PreparedStatement stmt = connection.prepareStatement(sql);
                if (dest.isAnonymousGroup()) { // 匿名消费，只要获取发布的消息
                    stmt.setLong(1, lastId);
                    stmt.setInt(2, dest.getNameId());
                } else { // 非匿名消费需要检查分区
                    MessageTopic topic = broker.getMessageTopics().get(dest.getNameId());
                    if (topic == null) { // 没有该主题，返回空
                        stmt.close();
                        return result;
                    }
                    PartitionConsumer parts = topic.consumers.get(consumer);
                    if (parts == null) { // 没有给分配分区，返回空
                        stmt.close();
                        return result;
                    }
                    // Granted partitions go in as an int4 array for the ANY(?) match, so an empty
                    // set matches no row.
                    Integer[] pars = parts.grantedPartitions.toArray(new Integer[0]);
                    stmt.setLong(1, lastId);
                    stmt.setInt(2, dest.getNameId());
                    stmt.setInt(3, dest.getGroupId());
                    stmt.setArray(4, stmt.getConnection().createArrayOf("int4", pars));
                }
                ResultSet set = stmt.executeQuery();
                while (set.next()) {
                    byte[] data = set.getBytes("message");
                    PostgresMessage msg = Serialization.deserialize(set.getString("encode"), data);
                    msg.setRecordId(set.getLong("id"));
                    // Each row gets its own copy carrying this destination and an acknowledgment
                    // callback.
                    msg = cloneMessage(dest, msg);
                    result.add(msg);
                }
                stmt.close();
                return result;
            }
        };
        // callConnection returns the callback's result as an Object, which here is the list built
        // above.
        return (List<PostgresMessage>) jdbcConn.callConnection(call);
    }

    private PostgresMessage cloneMessage(MessageDestination dest, PostgresMessage msg) {
        // Works on msg.clone(), so each consumer gets a separate instance bound to its
        // destination. The callback header added below is the one that Serialization.serialize
        // removes before storing.
        msg = msg.clone();
        msg.setConsumerDestination(dest);
        MessageAcknowledgmentCallback cb = new MessageAcknowledgmentCallback(broker, msg);
        msg.getHeaderValues().put("acknowledgmentCallback", cb); // 消息确认回调
        msg.setHeaderValues(msg.getHeaderValues());
        return msg;
    }

    /**
     * 加载各主题的分区数量并注册分区
     */
    private void loadPartitions(Connection connection) throws SQLException {
        // Rows are read before taking the lock, so the query never runs while messageTopics is
        // locked.
        String tsql = "SELECT * FROM " + binderProperties.getPartitionTable();
        List<int[]> list = new ArrayList<>();
        jdbcConn.callStatement(connection, tsql, stmt -> {
            ResultSet set = stmt.executeQuery();
            while (set.next()) {
                int topic = set.getInt("topic");
                int part = set.getInt("cnt");
                list.add(new int[] {topic, part});
            }
            return null;
        });
        synchronized (messageTopics) {
            list.forEach(item -> {
                int topicId = item[0];
                int partCount = item[1];
                // A topic found in the partition table but not yet known gets a new MessageTopic,
                // so later notifications for it find an entry.
                MessageTopic topic = messageTopics.computeIfAbsent(topicId, (id) -> {
                    MessageTopic t = new MessageTopic();
                    t.id = id;
                    return t;
                });
                topic.partitionCount = partCount;
                // Registration runs again on every reload, so a changed count in the table reaches
                // the lock delegate within about a minute.
                broker.getLockPartitionDelegate().registerPartitions(topicId, partCount);
            });
        }
    }

    /**
     * Returns the id after which reads start. Anonymous consumers begin at the topic's current max
     * id and see only newer messages, while grouped consumers begin just before their oldest queue
     * row and fall back to the topic max. Both clamp a negative value to 0.
     */
    public long getConsumeOffset(MessageDestination dest) {
        if (dest.isAnonymousGroup()) {
            long lastId = getOffsetBySql(dest.getNameId(), ungroupingMaxIdSql);
            if (lastId < 0) { // 没有消息，从0开始
                lastId = 0;
            }
            return lastId;
        }
        // Example: with queue ids 41 to 45 for the group, min-1 gives 40, and the id>40 query
        // starts at 41.
        long lastId = getOffsetBySql(dest.getGroupId(), groupingMinIdSql);
        if (lastId < 0) {
            lastId = getOffsetBySql(dest.getNameId(), ungroupingMaxIdSql);
        }
        if (lastId < 0) { // 没有消息，从0开始
            lastId = 0;
        }
        return lastId;
    }

    /**
     * Binds the single parameter and returns the first column of the first row, or -1 only when no
     * row comes back.
     */
    private long getOffsetBySql(int nameId, String sql) {
        return jdbcConn.callStatement(sql, stmt -> {
            stmt.setInt(1, nameId);
            stmt.execute();
            ResultSet set = stmt.getResultSet();
            long result = -1;
            if (set.next()) {
                result = set.getLong(1);
            }
            return result;
        });
    }

}
