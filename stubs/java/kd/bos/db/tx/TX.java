package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Stand-in for the host platform's transactions: each is a connection bound to the thread until closed. */
public final class TX {

    private static final ThreadLocal<Deque<Connection>> BOUND = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Starts a new transaction on this thread; DB calls of the thread use it until the handle closes. */
    public static TXHandle requiresNew() {
        try {
            Connection con = DB.connect();
            con.setAutoCommit(false);
            BOUND.get().push(con);
            return new TXHandle(con);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("DB", "cannot start transaction: " + e.getMessage()));
        }
    }

    /** The connection of this thread's innermost open transaction, or null; read by {@link DB}. */
    public static Connection current() {
        return BOUND.get().peek();
    }

    static void unbind(Connection con) {
        BOUND.get().remove(con);
    }
}
