/*
 * Callback that runs work on a JDBC statement and returns a result.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.sql.SQLException;
import java.sql.Statement;

public interface StatementCallable<T> {
    public T call(Statement stmt) throws SQLException;
}
