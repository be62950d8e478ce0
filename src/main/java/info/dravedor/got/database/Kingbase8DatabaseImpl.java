/*
 * Runs the schema layer's database-specific reads and DDL against a catalog made of sys_class,
 * sys_index, sys_attribute, sys_database and sys_namespace, plus information_schema. The
 * constructor looks up the connection's current database and schema names and their object ids
 * once. Later queries filter by those four fields, so all reads and DDL act on that one schema.
 * Write methods build DDL strings from the Table, TableField and TableIndex models and pass them
 * to execute. Read methods run catalog queries through query with ResultSetExtractor callbacks to
 * rebuild those models, and index names carry an encoded table id that getDBIndexName writes and
 * the readers parse back.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class Kingbase8DatabaseImpl extends AbstractDatabase {

    /**
     * The four values are set once in the constructor and never changed afterwards. The names feed
     * the information_schema filters and the DDL qualifiers, while the OIDs feed the sys_class
     * filters, so a schema switch on the connection after construction is not reflected here.
     */
    private String current_database_name;  //当前数据库名称
    private Integer current_database_oid;  //当前数据库OID标识
    private String current_schema_name;   //当前模式
    private Integer current_schema_oid; //当前模式OID标识


    /**
     * Order matters here: each OID lookup binds the name fetched just before it. A blank name
     * aborts construction with a RuntimeException, but an OID query that finds no row leaves its
     * field null.
     */
    public Kingbase8DatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);
        // Each lookup uses an anonymous extractor that returns the first column of the first row,
        // or null when the query yields no rows.
        current_database_name = query("SELECT current_database()", new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
                return null;
            }
        });
        if (StringUtils.isBlank(current_database_name)) {
            throw new RuntimeException("获取数据库连接当前数据库名称错误");
        }
        current_database_oid = query("SELECT oid FROM sys_database WHERE datname=?", new Object[]{current_database_name}, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return null;
            }
        });
        current_schema_name = query("SELECT current_schema()", new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
                return null;
            }
        });
        if (StringUtils.isBlank(current_schema_name)) {
            throw new RuntimeException("获取数据库连接当前模式名称错误");
        }
        current_schema_oid = query("SELECT oid FROM sys_namespace WHERE nspname=?", new Object[]{current_schema_name}, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return null;
            }
        });

    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.KingBase;
    }

    @Override
    public List<String> readerTableNames() {
        return readTableNames();
    }

    @Override
    public boolean exitDatabase(String databaseName) {
        // Counts sys_database rows with exactly this name; true for a count above zero, false also
        // when no count row comes back.
        return query("SELECT COUNT(*) FROM sys_database WHERE datname=?", new Object[]{databaseName}, rs -> {
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        });
    }

    @Override
    public boolean exitColumn(String tableName, String columnName) {
        // Filters on the cached catalog and schema names as well as on table and column, so a
        // same-named column in another schema is not counted; the names are bound exactly as
        // passed.
        return query("SELECT COUNT(*) FROM information_schema .COLUMNS WHERE table_catalog=? AND table_schema=? AND table_name=? AND column_name=?",
                new Object[]{current_database_name, current_schema_name, tableName, columnName}, rs -> {
                    if (rs.next()) {
                        return rs.getInt(1) != 0;
                    }
                    return false;
                });
    }

    @Override
    public boolean exitIndex(String tableName, String indexName) {
        // Joins the index's sys_class row to sys_index and then to its table's sys_class row. It
        // requires the index to be in the current schema OID, with the table of relkind r and the
        // index of relkind i; the char literals are bound as parameters for those relkind columns.
        return query("SELECT COUNT(*) FROM sys_class c " +
                "\tINNER JOIN sys_index i ON c.oid=i.indexrelid " +
                "\tINNER JOIN sys_class t ON i.indrelid=t.oid  " +
                " WHERE c.relnamespace = ? AND t.relkind=? AND t.relname=? AND c.relkind=? AND  c.relname=?",
                new Object[]{current_schema_oid, 'r', tableName, 'i', indexName}, rs -> {
                    if (rs.next()) {
                        return rs.getInt(1) != 0;
                    }
                    return false;
                });
    }

    @Override
    public void createDatabase(String databaseName) {
        // Always throws, so the target database must already exist before this class is used.
        throw new ERPException("金仓数据库暂不支持主动创建数据库");
    }

    @Override
    public void createTable(Table table) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Table and column names are wrapped in double quotes, so they are kept exactly as the
        // model gives them.
        sqlBuilder.append(String.format("CREATE TABLE \"%s\" (", table.getDBTableName()));
        for (int i = 0; i < table.getTableFields().size(); i++) {
            TableField tableField = table.getTableFields().get(i);
            // A component field becomes several columns, one per array item, joined by commas with
            // no comma before the first.
            if (tableField.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
                for (int j = 0; j < arrayItems.size(); j++) {
                    if (j > 0) {
                        sqlBuilder.append(",");
                    }
                    sqlBuilder.append(getColumnDefineClause(tableField, arrayItems.get(j)));
                }
            } else {
                sqlBuilder.append(getColumnDefineClause(tableField, null));
            }
            // Every field's definition ends in a comma, which is consumed by the PRIMARY KEY
            // constraint always appended below. The table therefore needs a primary index: a null
            // from getPrimaryIndex would throw inside getDBIndexName.
            sqlBuilder.append(",");
        }
        TableIndex primaryIndex = table.getPrimaryIndex();
        // With index fields id and code this yields CONSTRAINT "name" PRIMARY KEY ("id","code")
        // ENABLE VALIDATE, and the closing parenthesis follows.
        sqlBuilder.append(String.format("CONSTRAINT \"%s\" PRIMARY KEY (%s) ENABLE VALIDATE",
                getDBIndexName(primaryIndex), primaryIndex.getDBIndexFields().stream().map(name -> "\"" + name + "\"").collect(Collectors.joining(","))));
        sqlBuilder.append(")");
        String sql = sqlBuilder.toString();
        execute(sql);
        // Secondary indexes are created only after CREATE TABLE has run, because they need the
        // table. The primary index is filtered out because the constraint above already created
        // it.
        table.getTableIndexs().stream().filter(tableIndex -> !tableIndex.isPrimarykey()).forEach(this::createIndex);
    }

    /**
     * 返回字段定义子句
     *
     * @param tableField 数据表字段
     * @param arrayItem  (可空)数组项
     * @return 字段定义子句
     */
    private String getColumnDefineClause(TableField tableField, TableField.ArrayItem arrayItem) {
        StringBuilder clauseBuilder = new StringBuilder();
        // Component columns are always character columns of the item's length, default to an empty
        // string and are never null. They are named by joining the field and item names with an
        // underscore, so field addr with item city gives "addr_city".
        if (tableField.getDataType() == GOTDataType.Component) {
            Objects.requireNonNull(arrayItem, "维度项为空");
            clauseBuilder.append(String.format("\"%s_%s\" %s", tableField.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableField, arrayItem)));
            clauseBuilder.append(" ").append("DEFAULT ''");
            clauseBuilder.append(" ").append("NOT NULL");
        } else {
            clauseBuilder.append(String.format("\"%s\" %s", tableField.getDBFieldName(), getColumnDataType(tableField, null)));
            if (tableField.isAutoIncrement()) {
                clauseBuilder.append(" AUTO_INCREMENT");
            }
            // Only date, time, datetime, blob and clob columns honour isAllowNull; every other
            // type is forced NOT NULL and relies on the default added below.
            if (tableField.getDataType().equals(GOTDataType.Date) || tableField.getDataType().equals(GOTDataType.Time) ||
                    tableField.getDataType().equals(GOTDataType.DateTime) || tableField.getDataType().equals(GOTDataType.Blob) ||
                    tableField.getDataType().equals(GOTDataType.Clob)) {
                if (tableField.isAllowNull()) {
                    clauseBuilder.append(" NULL");
                } else {
                    clauseBuilder.append(" NOT NULL");
                }
            } else {
                clauseBuilder.append(" NOT NULL");
            }
            // String columns default to the empty string; Long, Decimal, Enum and Boolean default
            // to 0 unless they are auto-increment; the temporal and large-object types get no
            // default. For example, a String field name of length 50 yields "name" CHARACTER
            // VARYING(50 char) NOT NULL DEFAULT ''.
            if (tableField.getDataType() == GOTDataType.String) {
                clauseBuilder.append(" ").append("DEFAULT ''");
            } else if ((tableField.getDataType() == GOTDataType.Long
                    || tableField.getDataType() == GOTDataType.Decimal
                    || tableField.getDataType() == GOTDataType.Enum
                    || tableField.getDataType() == GOTDataType.Boolean) && !tableField.isAutoIncrement()) {
                clauseBuilder.append(" ").append("DEFAULT 0");
            }
        }
        return clauseBuilder.toString();
    }

    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
        // The beforeColumn argument is not used. A component field is split into one ALTER per
        // array item through the ArrayItem overload.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                createColumn(arrayItems.get(j), (TableField) null);
            }
        } else {
            StringBuilder sqlBuilder = new StringBuilder();
            // The definition is wrapped in parentheses after ADD COLUMN. The table name is not
            // qualified with the schema here, unlike in the drop and rename statements.
            sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD COLUMN(", tableColumn.getDBTableName()));
            sqlBuilder.append(getColumnDefineClause(tableColumn, null));
            sqlBuilder.append(")");
            execute(sqlBuilder.toString());
        }
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
        // Adds one array-item column whose name and type come from getColumnDefineClause using the
        // owning field; the position argument is not used.
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableField = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD COLUMN(", tableField.getDBTableName()));
        sqlBuilder.append(getColumnDefineClause(tableField, arrayItem));
        sqlBuilder.append(")");
        execute(sqlBuilder.toString());
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
        // Delegates with no position, so both ArrayItem overloads end in the same ADD COLUMN
        // statement.
        createColumn(arrayItem, (TableField) null);
    }

    @Override
    public void createIndex(TableIndex tableIndex) {
        StringBuilder sqlBuilder = new StringBuilder();
        // A primary index is added as a table constraint, and any other index becomes a B-tree
        // index. UNIQUE is inserted only when isUnique is true; otherwise the format fills in an
        // empty word, which is just extra whitespace. Column names are double-quoted and
        // comma-joined in the order getDBIndexFields returns them.
        if (tableIndex.isPrimarykey()) {
            sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" PRIMARY KEY (%s) ENABLE VALIDATE;",
                    tableIndex.getDBTableName(), getDBIndexName(tableIndex), tableIndex.getDBIndexFields().stream().map(name -> "\"" + name + "\"").collect(Collectors.joining(","))));
        } else {
            sqlBuilder.append(String.format("CREATE %s INDEX \"%s\" ON \"%s\"    USING BTREE (%s)", tableIndex.isUnique() ? "UNIQUE" : "",
                    getDBIndexName(tableIndex), tableIndex.getDBTableName(),
                    tableIndex.getDBIndexFields().stream().map(name -> "\"" + name + "\"").collect(Collectors.joining(","))));

        }

        String sql = sqlBuilder.toString();
        execute(sql);
    }


    private String getDBIndexName(TableIndex index) {
        // An index without a table id keeps its plain model name. Otherwise the name encodes the
        // table id so the readers can recover it: table id a.b with DB index name idx gives
        // I_a_b#idx.
        if (index.getTableId() == null) {
            return index.getIndexName();
        } else {
            return "I_" + index.getTableId().replace(".", "_") + "#" + index.getDBIndexName();
        }
    }

    @Override
    public void dropTable(String tableName) {
        // Dropping a missing table is a silent no-op because of this existence check.
        if (exitTable(tableName)) {
            String sql = String.format("DROP TABLE \"%s\"", tableName);
            execute(sql);
        }
    }

    @Override
    public void dropColumn(TableField column) {
        // A component field drops each of its array-item columns in turn; any other field drops
        // its single column by table and field name.
        if (column.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                dropColumn(arrayItems.get(j));
            }
        } else {
            dropColumn(column.getDBTableName(), column.getDBFieldName());
        }
    }

    @Override
    public void dropColumn(TableField.ArrayItem arrayItem) {
        // Rebuilds the field_item column name that getColumnDefineClause used when the column was
        // added.
        dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s",
                arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
    }

    @Override
    public void dropColumn(String tableName, String columnName) {
        // Existence is checked first, so a missing column is ignored; the DROP itself is qualified
        // with the cached schema name.
        if (exitColumn(tableName, columnName)) {
            execute(String.format("ALTER TABLE \"%s\".\"%s\" DROP COLUMN \"%s\"", current_schema_name, tableName, columnName));
        }
    }

    @Override
    public void dropIndex(TableIndex index) {
        dropIndex(index.getDBTableName(), getDBIndexName(index));
    }

    @Override
    public void dropIndex(String tableName, String indexName) {
        // Missing indexes are ignored. The DROP INDEX statement names only the index, without its
        // table or schema.
        if (!exitIndex(tableName, indexName)) {
            return;
        }
        execute(String.format("DROP INDEX \"%s\"", indexName));
    }

    @Override
    public void renameTable(String sourceName, String targetName) {
        // A missing source table raises IllegalArgumentException. When the two names are equal
        // ignoring case, the table is renamed twice through a temporary name, e.g. Orders becomes
        // Orders followed by System.nanoTime digits and then ORDERS. Both recursive calls take the
        // else branch, because the temporary name carries extra digits, so the recursion stops
        // after one level.
        if (!exitTable(sourceName)) {
            throw new IllegalArgumentException(String.format("数据库模式【%s】不存在表【%s】", current_schema_name, sourceName));
        }
        if (sourceName.equalsIgnoreCase(targetName)) {
            String tempName = null;
            // Builds a fresh temporary name on each try and waits 100 ms while a table of that
            // name exists. An interrupt during the wait ends the rename with a RuntimeException.
            while (exitTable(tempName = sourceName + System.nanoTime())) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(String.format("数据库模式【%s】表【%s】重命名错误", current_schema_name, sourceName));
                }
            }
            renameTable(sourceName, tempName);
            renameTable(tempName, targetName);
        } else {
            execute(String.format("ALTER TABLE \"%s\".\"%s\" RENAME TO \"%s\"", current_schema_name, sourceName, targetName));
        }
    }

    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
        // For a component field, each array-item column is renamed to targetColumnName_itemName:
        // item names stay the same and only the field part changes.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (TableField.ArrayItem arrayItem : arrayItems) {
                renameColumn(arrayItem, targetColumnName, arrayItem.getItemName());
            }
        } else {
            String sql = String.format("ALTER TABLE \"%s\".\"%s\" RENAME COLUMN \"%s\" TO \"%s\"",
                    current_schema_name, tableColumn.getDBTableName(), tableColumn.getDBFieldName(), targetColumnName);
            execute(sql);
        }
    }

    @Override
    public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        TableField tableColumn = arrayItem.getTableField();
        // The old name joins the owning field's DB name and the item's name; the new name joins
        // the two target arguments; both use an underscore.
        String sql = String.format("ALTER TABLE \"%s\".\"%s\" RENAME COLUMN \"%s_%s\" TO \"%s_%s\"",
                current_schema_name, tableColumn.getDBTableName(), tableColumn.getDBFieldName(), arrayItem.getItemName(),
                targetColumnName, targetArrayItemName);
        execute(sql);
    }

    @Override
    public void changeColumn(TableField tableColumn) {
        // Restates the whole column with MODIFY COLUMN using the same definition clause as
        // creation, so type, nullability and default are all resent. Component fields are handled
        // per array item.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (TableField.ArrayItem arrayItem : arrayItems) {
                changeColumn(arrayItem);
            }
        } else {
            String sql = String.format("ALTER TABLE \"%s\".\"%s\" MODIFY COLUMN %s", current_schema_name, tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, null));
            execute(sql);
        }
    }

    @Override
    public void changeColumn(TableField.ArrayItem arrayItem) {
        TableField tableColumn = arrayItem.getTableField();
        String sql = String.format("ALTER TABLE \"%s\".\"%s\" MODIFY COLUMN %s", current_schema_name, tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, arrayItem));
        execute(sql);
    }

    /**
     * Has an empty body, so column order is left unchanged.
     */
    @Override
    public void synchronizeColumnOrder(Table table) {
    }

    @Override
    public int maximumLength(String tableName, String columnName) {
        // Returns the longest stored string length in the column. MAX over an empty table or only
        // nulls is SQL NULL, which getInt reads as 0, and the no-row branch also gives 0. Column
        // and table names are formatted into the SQL, not bound as parameters.
        String sql = String.format("SELECT MAX(CHARACTER_LENGTH(\"%s\")) FROM \"%s\".\"%s\"", columnName, current_schema_name, tableName);
        return query(sql, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
    }

    @Override
    public int maximumScale(String tableName, String columnName) {
        // This measures the number of decimal places actually used. The fractional part (value -
        // FLOOR) is turned into text, the zeros that the column's scale pads it with are trimmed,
        // "0." is removed, and the longest result counts. For example, 12.345 gives 0.345, then
        // "345", so the scale is 3. Rows with no fractional part are left out by c > 0.
        String sql = String.format("SELECT MAX(CHARACTER_LENGTH(REPLACE(TRIM(TRAILING '0' FROM CAST(c AS VARCHAR)), '0.',''))) FROM (SELECT (\"%s\" - FLOOR(\"%s\")) AS c FROM \"%s\".\"%s\") t WHERE c > 0",
                columnName, columnName, current_schema_name, tableName);
        // As in maximumLength, a NULL maximum, which occurs when no row has a fractional part,
        // comes back as 0 from getInt.
        return query(sql, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
    }

    @Override
    public GOTDataType getGOTDataType(String columnType) {
        // Matching ignores case. Any type name not listed throws IllegalArgumentException, and
        // inside readerTable or readerColumn that aborts the whole read.
        if ("varchar".equalsIgnoreCase(columnType) || "character varying".equalsIgnoreCase(columnType)) {
            return GOTDataType.String;
        } else if ("bigint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Long;
        } else if ("numeric".equalsIgnoreCase(columnType)) {
            return GOTDataType.Decimal;
        } else if ("date".equalsIgnoreCase(columnType)) {
            return GOTDataType.Date;
        } else if ("time without time zone".equalsIgnoreCase(columnType)) {
            return GOTDataType.Time;
        } else if ("timestamp without time zone".equalsIgnoreCase(columnType)) {
            return GOTDataType.DateTime;
        } else if ("tinyint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Boolean;
        } else if ("smallint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Enum;
        } else if ("text".equalsIgnoreCase(columnType)) {
            return GOTDataType.Clob;
        } else if ("bytea".equalsIgnoreCase(columnType)) {
            return GOTDataType.Blob;
        } else {
            throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
        }
    }

    @Override
    public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
        // Decimal always uses precision 38 with the field's scale, so scale 4 gives DECIMAL(38,4);
        // string lengths are counted in characters. A component type needs a non-null arrayItem
        // whose own type is String; any other item type, or an unlisted model type, throws.
        GOTDataType dataType = field.getDataType();
        if (dataType == GOTDataType.String) {
            return String.format("CHARACTER VARYING(%s char)", field.getMax_length());
        } else if (dataType == GOTDataType.Long) {
            return "bigint";
        } else if (dataType == GOTDataType.Decimal) {
            return String.format("DECIMAL(38,%s)", field.getScale());
        } else if (dataType == GOTDataType.Date) {
            return "date";
        } else if (dataType == GOTDataType.Time) {
            return "time (0) WITHOUT time ZONE";
        } else if (dataType == GOTDataType.DateTime) {
            return "timestamp (0) WITHOUT time ZONE";
        } else if (dataType == GOTDataType.Boolean) {
            return "tinyint";
        } else if (dataType == GOTDataType.Enum) {
            return "smallint";
        } else if (dataType == GOTDataType.Component) {
            if (arrayItem.getDataType() == GOTDataType.String) {
                return String.format("CHARACTER VARYING(%s char)", arrayItem.getMax_length());
            } else {
                throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
            }
        } else if (dataType == GOTDataType.Blob) {
            return "BLOB";
        } else if (dataType == GOTDataType.Clob) {
            return "CLOB";
        } else {
            throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
        }

    }

    @Override
    public Table readerTable(String tableName) {
        // Returns null for ignored tables, for tables not found in the current schema, and for
        // those that information_schema does not list as a BASE TABLE. Otherwise it builds the
        // Table from the name row, the columns in ordinal order, and the indexes with their
        // columns resolved by attribute number.
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        if (!exitTable(tableName)) {
            return null;
        }

        // Repeats the existence test against information_schema and takes the table name from the
        // returned row, not from the argument.
        Table table = query("SELECT table_name AS TABLE_NAME FROM information_schema.tables WHERE table_catalog = ? AND table_schema = ? AND table_type = ? AND table_name = ?",
                new Object[]{current_database_name, current_schema_name, "BASE TABLE", tableName}, new ResultSetExtractor<Table>() {
                    @Override
                    public Table extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        if (!resultSet.next()) {
                            return null;
                        }
                        Table table = new Table();
                        table.setTableName(resultSet.getString("TABLE_NAME"));
                        return table;
                    }
                });

        if (table == null) {
            return null;
        }

        // When data_type is USER-DEFINED the query returns udt_name instead, so getGOTDataType
        // sees the underlying type name. Length is read only for strings, and precision and scale
        // only for decimals.
        List<TableField> tableFields = query(
                "SELECT table_name, column_name, CASE WHEN data_type=? THEN udt_name ELSE data_type END, character_maximum_length, numeric_precision, numeric_scale, is_nullable, column_default FROM information_schema .COLUMNS WHERE table_catalog=? AND table_schema=? AND table_name=? ORDER BY ordinal_position ASC",
                new Object[]{"USER-DEFINED", current_database_name, current_schema_name, tableName}, new ResultSetExtractor<List<TableField>>() {
                    @Override
                    public List<TableField> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        List<TableField> tableFields = new ArrayList<>();
                        while (resultSet.next()) {
                            TableField tableField = new TableField();
                            tableField.setTableName(resultSet.getString(1));
                            tableField.setFieldName(resultSet.getString(2));
                            tableField.setDataType(getGOTDataType(resultSet.getString(3)));
                            if (tableField.getDataType() == GOTDataType.String) {
                                tableField.setMax_length(resultSet.getInt(4));
                            } else if (tableField.getDataType() == GOTDataType.Decimal) {
                                tableField.setPrecision(resultSet.getInt(5));
                                tableField.setScale(resultSet.getInt(6));
                            }
                            tableField.setAllowNull(resultSet.getBoolean(7));
                            String expression = resultSet.getString(8);
                            // A string default first loses its last nine characters. A remainder
                            // of exactly '' then becomes the empty string, and any other remainder
                            // loses its first and last characters, so 'abc' gives abc. Other types
                            // keep the expression text unchanged, null included.
                            if (tableField.getDataType() == GOTDataType.String) {
                                expression = expression.substring(0, expression.length() - 9);
                                tableField.setDefaultValue("''".equals(expression) ? "" : expression.substring(1, expression.length() - 1));
                            } else {
                                tableField.setDefaultValue(expression);
                            }
                            tableFields.add(tableField);
                        }
                        return tableFields;
                    }
                });
        table.addAllTableField(tableFields);

        // Returns one row per index of the named table in the current schema. Column 1 is the
        // table OID, used below to look up column names, and column 7 is indkey.
        List<TableIndex> tableIndexs = query("SELECT t.oid, t.relname, c.oid, c.relname, i.indisunique, i.indisprimary, i.indkey " +
                "FROM sys_class c INNER JOIN sys_index i ON c.oid=i.indexrelid " +
                "LEFT JOIN sys_class t ON i.indrelid=t.oid " +
                "WHERE c.relnamespace=? AND c.relkind=? AND t.relkind=? AND t.relname=?", new Object[]{current_schema_oid, 'i', 'r', tableName}, new ResultSetExtractor<List<TableIndex>>() {
            @Override
            public List<TableIndex> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                List<TableIndex> tableIndexs = new ArrayList<>();
                while (resultSet.next()) {
                    TableIndex tableIndex = new TableIndex();
                    tableIndex.setTableName(resultSet.getString(2));
                    String indexName = resultSet.getString(4);
                    // A name containing # is taken as one built by getDBIndexName. The two
                    // characters before the table id are skipped and underscores turn back into
                    // dots, so I_a_b#idx gives table id a.b and index name idx.
                    if (indexName.indexOf("#") != -1) {
                        tableIndex.setTableId(indexName.substring(2, indexName.indexOf("#")).replace("_", "."));
                        tableIndex.setIndexName(indexName.substring(indexName.indexOf("#") + 1));
                    } else {
                        tableIndex.setIndexName(indexName);
                    }
                    tableIndex.setUnique(resultSet.getBoolean(5));
                    tableIndex.setPrimarykey(resultSet.getBoolean(6));
                    // A nested query per index maps each attribute number, as text, to its column
                    // name for this table, while the outer result set is still open.
                    Map<String, String> columnNumMap = query("SELECT attnum, attname FROM sys_attribute a WHERE a.attrelid = ?", new Object[]{resultSet.getInt(1)}, rs -> {
                        Map<String, String> columnNumberMap = new HashMap<>();
                        while (rs.next()) {
                            columnNumberMap.put(rs.getString(1), rs.getString(2));
                        }
                        return columnNumberMap;
                    });
                    // indkey is read as text and split on single spaces, and each number is looked
                    // up in the map. So 1 3 adds the columns numbered 1 and 3, in that order, and
                    // a number with no match adds null.
                    Arrays.stream(resultSet.getString(7).split(" ")).forEach(num -> tableIndex.addIndexField(columnNumMap.get(num)));
                    tableIndexs.add(tableIndex);
                }
                return tableIndexs;
            }
        });
        table.addAllTableIndex(tableIndexs);
        return table;
    }

    @Override
    public TableField readerColumn(String tableName, String columnName) {
        // Uses the same column query and parsing as readerTable, narrowed to one column. Returns
        // null for ignored tables or when no row matches, with no separate existence check.
        log.debug(String.format("Reader Column:%s %s", tableName, columnName));
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        return query("SELECT table_name, column_name, CASE WHEN data_type=? THEN udt_name ELSE data_type END, character_maximum_length, numeric_precision, numeric_scale, is_nullable, column_default FROM information_schema .COLUMNS WHERE table_catalog=? AND table_schema=? AND table_name=? AND column_name=?  ORDER BY ordinal_position ASC",
                new Object[]{"USER-DEFINED", current_database_name, current_schema_name, tableName, columnName}, new ResultSetExtractor<TableField>() {
                    @Override
                    public TableField extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        TableField tableField = null;
                        if (resultSet.next()) {
                            tableField = new TableField();
                            tableField.setTableName(resultSet.getString(1));
                            tableField.setFieldName(resultSet.getString(2));
                            tableField.setDataType(getGOTDataType(resultSet.getString(3)));
                            if (tableField.getDataType() == GOTDataType.String) {
                                tableField.setMax_length(resultSet.getInt(4));
                            } else if (tableField.getDataType() == GOTDataType.Decimal) {
                                tableField.setPrecision(resultSet.getInt(5));
                                tableField.setScale(resultSet.getInt(6));
                            }
                            tableField.setAllowNull(resultSet.getBoolean(7));
                            String expression = resultSet.getString(8);
                            if (tableField.getDataType() == GOTDataType.String) {
                                expression = expression.substring(0, expression.length() - 9);
                                tableField.setDefaultValue("''".equals(expression) ? "" : expression.substring(1, expression.length() - 1));
                            } else {
                                tableField.setDefaultValue(expression);
                            }
                        }
                        return tableField;
                    }
                });
    }

    @Override
    public TableIndex readerIndex(String tableName, String indexName) {
        // Returns null for ignored tables or when exitIndex finds nothing. Otherwise it reads the
        // one matching index with the same name decoding and indkey lookup as readerTable, adding
        // all fields in a single call.
        log.debug(String.format("Reader Index:%s %s", tableName, indexName));
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        if (!exitIndex(tableName, indexName)) {
            return null;
        }
        return query("SELECT t.oid, t.relname, c.oid, c.relname, i.indisunique, i.indisprimary, i.indkey " +
                "FROM sys_class c INNER JOIN sys_index i ON c.oid=i.indexrelid " +
                "LEFT JOIN sys_class t ON i.indrelid=t.oid " +
                "WHERE c.relnamespace=? AND c.relkind=? AND t.relkind=? AND t.relname=? AND c.relname=?", new Object[]{current_schema_oid, 'i', 'r', tableName, indexName}, new ResultSetExtractor<TableIndex>() {
            @Override
            public TableIndex extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                TableIndex tableIndex = null;
                if (resultSet.next()) {
                    tableIndex = new TableIndex();
                    tableIndex.setTableName(resultSet.getString(2));
                    String indexName = resultSet.getString(4);
                    if (indexName.indexOf("#") != -1) {
                        tableIndex.setTableId(indexName.substring(2, indexName.indexOf("#")).replace("_", "."));
                        tableIndex.setIndexName(indexName.substring(indexName.indexOf("#") + 1));
                    } else {
                        tableIndex.setIndexName(indexName);
                    }
                    tableIndex.setUnique(resultSet.getBoolean(5));
                    tableIndex.setPrimarykey(resultSet.getBoolean(6));
                    Map<String, String> columnNumMap = query("SELECT attnum, attname FROM sys_attribute a WHERE a.attrelid = ?", new Object[]{resultSet.getInt(1)}, rs -> {
                        Map<String, String> columnNumberMap = new HashMap<>();
                        while (rs.next()) {
                            columnNumberMap.put(rs.getString(1), rs.getString(2));
                        }
                        return columnNumberMap;
                    });
                    tableIndex.addIndexFields(Arrays.stream(resultSet.getString(7).split(" ")).map(columnNumMap::get).collect(Collectors.toList()));
                }
                return tableIndex;
            }
        });
    }

    @Override
    public boolean exitTable(String tableName) {
        // A table counts as existing only if it is a sys_class row of relkind r in the current
        // schema OID; other relation kinds are not counted.
        return query("SELECT COUNT(*) FROM sys_class c WHERE c.relnamespace=? AND c.relkind=? AND c.relname=?"
                , new Object[]{current_schema_oid, 'r', tableName}, rs -> {
                    if (rs.next()) {
                        return rs.getInt(1) != 0;
                    }
                    return false;
                });
    }

    @Override
    public boolean exitIndex(TableIndex index) {
        // Encodes the model's name with getDBIndexName first, so it matches the names that
        // createIndex produced.
        return exitIndex(index.getDBTableName(), getDBIndexName(index));
    }

    @Override
    protected List<String> readTableNames() {
        // Lists the base tables of the cached catalog and schema in the order the query returns
        // them; readerTableNames returns this same list.
        return query("SELECT t.table_name AS TABLE_NAME FROM information_schema.tables t " +
                "WHERE t.table_catalog = ? AND t.table_schema =? AND t.table_type =?", new Object[]{current_database_name, current_schema_name, "BASE TABLE"}, resultSet -> {
            List<String> tableNames = new ArrayList<>();
            while (resultSet.next()) {
                tableNames.add(resultSet.getString(1));
            }
            return tableNames;
        });
    }

    @Override
    public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
        // Wraps the superclass's name in the same I_ prefix, underscore-for-dot table id and #
        // separator as the private getDBIndexName. With no table id, the superclass result is
        // returned unchanged.
        if (tableId == null) {
            return super.getDBIndexName(tableId, tableName, indexId, indexName);
        } else {
            return "I_" + tableId.replace(".", "_") + "#" + super.getDBIndexName(tableId, tableName, indexId, indexName);
        }
    }
}
