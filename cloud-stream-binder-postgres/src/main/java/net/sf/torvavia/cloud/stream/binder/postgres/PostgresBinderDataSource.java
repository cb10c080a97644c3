/*
 * Abstracts how the binder obtains JDBC connections and hands them back after use.
 */
package net.sf.torvavia.cloud.stream.binder.postgres;

import java.sql.Connection;
import java.sql.SQLException;

public interface PostgresBinderDataSource {
	Connection getConnection() throws SQLException;
	void releaseConnection(Connection connection);
}
