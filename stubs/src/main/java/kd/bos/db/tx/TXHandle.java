package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's transaction handle: one connection per route, opened on first use
 * with auto-commit off; close() commits, or rolls back after markRollback().
 */
public class TXHandle {

    private final Map<String, Connection> connections = new HashMap<>();

    private boolean rollback;

    private boolean closed;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.remove(this);
        SQLException failure = null;
        for (Connection connection : connections.values()) {
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw new KDBizException(failure, new ErrorCode("tx", failure.getMessage()));
        }
    }

    Connection connection(String routeKey) {
        return connections.computeIfAbsent(routeKey, key -> {
            Connection connection = DB.openConnection(key);
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new KDBizException(e, new ErrorCode("tx", e.getMessage()));
            }
            return connection;
        });
    }
}
