/*
 * Wraps JDBC access to the binder data source in callback style: callConnection borrows a
 * connection, runs a ConnectionCallable and releases it, and the statement variants create a
 * Statement or PreparedStatement, run the callback and close it. Variants without a Connection
 * argument run inside callConnection, so each callback gets its own borrow. Variants taking a
 * Connection let a caller run several statements on one borrowed connection. Every SQLException
 * reaches callers as an unchecked MessagingBrokerException.
 */
package net.sf.torvavia.cloud.stream.binder.postgres.broker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import net.sf.torvavia.cloud.stream.binder.postgres.PostgresBinderDataSource;

import org.springframework.messaging.MessagingException;

/**
 * 提供JDBC封装操作方法，提供了像SpringJdbcTemplate一控操作
 *
 */
public class JdbcConnection {

    private PostgresBinderDataSource dataSource= null;

    public JdbcConnection(PostgresBinderDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the callback's result. The connection is released in finally whether the callback
     * returns or throws, and a failing getConnection is wrapped the same way.
     */
    public <T> T callConnection(ConnectionCallable<T> call) {
        Connection conn = null;
        try {
            conn = this.dataSource.getConnection();
            return call.call(conn);
        } catch (SQLException e) {
            // SQLException is rethrown unchecked as MessagingBrokerException, so callers need no
            // throws clause.
            throw toMessagingException(e);
        } finally {
            // Any exception from releasing is swallowed, so the caller sees the callback's result
            // or its wrapped error instead of a release failure.
            try {
                this.dataSource.releaseConnection(conn);
            } catch (Exception e) {
            }
        }
    }

    public <T> T callStatement(StatementCallable<T> call) {
        ConnectionCallable<T> connCall = new ConnectionCallable<T> () {
            @Override
            public T call(Connection connection) throws SQLException, MessagingException {
                return callStatement(connection, call);
            }
        };
        return callConnection(connCall);
     }

    /**
     * Uses a connection owned by the caller and leaves it open; only the Statement is closed.
     * SQLExceptions are wrapped here, so the catch in an outer callConnection never sees them.
     */
    public <T> T callStatement(Connection connection,StatementCallable<T> call) {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            return call.call(stmt);
        } catch (SQLException e) {
            throw toMessagingException(e);
        } finally {
            if (stmt != null) {
                try {
                    // A close failure is printed and dropped, so it cannot replace the result or
                    // an exception already on its way out.
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public <T> T callStatement(String sql,PreparedStatementCallable<T> call) {
        ConnectionCallable<T> connCall = new ConnectionCallable<T> () {
            @Override
            public T call(Connection connection) throws SQLException, MessagingException {
                return callStatement(connection, sql,call);
            }
        };
        return callConnection(connCall);
    }

    public <T> T callStatement(Connection connection,String sql,PreparedStatementCallable<T> call) {
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sql);
            return call.call(stmt);
        } catch (SQLException e) {
            throw toMessagingException(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private static MessagingBrokerException toMessagingException(SQLException e) {
        return new MessagingBrokerException(e.getLocalizedMessage(), e);
    }

}
