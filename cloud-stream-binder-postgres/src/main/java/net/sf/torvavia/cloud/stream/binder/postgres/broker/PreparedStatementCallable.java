package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 操作数据PreparedStatement命令对象的服务方法接口
 *
 */

public interface PreparedStatementCallable<T> {

    /**
     * 使用提供的查询命令对象，完成数据操作
     * @param stmt
     * @return
     * @throws SQLException
     */
    T call(PreparedStatement stmt) throws SQLException;
}
