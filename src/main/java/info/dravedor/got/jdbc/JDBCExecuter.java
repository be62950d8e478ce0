/*
 * Wraps a Spring JdbcTemplate built over the given DataSource. Every call lets the template obtain
 * and release the connection, so this class holds no connection itself.
 */
package info.dravedor.got.jdbc;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * JDBC执行器
 */
public class JDBCExecuter {

    private final JdbcTemplate jdbcTemplate;

    public JDBCExecuter(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public void execute(String sql) {
        jdbcTemplate.execute(sql);
    }

    public <T> T query(String sql, ResultSetExtractor<T> resultSetExtractor) {
        return jdbcTemplate.query(sql, resultSetExtractor);
    }

    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> resultSetExtractor) {
        // JdbcTemplate takes the arguments last as varargs, the reverse of this method's order.
        return jdbcTemplate.query(sql, resultSetExtractor, args);
    }

    /**
     * 连接的当前数据库名称
     */
    public String getDatabaseName() {
        // Runs the callback on a connection the template obtains and returns that connection's
        // catalog.
        return jdbcTemplate.execute((ConnectionCallback<String>) Connection::getCatalog);
    }
}
