/*
 * Base for the per-database schema operations. getInstance picks the implementation from a
 * DatabaseType and hands it the shared JDBCExecuter and DatabaseConfig. Subclasses run their SQL
 * only through the protected execute and query methods, which pass straight to that executer. The
 * abstract members cover existence checks, creating, changing, renaming, dropping and reading
 * tables, columns, array items and indexes, measuring stored values, and mapping types both ways.
 * The static formatTableName is also what the model classes use to turn dotted names into database
 * names.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * 数据库结构操作，每种数据库一个实现，由getInstance按数据库类型创建
 */
public abstract class AbstractDatabase {

    /**
     * getClass() is the runtime class, so each implementation logs under its own name.
     */
    protected final Log log = LogFactory.getLog(getClass());

    private final JDBCExecuter jdbcExecuter;
    private final DatabaseConfig databaseConfig;

    protected AbstractDatabase(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        this.jdbcExecuter = jdbcExecuter;
        this.databaseConfig = databaseConfig;
    }

    /**
     * 按数据库类型创建数据库对象
     *
     * @param databaseType   数据库类型
     * @param jdbcExecuter   JDBC执行器
     * @param databaseConfig 数据库参数配置
     */
    public static AbstractDatabase getInstance(DatabaseType databaseType, JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        // Each of the six DatabaseType constants has a case, so the default only catches a
        // constant without one. A null type throws NullPointerException at the switch.
        switch (databaseType) {
            case MySQL:
                return new MySQLDatabaseImpl(jdbcExecuter, databaseConfig);
            case SQLServer:
                return new SQLServerDatabaseImpl(jdbcExecuter, databaseConfig);
            case PostgreSQL:
                return new PostgreSQLDatabaseImpl(jdbcExecuter, databaseConfig);
            case OpenGauss:
                return new OpenGaussDatabaseImpl(jdbcExecuter, databaseConfig);
            case KingBase:
                return new Kingbase8DatabaseImpl(jdbcExecuter, databaseConfig);
            case DM:
                return new DMDatabaseImpl(jdbcExecuter, databaseConfig);
            default:
                throw new IllegalArgumentException(String.format("不支持的数据库类型【%s】", databaseType));
        }
    }

    /**
     * 存储名称：最后一个"."换成"$"，之前的"."换成"_"，如a.b.c为a_b$c
     */
    public static String formatTableName(String name) {
        // Null and dotless names pass through untouched.
        if (name == null || !name.contains(".")) {
            return name;
        }
        // Only the part before the last dot is rewritten. A trailing dot, as in "a.", gives "a$",
        // and a leading one, as in ".a", gives "$a".
        String namespace = name.substring(0, name.lastIndexOf("."));
        return namespace.replace(".", "_") + "$" + name.substring(name.lastIndexOf(".") + 1);
    }

    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    /**
     * 连接的当前数据库名称
     */
    public String getDatabaseName() {
        // Each call asks a connection for its catalog, so it reflects the connection in use rather
        // than a cached value.
        return jdbcExecuter.getDatabaseName();
    }

    protected void execute(String sql) {
        jdbcExecuter.execute(sql);
    }

    /**
     * The args overload binds values as statement parameters instead of splicing them into the
     * SQL.
     */
    protected <T> T query(String sql, ResultSetExtractor<T> resultSetExtractor) {
        return jdbcExecuter.query(sql, resultSetExtractor);
    }

    protected <T> T query(String sql, Object[] args, ResultSetExtractor<T> resultSetExtractor) {
        return jdbcExecuter.query(sql, args, resultSetExtractor);
    }

    /**
     * 数据库索引名称，各数据库可加前缀
     */
    public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
        // This default ignores both ids and returns indexName unchanged; in DM's test the same
        // call with table id "ba.acct" yields "ba_acct#IdxCode".
        return indexName;
    }

    /**
     * 标识符是否区分大小写
     */
    public boolean isIdentifierCS() {
        return true;
    }

    public abstract DatabaseType getDatabaseType();

    public abstract List<String> readerTableNames();

    protected abstract List<String> readTableNames();

    public abstract boolean exitDatabase(String databaseName);

    public abstract void createDatabase(String databaseName);

    public abstract void createTable(Table table);

    public abstract void createColumn(TableField tableColumn, TableField beforeColumn);

    public abstract void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn);

    public abstract void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn);

    public abstract void createIndex(TableIndex tableIndex);

    public abstract void changeColumn(TableField tableColumn);

    public abstract void changeColumn(TableField.ArrayItem arrayItem);

    public abstract void renameTable(String sourceName, String targetName);

    public abstract void renameColumn(TableField tableColumn, String targetColumnName);

    public abstract void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName);

    public abstract void synchronizeColumnOrder(Table table);

    public abstract void dropTable(String tableName);

    public abstract void dropColumn(TableField column);

    public abstract void dropColumn(String tableName, String columnName);

    public abstract void dropColumn(TableField.ArrayItem arrayItem);

    public abstract void dropIndex(TableIndex index);

    public abstract void dropIndex(String tableName, String indexName);

    public abstract Table readerTable(String tableName);

    public abstract TableField readerColumn(String tableName, String columnName);

    public abstract TableIndex readerIndex(String tableName, String indexName);

    public abstract boolean exitTable(String tableName);

    public abstract boolean exitColumn(String tableName, String columnName);

    public abstract boolean exitIndex(TableIndex index);

    public abstract boolean exitIndex(String tableName, String indexName);

    /**
     * In the DM test these return the longest text length in a column and the most decimal places
     * stored, as whole counts.
     */
    public abstract int maximumLength(String tableName, String columnName);

    public abstract int maximumScale(String tableName, String columnName);

    public abstract GOTDataType getGOTDataType(String columnType);

    public abstract String getColumnDataType(TableField field, TableField.ArrayItem arrayItem);
}
