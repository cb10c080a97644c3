package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 操作数据连接对象的服务方法接口
 * @param <T>
 */
public interface ConnectionCallable<T> {

    /**
     * 使用提供的数据库连接对象，完成数据操作
     * @param connection
     * @return
     * @throws SQLException
     */
    T call(Connection connection) throws SQLException;
}
