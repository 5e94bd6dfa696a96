package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Stand-in for the host platform's transaction handle: closing it commits and unbinds the transaction. */
public class TXHandle implements AutoCloseable {

    private final Connection connection;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
        TX.unbind(connection);
        try (Connection con = connection) {
            con.commit();
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("DB", "commit failed: " + e.getMessage()));
        }
    }
}
