package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.actiondispatcher.HostSettings;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's database access: every route goes to one H2 database (setting
 * {@code host.db.url}); the classpath {@code db/schema.sql} scripts run at first use.
 */
public final class DB {

    private static final AtomicLong LAST_ID = new AtomicLong();
    /** Kept open after the schema ran so the embedded database stays open between calls. */
    private static Connection keeper;

    static {
        HostSettings.load();
    }

    private DB() {
    }

    /** Opens a new connection (autocommit); used by {@link TX} for its transactions too. */
    public static synchronized Connection connect() throws SQLException {
        String dataDir = Paths.get(System.getProperty("host.data.dir", "target/hostdata")).toAbsolutePath().toString();
        String url = System.getProperty("host.db.url", "jdbc:h2:file:${host.data.dir}/hostdb;AUTO_SERVER=FALSE")
                .replace("${host.data.dir}", dataDir.replace('\\', '/'));
        if (keeper == null) {
            Connection con = DriverManager.getConnection(url);
            runSchemas(con);
            keeper = con;
        }
        return DriverManager.getConnection(url);
    }

    private static void runSchemas(Connection con) throws SQLException {
        try {
            Enumeration<URL> scripts = DB.class.getClassLoader().getResources("db/schema.sql");
            while (scripts.hasMoreElements()) {
                String text;
                try (InputStream in = scripts.nextElement().openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                StringBuilder sql = new StringBuilder();
                for (String line : text.split("\\R")) {
                    if (!line.trim().startsWith("--")) {
                        sql.append(line).append('\n');
                    }
                }
                try (Statement st = con.createStatement()) {
                    for (String stmt : sql.toString().split(";")) {
                        if (!stmt.isBlank()) {
                            st.execute(stmt);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException("db/schema.sql unreadable", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return run(sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        bind(ps, i + 1, params[i]);
                    }
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Runs the statement once per row, as one batch; a row holds SqlParameters or plain values. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        return run(sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        bind(ps, i + 1, row[i]);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** A fresh id, always larger than any given before (also across runs: it follows the clock). */
    public static long genLongId(String table) {
        return LAST_ID.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis() * 1000));
    }

    private static void bind(PreparedStatement ps, int index, Object param) throws SQLException {
        if (param instanceof SqlParameter p) {
            if (p.getValue() == null) {
                ps.setNull(index, p.getDbType());
            } else {
                ps.setObject(index, p.getValue());
            }
        } else {
            ps.setObject(index, param);
        }
    }

    private interface Work<T> {
        T apply(Connection con) throws Exception;
    }

    /** Uses the thread's transaction connection if there is one, else a connection of its own. */
    private static <T> T run(String sql, Work<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) {
                return work.apply(tx);
            }
            try (Connection con = connect()) {
                return work.apply(con);
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("DB", "SQL failed: " + sql + ": " + e.getMessage()));
        }
    }
}
