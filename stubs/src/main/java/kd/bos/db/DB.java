/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Database access of the stand-in platform: one shared in-memory H2 connection (autocommit) holding the
 * module's frm_* tables (frm_schema.sql) and the platform tables (platform_schema.sql), plus id sequences.
 */
public class DB {
    public static final String URL =
            "jdbc:h2:mem:frm;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE";
    private static Connection conn;
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 1000L);

    /** The shared connection; opened (and the schema scripts run) on first use. */
    public static synchronized Connection getConnection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(URL, "sa", "");
                conn.setAutoCommit(true);
                runScript("frm_schema.sql");
                runScript("platform_schema.sql");
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a classpath SQL script (statements separated by ';' at line ends, '--' comments); absent => no-op. */
    public static synchronized void runScript(String classpathResource) {
        String name = classpathResource.startsWith("/") ? classpathResource.substring(1) : classpathResource;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = DB.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(name)) {
            if (in == null) return;
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder cur = new StringBuilder();
            try (Statement st = getConnection().createStatement()) {
                for (String line : text.split("\r?\n")) {
                    String t = line.trim();
                    if (t.isEmpty() || t.startsWith("--")) continue;
                    cur.append(line).append('\n');
                    if (t.endsWith(";")) {
                        st.execute(cur.substring(0, cur.lastIndexOf(";")));
                        cur.setLength(0);
                    }
                }
                if (cur.toString().trim().length() > 0) st.execute(cur.toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("script " + classpathResource + ": " + e.getMessage(), e);
        }
    }

    /** Next id of a sequence; one process-wide increasing sequence serves all names. */
    public static long genLongId(String seqName) {
        return SEQ.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return SEQ.incrementAndGet();
    }

    /** Executes an update/DDL statement with ? parameters; returns the update count. */
    public static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query with ? parameters; rows as maps keyed by lower-case column label (in select order). */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), v instanceof java.sql.Clob ? rs.getString(i) : v);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Lower-case column names of a table, in order; empty if the table does not exist. */
    public static List<String> columns(String table) {
        List<String> cols = new ArrayList<>();
        for (Map<String, Object> r : query("select column_name from information_schema.columns where lower(table_name)=?"
                + " and table_schema='public' order by ordinal_position", List.of(table.toLowerCase()))) {
            cols.add(String.valueOf(r.get("column_name")).toLowerCase());
        }
        return cols;
    }

    public static boolean tableExists(String table) {
        return !columns(table).isEmpty();
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                Object v = params.get(i);
                if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                    v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                } else if (v instanceof Enum) {
                    v = v.toString();
                }
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }
}
