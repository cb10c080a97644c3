/*
 * Performs the broker's database writes through JdbcConnection, using SQL built once from the
 * configured table names. insertMessage stores a serialized message and, when needed, raises the
 * topic's stored partition count and reports the new count to LockPartitionDelegate.
 * acknowledgeMessage deletes or requeues a queue row. getNameId resolves a name to its row id by
 * inserting it or looking it up on one connection.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderProperties;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessage;

import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;

/**
 * 拓展数据库操作方法
 */
public class ModifyMessageDelegate {


    private MessageBroker broker;

    private String insertMessageSql;

    private String insertPartitionSql;

    private String insertNameSql;

    private String queryNameSql;

    private String deleteQueueMessageSql;

    private String requeueQueueMessageSql;


    private JdbcConnection jdbcConn;

    public ModifyMessageDelegate(PostgresBinderProperties binderProperties, MessageBroker broker, JdbcConnection jdbcConn) {

        this.broker = broker;
        this.jdbcConn = jdbcConn;

        this.insertMessageSql = "INSERT INTO " + binderProperties.getMessageTable() +
                "(topic,partition,encode,message) VALUES(?,?,?,?) RETURNING id;";

        // Upsert that only grows the count: a stored cnt of 4 stays 4 when 3 is written and
        // becomes 6 when 6 is written.
        this.insertPartitionSql = "INSERT INTO " + binderProperties.getPartitionTable() +
                "(topic,cnt) VALUES(?,?) ON CONFLICT(topic) DO UPDATE set cnt=CASE WHEN excluded.cnt>" + binderProperties.getPartitionTable() + ".cnt" +
                " THEN excluded.cnt ELSE " + binderProperties.getPartitionTable() + ".cnt END;";

        // When fullname already exists, DO NOTHING returns no row, and getNameId then falls back
        // to the select.
        this.insertNameSql = "INSERT INTO " + binderProperties.getNameTable() +
                "(name,kind,parent,fullname) VALUES(?,?,?,?) ON CONFLICT (fullname)  DO NOTHING RETURNING id ;";

        this.queryNameSql = "SELECT id FROM " + binderProperties.getNameTable() + " WHERE fullname=?;";

        this.deleteQueueMessageSql = "DELETE FROM " + binderProperties.getQueueTable() + " WHERE id=? ;";

        // Requeue deletes the row and reinserts its grp and msg as a fresh row, in one statement.
        this.requeueQueueMessageSql = "WITH delete_rows AS ( " +
                "DELETE FROM " + binderProperties.getQueueTable() +
                " WHERE id=? RETURNING * ) INSERT INTO " + binderProperties.getQueueTable() +
                "(grp,msg) ( SELECT grp,msg FROM delete_rows );";
    }

    public void insertMessage(int topicId, Message<?> message) {

        Integer partition = (Integer) message.getHeaders().get("scst_partition");
        byte[] msg = Serialization.serialize(message);

        // A message without the scst_partition header goes to partition 0. Partition 2 needs a
        // count of 3, because the count is one past the highest index.
        int partIndex = partition != null ? partition.intValue() : 0;
        int partCount = partIndex + 1;

        this.jdbcConn.callStatement(insertMessageSql, stmt -> {
            stmt.setInt(1, topicId);
            stmt.setInt(2, partIndex);
            stmt.setString(3, Serialization.ENCODING);
            stmt.setBytes(4, msg);
            stmt.execute();
            return null;
        });
        MessageTopic topic = broker.getMessageTopics().get(topicId);
        // The upsert is skipped only when a local topic already knows enough partitions. With no
        // local consumer the topic is null, so the upsert always runs.
        if (topic != null && topic.partitionCount >= partCount){
            return;
        }

        this.jdbcConn.callStatement(insertPartitionSql, stmt -> {
            stmt.setInt(1, topicId);
            stmt.setInt(2, partCount);
            stmt.execute();
            return null;
        });

        // after insert partitionCount to handler, sync to partition coordinator service
        broker.getLockPartitionDelegate().registerPartitions(topicId,partCount);
    }

    public void acknowledgeMessage(PostgresMessage message, AcknowledgmentCallback.Status status) {
        // Anonymous-group messages are acknowledged without touching the queue table.
        if (message.getConsumerDestination().isAnonymousGroup()) {
            return;
        }
        // REQUEUE puts the row back in the queue; any other status deletes it.
        jdbcConn.callStatement((AcknowledgmentCallback.Status.REQUEUE == status) ? requeueQueueMessageSql : deleteQueueMessageSql, stmt -> {
            stmt.setLong(1, message.getRecordId());
            stmt.execute();
            return null;
        });

    }

    public int getNameId(String name, String kind, int parent) {
        ConnectionCallable<Integer> call = new ConnectionCallable<Integer>() {
            @Override
            public Integer call(Connection connection) throws SQLException {

                // parent 5, kind "k" and name "n" give the full name "5:k:n", the unique key the
                // insert conflicts on and the select looks up.
                String fullName = parent + ":" + kind + ":" + name;
                int nameId = jdbcConn.callStatement(connection, insertNameSql, stmt -> {
                    stmt.setString(1, name);
                    stmt.setString(2, kind);
                    stmt.setInt(3, parent);
                    stmt.setString(4, fullName);
                    stmt.execute();
                    ResultSet set = stmt.getResultSet();
                    int id = -1;
                    if (set.next()) {
                        id = set.getInt(1);
                    }
                    return id;
                });

                // -1 means the insert hit an existing fullname, so the id is read by fullname on
                // the same connection.
                if (nameId == -1) {
                    nameId = jdbcConn.callStatement(connection, queryNameSql, stmt -> {
                        stmt.setString(1, fullName);
                        ResultSet set = stmt.executeQuery();
                        set.next();
                        return set.getInt(1);

                    });
                }
                return nameId;
            }

        };
        // Both statements share one borrowed connection, which is released once after the lookup.
        return jdbcConn.callConnection(call);
    }


}
