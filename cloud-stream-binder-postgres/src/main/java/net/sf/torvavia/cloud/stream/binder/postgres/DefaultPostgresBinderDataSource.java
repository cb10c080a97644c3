package net.sf.torvavia.cloud.stream.binder.postgres;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Takes each connection from the application's DataSource and closes it on release, which gives a
 * pooled connection back to its pool.
 */
public class DefaultPostgresBinderDataSource implements PostgresBinderDataSource {

	private DataSource dataSource;

	public DefaultPostgresBinderDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public void releaseConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

}
