package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import net.sf.torvavia.cloud.stream.binder.postgres.impl.MessageDestination;
import net.sf.torvavia.cloud.stream.binder.postgres.impl.PostgresMessage;

/**
 * 用于通知消息
 *
 */
public interface PostgresMessageConsumer {
    /**
     * 消费者目的地
     * @return
     */
    MessageDestination getDestination();

    /**
     * 授权分区发生改变
     */
    void grantPartitionChange();

    /**
     * 接收到消息
     * @param message
     */
    void notifyMessage(PostgresMessage message);

    /**
     * 发生中断异常，recordId即为最大处理的记录ID
     * @param recordId
     */
    void notifyInterrupted(long recordId);

}
