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
     * 发生中断，delta为错过的消息数
     * @param delta
     */
    void notifyInterrupted(long delta);

}
