/*
 * Implements the schema-management operations of AbstractDatabase for an openGauss server, using
 * the inherited query and execute helpers: it reads structure from the pg_catalog tables and
 * changes it with DDL. The constructor looks up the connection's current database and first
 * search-path schema once, and every catalog lookup and table-level statement is then scoped to
 * that schema. Because isIdentifierCS returns false here, table and column names are lowercased
 * before they are matched against the catalog or written unquoted into DDL, while generated index
 * names are written quoted. Component fields expand into one varchar column per array item, named
 * field_item, and the create, drop, rename and change methods fan out over those items.
 * readerTable and readerIndex rebuild Table, TableField and TableIndex objects from catalog rows
 * by decoding type codes, type modifiers and the I_tableId#name index naming.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Dialect class for openGauss: holds the two names resolved in the constructor and builds catalog
 * queries and DDL text from TableField, ArrayItem and TableIndex metadata.
 */
public class OpenGaussDatabaseImpl extends AbstractDatabase {

    /**
     * Name returned by current_database(), used to filter information_schema.tables in
     * readerTableNames. It is set once in the constructor and is never blank once construction
     * completes.
     */
    private String current_database_name;

    /**
     * First schema of the connection's search path, resolved once. Every pg_namespace filter and
     * every schema-qualified DDL statement in this class uses it, written inside double quotes so
     * its case is kept.
     */
    private String current_schema_name;

    /**
     * Runs two lookup queries on the supplied executer, so the connection must already be usable
     * when the object is built. Construction fails with a RuntimeException if either name comes
     * back blank.
     */
    public OpenGaussDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);
        this.current_database_name = query("SELECT current_database()", rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
        if (StringUtils.isBlank(current_database_name)) {
            throw new RuntimeException("获取数据库连接当前数据库名称错误");
        }
        this.current_schema_name = query("SELECT current_schemas(false)", rs -> {
            if (rs.next()) {
                // current_schemas(false) returns the search-path schemas as a SQL array without
                // implicit ones; element 0 is the schema that unqualified names resolve to first.
                return ((String[]) rs.getArray(1).getArray())[0];
            }
            return null;
        });
        if (StringUtils.isBlank(current_schema_name)) {
            throw new RuntimeException("获取数据库连接当前模式名称错误");
        }
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.OpenGauss;
    }

    @Override
    public boolean exitDatabase(String databaseName) {
        // Template databases are filtered out, so a name that matches only a template reports
        // false. The result is whether any row came back.
        return query("select * from pg_database WHERE datistemplate = false AND datname=?", new Object[] { databaseName }, ResultSet::next);
    }

    @Override
    public boolean exitTable(String tableName) {
        // relkind 'r' limits the match to ordinary tables, so a view or index with the same name
        // is not reported. The name is lowercased because unquoted DDL from this class stores
        // table names in lowercase.
        return query("select t.relname from pg_class t join pg_namespace n on n.oid = t.relnamespace " + "where t.relkind='r' and n.nspname=? and t.relname=?", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase() }, ResultSet::next);
    }

    @Override
    public boolean exitIndex(TableIndex index) {
        // Translates the model index into its stored name, in I_tableId#name form when a table id
        // is set, before the catalog lookup.
        return exitIndex(index.getDBTableName(), getDBIndexName(index));
    }

    @Override
    public List<String> readerTableNames() {
        // Uses information_schema rather than pg_class and filters by the cached database and
        // schema, with table_type 'BASE TABLE' to leave out views. Names come back as stored,
        // which is lowercase for tables created by this class.
        return query("SELECT table_name from information_schema.tables where table_catalog=? and table_schema=? and table_type=?", new Object[] { current_database_name, current_schema_name, "BASE TABLE" }, rs -> {
            List<String> tableNames = new ArrayList<>();
            while (rs.next()) {
                tableNames.add(rs.getString(1));
            }
            return tableNames;
        });
    }

    @Override
    public boolean exitColumn(String tableName, String columnName) {
        // Matching ignores case because isIdentifierCS is false here, so 'UserName' and 'username'
        // count as the same column.
        return existColumn(tableName, columnName, !isIdentifierCS());
    }

    private boolean existColumn(String tableName, String columnName, boolean ignoreCase) {
        // Lists every live user column of the table in attnum order: attnum > 0 skips system
        // columns, and attisdropped = false skips dropped columns that are still kept in the
        // catalog. The name test runs in Java so that matching can ignore case.
        return query("select a.attname from pg_attribute a join pg_class c on a.attrelid=c.oid join pg_namespace n ON n.oid = c.relnamespace " + "where a.attnum > 0 and  c.relkind = 'r' and n.nspname=? and c.relname=? and " + " a.attisdropped=? order by a.attnum", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), false }, rs -> {
            while (rs.next()) {
                if (ignoreCase) {
                    if (rs.getString(1).equalsIgnoreCase(columnName)) {
                        return true;
                    }
                } else {
                    if (rs.getString(1).equals(columnName)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Override
    public boolean exitIndex(String tableName, String indexName) {
        // The index name is passed unchanged, not lowercased, because index names created here are
        // quoted and keep their case. Only existence matters; the unique and primary flags in the
        // select list are not read.
        return query("select i.relname,ix.indisunique,ix.indisprimary from pg_index ix " + "join pg_class t on t.oid = ix.indrelid join pg_namespace n on n.oid = t.relnamespace " + "join pg_class i on i.oid=ix.indexrelid where t.relkind = 'r' and n.nspname=? and " + "t.relname=? and i.relname=?", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), indexName }, rs -> {
            if (rs.next()) {
                return true;
            }
            return false;
        });
    }

    /**
     * Sends CREATE DATABASE with the name inserted unquoted, so the server folds it to lowercase.
     */
    @Override
    public void createDatabase(String databaseName) {
        // 创建数据库
        execute(String.format("CREATE DATABASE %s", databaseName));
    }

    /**
     * Builds one CREATE TABLE statement. Each field adds its column clause followed by a comma,
     * and the primary key constraint closes the list, so no check for the last field is needed.
     * The table must have a primary index, because that result is dereferenced without a null
     * check. Secondary indexes are created afterwards as separate statements, since they need the
     * table to exist.
     */
    @Override
    public void createTable(Table table) {
        // 创建表结构SQL
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("CREATE TABLE \"%s\".%s (", current_schema_name, table.getDBTableName()));
        // 添加表字段
        for (int i = 0; i < table.getTableFields().size(); i++) {
            TableField tableField = table.getTableFields().get(i);
            // A Component field expands into one column per array item, with commas between items
            // inside the inner loop and the outer loop adding the comma after the last item.
            // Example: items a and b of field addr give 'addr_a ..., addr_b ...,'.
            if (tableField.getDataType() == GOTDataType.Component) {
                List<ArrayItem> arrayItems = tableField.getArrayItems();
                for (int j = 0; j < arrayItems.size(); j++) {
                    if (j > 0) {
                        sqlBuilder.append(",");
                    }
                    sqlBuilder.append(getColumnDefineClause(tableField, arrayItems.get(j)));
                }
            } else {
                // 字段
                sqlBuilder.append(getColumnDefineClause(tableField, null));
            }
            sqlBuilder.append(",");
        }
        // 添加主键
        TableIndex primaryIndex = table.getPrimaryIndex();
        // The constraint name is quoted because generated index names contain '#'. The field list
        // is joined unquoted, so the server folds the field names to lowercase.
        sqlBuilder.append(String.format("CONSTRAINT \"%s\" PRIMARY KEY (%s)", getDBIndexName(primaryIndex), primaryIndex.getDBIndexFields().stream().collect(Collectors.joining(","))));
        sqlBuilder.append(")");
        // 创建表
        String sql = sqlBuilder.toString();
        execute(sql);
        // 创建其他索引
        table.getTableIndexs().stream().filter(tableIndex -> !tableIndex.isPrimarykey()).forEach(this::createIndex);
    }

    /**
     * Produces 'name type [NULL|NOT NULL] [DEFAULT ...]' for one column. Component fields need an
     * array item and are named field_item; for every other type arrayItem is ignored.
     */
    private String getColumnDefineClause(TableField tableField, ArrayItem arrayItem) {
        StringBuilder clauseBuilder = new StringBuilder();
        if (tableField.getDataType() == GOTDataType.Component) {
            Objects.requireNonNull(arrayItem, "维度项为空");
            clauseBuilder.append(String.format("%s_%s %s", isIdentifierCS() ? tableField.getDBFieldName() : tableField.getDBFieldName().toLowerCase(), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase(), getColumnDataType(tableField, arrayItem)));
            // Array item columns are always NOT NULL with an empty-string default, so rows
            // inserted without them still satisfy the constraint.
            clauseBuilder.append(" ").append("DEFAULT ''::character varying");
            clauseBuilder.append(" ").append("NOT NULL");
        } else {
            clauseBuilder.append(String.format("%s %s", isIdentifierCS() ? tableField.getDBFieldName() : tableField.getDBFieldName().toLowerCase(), getColumnDataType(tableField, null)));
            // Only date, time, datetime, blob and clob columns honour isAllowNull; every other
            // type is forced to NOT NULL and gets a default below where one applies. Example: a
            // nullable Date gives 'd date NULL', while a nullable String still gives 'NOT NULL
            // DEFAULT '''.
            if (tableField.getDataType().equals(GOTDataType.Date) || tableField.getDataType().equals(GOTDataType.Time) || tableField.getDataType().equals(GOTDataType.DateTime) || tableField.getDataType().equals(GOTDataType.Blob) || tableField.getDataType().equals(GOTDataType.Clob)) {
                if (tableField.isAllowNull()) {
                    clauseBuilder.append(" ").append("NULL");
                } else {
                    clauseBuilder.append(" ").append("NOT NULL");
                }
            } else {
                clauseBuilder.append(" ").append("NOT NULL");
            }
            // default
            if (tableField.getDataType() == GOTDataType.String) {
                clauseBuilder.append(" ").append("DEFAULT ''");
            } else if (tableField.getDataType() == GOTDataType.Long) {
                // An auto-increment Long becomes bigserial, which brings its own sequence default,
                // so DEFAULT 0 is added only to plain bigint columns.
                if (!tableField.isAutoIncrement()) {
                    clauseBuilder.append(" ").append("DEFAULT 0");
                }
            } else if (tableField.getDataType() == GOTDataType.Decimal || tableField.getDataType() == GOTDataType.Enum) {
                // Decimal and Enum columns default to 0. Date, Time, DateTime, Blob and Clob
                // columns fall through with no DEFAULT clause.
                clauseBuilder.append(" ").append("DEFAULT 0");
            } else if (tableField.getDataType() == GOTDataType.Boolean) {
                clauseBuilder.append(" ").append("DEFAULT false");
            }
        }
        return clauseBuilder.toString();
    }

    /**
     * Builds the stored index name from the superclass's base name, prefixed with I_, the table id
     * with dots turned into underscores, and '#'. Example: table id sys.user and a base name of
     * idx_code give I_sys_user#idx_code. Without a table id, the superclass result is returned
     * unchanged.
     */
    @Override
    public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
        if (tableId == null) {
            return super.getDBIndexName(tableId, tableName, indexId, indexName);
        }
        return "I_" + tableId.replace(".", "_") + "#" + super.getDBIndexName(tableId, tableName, indexId, indexName);
    }

    /**
     * Uses the same naming as the public overload but takes the pieces from a TableIndex;
     * readerTable and readerIndex reverse it by splitting at '#'. With no table id, the plain
     * index name is used.
     */
    private String getDBIndexName(TableIndex index) {
        if (index.getTableId() == null) {
            return index.getIndexName();
        }
        return "I_" + index.getTableId().replace(".", "_") + "#" + index.getDBIndexName();
    }

    /**
     * A Component field adds one column per array item through the ArrayItem overload; any other
     * field adds a single column. beforeColumn is not read, so ADD COLUMN places the new column at
     * the end of the table.
     */
    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                createColumn(arrayItems.get(j), (TableField) null);
            }
        } else {
            String sql = String.format("ALTER TABLE \"%s\".%s ADD COLUMN %s", current_schema_name, tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, null));
            execute(sql);
        }
    }

    @Override
    public void createColumn(ArrayItem arrayItem, TableField beforeColumn) {
        // Table and field names come from the item's owning field, and the column definition uses
        // the same field_item naming and varchar type as CREATE TABLE.
        TableField tableField = arrayItem.getTableField();
        String sql = String.format("ALTER TABLE \"%s\".%s ADD COLUMN %s", current_schema_name, tableField.getDBTableName(), getColumnDefineClause(tableField, arrayItem));
        execute(sql);
    }

    @Override
    public void createColumn(ArrayItem arrayItem, ArrayItem beforeColumn) {
        // Delegates to the overload that takes a TableField position; neither method reads the
        // position argument.
        createColumn(arrayItem, (TableField) null);
    }

    /**
     * A primary-key index becomes ADD CONSTRAINT on the existing table; any other index becomes a
     * btree index, marked UNIQUE when requested. Both forms quote the name, so the '#' and the
     * case of generated names survive.
     */
    @Override
    public void createIndex(TableIndex tableIndex) {
        StringBuilder sqlBuilder = new StringBuilder();
        if (tableIndex.isPrimarykey()) {
            sqlBuilder.append(String.format("ALTER TABLE \"%s\".%s " + "ADD CONSTRAINT \"%s\" PRIMARY KEY (%s)", current_schema_name, tableIndex.getDBTableName(), getDBIndexName(tableIndex), tableIndex.getDBIndexFields().stream().collect(Collectors.joining(","))));
        } else {
            sqlBuilder.append(String.format("CREATE %s INDEX \"%s\" ON \"%s\".%s " + "   USING btree (%s)", tableIndex.isUnique() ? "UNIQUE" : "", getDBIndexName(tableIndex), current_schema_name, tableIndex.getDBTableName(), tableIndex.getDBIndexFields().stream().collect(Collectors.joining(","))));
        }
        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void dropTable(String tableName) {
        // Dropping a table that does not exist does nothing, because existence is checked first.
        if (exitTable(tableName)) {
            String sql = String.format("DROP TABLE \"%s\".%s", current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase());
            execute(sql);
        }
    }

    /**
     * A Component field drops each of its array-item columns; any other field drops its single
     * column by table and field name.
     */
    @Override
    public void dropColumn(TableField column) {
        if (column.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                dropColumn(arrayItems.get(j));
            }
        } else {
            dropColumn(column.getDBTableName(), column.getDBFieldName());
        }
    }

    @Override
    public void dropColumn(ArrayItem arrayItem) {
        // Rebuilds the item column name as field_item, the name the column was created with.
        dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
    }

    @Override
    public void dropColumn(String tableName, String columnName) {
        // The existence check ignores case. The follow-up query then collects every stored column
        // whose name equals columnName ignoring case, so 'Code' and 'code' are both dropped if
        // both exist. The exact stored spelling is needed because a quoted DROP must match it
        // character for character.
        if (existColumn(tableName, columnName, true)) {
            // 获取列的实际名称(可能存在大小写不一致的情况)
            query("select a.attname from pg_attribute a join pg_class c on a.attrelid=c.oid join pg_namespace n ON n.oid = c.relnamespace " + "where a.attnum > 0 and  c.relkind = 'r' and n.nspname=? and c.relname=? and " + " a.attisdropped=? order by a.attnum", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), false }, rs -> {
                List<String> columnNames = new ArrayList<>();
                while (rs.next()) {
                    if (rs.getString(1).equalsIgnoreCase(columnName)) {
                        columnNames.add(rs.getString(1));
                    }
                }
                return columnNames;
            }).forEach(cname -> doDropColumn(isIdentifierCS() ? tableName : tableName.toLowerCase(), cname));
        }
    }

    private void doDropColumn(String tableName, String columnName) {
        // Names with an uppercase letter must be quoted, or the server would fold them to
        // lowercase and not find the column; all-lowercase names are written bare. Example:
        // 'UserName' goes in double quotes, 'user_name' does not.
        if (columnName.matches(".*[A-Z].*")) {
            execute(String.format("ALTER TABLE \"%s\".%s DROP COLUMN \"%s\"", current_schema_name, tableName, columnName));
        } else {
            execute(String.format("ALTER TABLE \"%s\".%s DROP COLUMN %s", current_schema_name, tableName, columnName));
        }
    }

    @Override
    public void dropIndex(TableIndex index) {
        dropIndex(index.getDBTableName(), getDBIndexName(index));
    }

    /**
     * Missing indexes are skipped. Both the schema and the index name are quoted, so indexName
     * must carry the stored case, such as a generated I_...#... name.
     */
    @Override
    public void dropIndex(String tableName, String indexName) {
        if (!exitIndex(tableName, indexName)) {
            return;
        }
        execute(String.format("DROP INDEX \"%s\".\"%s\"", current_schema_name, indexName));
    }

    /**
     * Renames an existing table in the cached schema. A missing source raises
     * IllegalArgumentException before any statement runs.
     */
    @Override
    public void renameTable(String sourceName, String targetName) {
        // 1. 存在源表
        if (!exitTable(sourceName)) {
            throw new IllegalArgumentException(String.format("数据库模式【%s】不存在表【%s】", current_schema_name, sourceName));
        }
        // 2. 重命名成一样
        else if (sourceName.equalsIgnoreCase(targetName)) {
            // When the names differ only in case, lowercasing would make source and target the
            // same name, so the table moves through a temporary name in two recursive renames.
            // Example: 'Order' to 'ORDER' renames order to order plus nanoTime digits, then back
            // to order.
            String tempName = null;
            // The temporary name appends System.nanoTime(). If a table with that name already
            // exists, the loop waits 100 ms and tries a new value, and an interrupt ends the
            // rename with a RuntimeException.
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
            execute(String.format("ALTER TABLE \"%s\".%s RENAME TO %s", current_schema_name, isIdentifierCS() ? sourceName : sourceName.toLowerCase(), isIdentifierCS() ? targetName : targetName.toLowerCase()));
        }
    }

    /**
     * For a Component field, every array-item column is renamed to targetColumnName_item, keeping
     * each item's own name; any other field renames its single column. Table and column names are
     * lowercased before being written unquoted.
     */
    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (ArrayItem arrayItem : arrayItems) {
                renameColumn(arrayItem, isIdentifierCS() ? targetColumnName : targetColumnName.toLowerCase(), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase());
            }
        } else {
            String sql = String.format("ALTER TABLE \"%s\".%s RENAME %s TO %s", current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase(), isIdentifierCS() ? targetColumnName : targetColumnName.toLowerCase());
            execute(sql);
        }
    }

    @Override
    public void renameColumn(ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        TableField tableColumn = arrayItem.getTableField();
        // The old and new column names are both assembled as field_item from their parts, so one
        // statement can change the field part, the item part, or both.
        String sql = String.format("ALTER TABLE \"%s\".%s RENAME %s_%s TO %s_%s", current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase(), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase(), isIdentifierCS() ? targetColumnName : targetColumnName.toLowerCase(), isIdentifierCS() ? targetArrayItemName : targetArrayItemName.toLowerCase());
        execute(sql);
    }

    /**
     * A Component field changes each item column through the ArrayItem overload. Date, time,
     * datetime, blob and clob columns only have their nullability brought in line with the model;
     * all other types have their column type altered to the model type.
     */
    @Override
    public void changeColumn(TableField tableColumn) {
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (ArrayItem arrayItem : arrayItems) {
                changeColumn(arrayItem);
            }
        } else {
            if (tableColumn.getDataType() == GOTDataType.Date || tableColumn.getDataType() == GOTDataType.Time || tableColumn.getDataType() == GOTDataType.DateTime || tableColumn.getDataType() == GOTDataType.Blob || tableColumn.getDataType() == GOTDataType.Clob) {
                // Reads the current column from the catalog to compare its nullability with the
                // model; a column that is not found raises a RuntimeException.
                TableField dbColumn = readerColumn(tableColumn.getDBTableName(), tableColumn.getDBFieldName());
                if (dbColumn == null) {
                    throw new RuntimeException(String.format("数据库表%s字段%s不存在", tableColumn.getDBTableName(), tableColumn.getDBFieldName()));
                }
                // (1) null => non-null
                if (dbColumn.isAllowNull() && !tableColumn.isAllowNull()) {
                    // Runs only when the database allows null and the model forbids it; existing
                    // null values in the column make SET NOT NULL fail on the server. When both
                    // sides agree, no statement is executed.
                    String sql = String.format("ALTER TABLE \"%s\".%s  ALTER COLUMN %s SET NOT NULL;", current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase());
                    execute(sql);

                }
                // (2) non-null => null
                else if (!dbColumn.isAllowNull() && tableColumn.isAllowNull()) {
                    String sql = String.format("ALTER TABLE \"%s\".%s  ALTER COLUMN %s DROP NOT NULL;", current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase());
                    execute(sql);
                }
            } else {
                // bigserial is a type only in CREATE TABLE and ADD COLUMN; the column itself is a
                // bigint.
                String dataType = getColumnDataType(tableColumn, null);
                String sql = String.format("ALTER TABLE \"%s\".%s ALTER COLUMN %s TYPE %s", current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase(), "bigserial".equals(dataType) ? "bigint" : dataType);
                execute(sql);
            }
        }
    }

    @Override
    public void changeColumn(ArrayItem arrayItem) {
        TableField tableColumn = arrayItem.getTableField();
        // Re-types one array-item column to character varying of the item's length;
        // getColumnDataType throws for item types other than String.
        String sql = String.format("ALTER TABLE \"%s\".%s ALTER COLUMN %s_%s TYPE %s", current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase(), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase(), getColumnDataType(tableColumn, arrayItem));
        execute(sql);
    }

    @Override
    public void synchronizeColumnOrder(Table table) {

    }

    /**
     * Returns the longest stored value length in characters. On an empty table or an all-null
     * column MAX yields SQL NULL, which ResultSet.getInt reports as 0.
     */
    @Override
    public int maximumLength(String tableName, String columnName) {
        String sql = String.format("SELECT max(char_length(%s)) FROM \"%s\".%s", isIdentifierCS() ? columnName : columnName.toLowerCase(), current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase());
        return query(sql, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        });
    }

    @Override
    public int maximumScale(String tableName, String columnName) {
        // Keeps only the fractional part, trims the zeros that the column's scale pads it with,
        // strips the leading "0." and measures the remaining digits; for 12.345 the fraction
        // 0.345 gives scale 3. Rows without a fraction are excluded by c > 0.
        String sql = String.format("SELECT MAX(CHARACTER_LENGTH(REPLACE(TRIM(TRAILING '0' FROM CAST(c AS VARCHAR)), '0.',''))) FROM (" + "SELECT (%s - FLOOR(%s)) AS c FROM \"%s\".%s) t WHERE c > 0", isIdentifierCS() ? columnName : columnName.toLowerCase(), isIdentifierCS() ? columnName : columnName.toLowerCase(), current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase());
        // getInt maps the NULL MAX of a column with no fractional values to 0, so integer-only
        // data reports scale 0.
        return query(sql, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        });
    }

    /**
     * Accepts either a catalog type name or the numeric type code as text; readerTable and
     * readerColumn pass atttypid, which matches the numeric branches. Any other value raises
     * IllegalArgumentException, so a table with an unmapped column type cannot be read.
     */
    @Override
    public GOTDataType getGOTDataType(String columnType) {
        if ("character varying".equalsIgnoreCase(columnType) || "1043".equals(columnType)) {
            return GOTDataType.String;
        } else if ("bigint".equalsIgnoreCase(columnType) || "20".equals(columnType)) {
            return GOTDataType.Long;
        } else if ("numeric".equalsIgnoreCase(columnType) || "1700".equals(columnType)) {
            return GOTDataType.Decimal;
        } else if ("date".equalsIgnoreCase(columnType) || "1082".equals(columnType)) {
            return GOTDataType.Date;
        } else if ("time without time zone".equalsIgnoreCase(columnType) || "1266".equals(columnType)) {
            return GOTDataType.Time;
        } else if ("timestamp without time zone".equalsIgnoreCase(columnType) || "1184".equals(columnType)) {
            return GOTDataType.DateTime;
        } else if ("boolean".equalsIgnoreCase(columnType) || "16".equals(columnType)) {
            return GOTDataType.Boolean;
        } else if ("smallint".equalsIgnoreCase(columnType) || "21".equals(columnType)) {
            return GOTDataType.Enum;
        } else if ("text".equalsIgnoreCase(columnType) || "25".equals(columnType)) {
            return GOTDataType.Clob;
        } else if ("bytea".equalsIgnoreCase(columnType) || "17".equals(columnType)) {
            return GOTDataType.Blob;
        } else {
            throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
        }
    }

    /**
     * Maps the model type to the column type used in DDL. Example: a String with max length 50
     * gives varchar(50), and a Decimal with scale 2 gives numeric(38,2), with the precision fixed
     * at 38.
     */
    @Override
    public String getColumnDataType(TableField field, ArrayItem arrayItem) {
        GOTDataType dataType = field.getDataType();
        if (dataType == GOTDataType.String) {
            return String.format("varchar(%s)", field.getMax_length());
        } else if (dataType == GOTDataType.Long) {
            if (field.isAutoIncrement()) {
                return "bigserial";
            }
            return "bigint";
        } else if (dataType == GOTDataType.Decimal) {
            return String.format("numeric(38,%s)", field.getScale());
        } else if (dataType == GOTDataType.Date) {
            return "date";
        } else if (dataType == GOTDataType.Time) {
            return "timetz(6)";
        } else if (dataType == GOTDataType.DateTime) {
            return "timestamptz(6)";
        } else if (dataType == GOTDataType.Boolean) {
            return "bool";
        } else if (dataType == GOTDataType.Enum) {
            return "int2";
        } else if (dataType == GOTDataType.Component) {
            // Component columns accept only String items, sized by the item's own max length; any
            // other item type raises a RuntimeException.
            if (arrayItem.getDataType() == GOTDataType.String) {
                return String.format("character varying(%s)", arrayItem.getMax_length());
            } else {
                throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
            }
        } else if (dataType == GOTDataType.Blob) {
            return "bytea";
        } else if (dataType == GOTDataType.Clob) {
            return "text";
        } else {
            throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
        }
    }

    /**
     * Returns null for a blank name, a name the configuration ignores, or a table that does not
     * exist. Otherwise it reads the stored table name, then the columns, then the indexes. The
     * column query must run first because it fills the attnum-to-name map that resolves index
     * columns.
     */
    @Override
    public Table readerTable(String tableName) {
        if (StringUtils.isBlank(tableName) || getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        if (!exitTable(tableName)) {
            return null;
        }
        return query("select t.relname from pg_class t join pg_namespace nsp on nsp.oid = " + "t.relnamespace where nsp.nspname=? and t.relkind='r' and " + "t.relname=?", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase() }, rs -> {
            if (rs.next()) {
                Table table = new Table();
                table.setTableName(rs.getString(1));
                // Keys are attnum values as text, which is how the indkey column lists index
                // column positions.
                Map<String, String> columnMap = new HashMap<>();
                // 获取字段
                table.addAllTableField(query("select a.attnum, a.attname, a.atttypid, a.atttypmod, a.attnotnull, pg_get_expr(ad.adbin, ad.adrelid) as column_default from pg_attribute a join pg_class c on a.attrelid=c.oid join pg_namespace n ON n.oid = c.relnamespace " + "LEFT JOIN pg_attrdef ad ON ad.adrelid = c.oid AND ad.adnum = a.attnum " + "where a.attnum > 0 and  c.relkind = 'r' and n.nspname=? and c.relname=? and " + " a.attisdropped=? order by a.attnum", new Object[] { current_schema_name, table.getDBTableName(), false }, crs -> {
                    List<TableField> tableFields = new ArrayList<>();
                    while (crs.next()) {
                        TableField tableField = new TableField();
                        tableField.setTableName(table.getDBTableName());
                        tableField.setFieldName(crs.getString("attname"));
                        // atttypid is the numeric type code, which matches the numeric branches of
                        // getGOTDataType.
                        tableField.setDataType(getGOTDataType(crs.getString("atttypid")));
                        if (tableField.getDataType() == GOTDataType.String) {
                            int atttypmod = crs.getInt("atttypmod");
                            if (atttypmod <= 0) {
                                throw new RuntimeException(String.format("%s表%s字段长度无效%s", table.getDBTableName(), tableField.getDBFieldName(), atttypmod));
                            }
                            // For varchar the type modifier is the declared length plus 4, so a
                            // varchar(50) column stores 54 and yields max length 50. A modifier of
                            // zero or less, as for varchar without a length, is rejected.
                            tableField.setMax_length(atttypmod - 4);
                        } else if (tableField.getDataType() == GOTDataType.Decimal) {
                            int atttypmod = crs.getInt("atttypmod");
                            // Numeric modifiers hold precision in the high 16 bits and scale in
                            // the low 16 bits after an offset of 4; subtraction binds tighter than
                            // the shift. Example: numeric(38,2) stores (38 << 16 | 2) + 4, which
                            // decodes to precision 38 and scale 2.
                            tableField.setPrecision((atttypmod - 4 >> 16) & 0xffff);
                            tableField.setScale((atttypmod - 4) & 0xffff);
                        }
                        tableField.setAllowNull(!crs.getBoolean("attnotnull"));
                        String column_default = crs.getString("column_default");
                        if (column_default != null) {
                            if (tableField.getDataType() == GOTDataType.String) {
                                // 移除类型   ''::character varying
                                column_default = column_default.substring(0, column_default.length() - 19);
                                // The default text has the form 'value'::character varying.
                                // Cutting the 19-character type suffix leaves the quoted literal,
                                // and the outer quotes are then removed. Example: 'abc'::character
                                // varying gives abc, and ''::character varying gives an empty
                                // string.
                                tableField.setDefaultValue("''".equals(column_default) ? "" : column_default.substring(1, column_default.length() - 1));
                            } else {
                                tableField.setDefaultValue(column_default);
                            }
                            if (tableField.getDataType() == GOTDataType.Long) {
                                if (StringUtils.isNotBlank(column_default)) {
                                    // A bigserial column reads back as bigint with a nextval(...)
                                    // default, which is how auto-increment is recognised.
                                    tableField.setAutoIncrement(column_default.startsWith("nextval(") && column_default.endsWith(")"));
                                }
                            }
                        }
                        tableFields.add(tableField);
                        columnMap.put(crs.getString("attnum"), crs.getString("attname"));
                    }
                    return tableFields;
                }));
                // 获取索引
                table.addAllTableIndex(query("select i.relname,ix.indisunique,ix.indisprimary, ix.indkey from pg_index ix " + "join pg_class t on t.oid = ix.indrelid join pg_namespace n on n.oid = t.relnamespace " + "join pg_class i on i.oid=ix.indexrelid where t.relkind = 'r' and n.nspname=? and " + "t.relname=?", new Object[] { current_schema_name, table.getDBTableName() }, irs -> {
                    List<TableIndex> tableIndexs = new ArrayList<>();
                    while (irs.next()) {
                        TableIndex tableIndex = new TableIndex();
                        tableIndex.setTableName(table.getDBTableName());
                        String indexName = irs.getString(1);
                        if (indexName.indexOf("#") != -1) {
                            // Reverses the generated I_tableId#name form: characters from index 2
                            // up to '#' give the table id, with underscores turned back into dots,
                            // and the rest is the index name. Example: I_sys_user#idx_code gives
                            // table id sys.user and name idx_code. Names without '#' are kept
                            // whole, with no table id.
                            tableIndex.setTableId(indexName.substring(2, indexName.indexOf("#")).replace("_", "."));
                            tableIndex.setIndexName(indexName.substring(indexName.indexOf("#") + 1));
                        } else {
                            tableIndex.setIndexName(indexName);
                        }
                        tableIndex.setUnique(irs.getBoolean(2));
                        tableIndex.setPrimarykey(irs.getBoolean(3));
                        // 索引字段
                        String indkeyText = irs.getString(4);
                        // indkey lists the indexed column numbers separated by spaces, such as '1
                        // 3'. Each number is looked up in the attnum map, giving the column names
                        // in index order.
                        tableIndex.addIndexFields(Arrays.stream(indkeyText.trim().split("\\s+")).map(columnMap::get).collect(Collectors.toList()));
                        tableIndexs.add(tableIndex);
                    }
                    return tableIndexs;
                }));
                return table;
            }
            return null;
        });
    }

    @Override
    public TableField readerColumn(String tableName, String columnName) {
        // Looks up one column of one table, with both names lowercased before matching. Type,
        // length, precision, scale, nullability and default are decoded by the same rules as in
        // readerTable.
        return query("select c.relname, a.attname, a.atttypid, a.atttypmod, a.attnotnull, pg_get_expr(ad.adbin, ad.adrelid) as column_default from pg_attribute a join pg_class c on a.attrelid=c.oid join pg_namespace n ON n.oid = c.relnamespace " + "LEFT JOIN pg_attrdef ad ON ad.adrelid = c.oid AND ad.adnum = a.attnum " + "where a.attnum > 0 and  c.relkind = 'r' and n.nspname=? and c.relname=? and a.attname=? and " + " a.attisdropped=?", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), isIdentifierCS() ? columnName : columnName.toLowerCase(), false }, rs -> {
            if (rs.next()) {
                TableField tableField = new TableField();
                tableField.setTableName(rs.getString("relname"));
                tableField.setFieldName(rs.getString("attname"));
                tableField.setDataType(getGOTDataType(rs.getString("atttypid")));
                if (tableField.getDataType() == GOTDataType.String) {
                    int atttypmod = rs.getInt("atttypmod");
                    if (atttypmod <= 0) {
                        throw new RuntimeException(String.format("%s表%s字段长度无效%s", tableField.getDBTableName(), tableField.getDBFieldName(), atttypmod));
                    }
                    tableField.setMax_length(atttypmod - 4);
                } else if (tableField.getDataType() == GOTDataType.Decimal) {
                    int atttypmod = rs.getInt("atttypmod");
                    tableField.setPrecision((atttypmod - 4 >> 16) & 0xffff);
                    tableField.setScale((atttypmod - 4) & 0xffff);
                }
                tableField.setAllowNull(!rs.getBoolean("attnotnull"));
                // 默认值
                String column_default = rs.getString("column_default");
                if (column_default != null) {
                    if (tableField.getDataType() == GOTDataType.String) {
                        // 移除类型   ''::character varying
                        column_default = column_default.substring(0, column_default.length() - 19);
                        tableField.setDefaultValue("''".equals(column_default) ? "" : column_default.substring(1, column_default.length() - 1));
                    } else {
                        tableField.setDefaultValue(column_default);
                    }
                    if (tableField.getDataType() == GOTDataType.Long) {
                        if (StringUtils.isNotBlank(column_default)) {
                            tableField.setAutoIncrement(column_default.startsWith("nextval(") && column_default.endsWith(")"));
                        }
                    }
                }
                return tableField;
            }
            return null;
        });
    }

    /**
     * Returns null when the table is configured to be ignored or the index does not exist;
     * otherwise it rebuilds the index with its columns resolved by name.
     */
    @Override
    public TableIndex readerIndex(String tableName, String indexName) {
        // 判断表是否需要忽略
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        // 检查索引是否存在
        if (!exitIndex(tableName, indexName)) {
            return null;
        }
        return query("select t.relname as tablename, i.relname,ix.indisunique,ix.indisprimary, ix.indkey from pg_index ix " + "join pg_class t on t.oid = ix.indrelid join pg_namespace n on n.oid = t.relnamespace " + "join pg_class i on i.oid=ix.indexrelid where t.relkind = 'r' and n.nspname=? and " + "t.relname=? and i.relname=?", new Object[] { current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), indexName }, irs -> {
            if (irs.next()) {
                TableIndex tableIndex = new TableIndex();
                tableIndex.setTableName(irs.getString("tablename"));
                String dbIndexName = irs.getString(2);
                if (dbIndexName.indexOf("#") != -1) {
                    tableIndex.setTableId(dbIndexName.substring(2, dbIndexName.indexOf("#")).replace("_", "."));
                    tableIndex.setIndexName(dbIndexName.substring(dbIndexName.indexOf("#") + 1));
                } else {
                    tableIndex.setIndexName(dbIndexName);
                }
                tableIndex.setUnique(irs.getBoolean(3));
                tableIndex.setPrimarykey(irs.getBoolean(4));
                // 获取字段列表
                Map<String, String> columnMap = query("select a.attnum, a.attname from pg_attribute a join pg_class c on a.attrelid=c.oid join pg_namespace n ON n.oid = c.relnamespace " + "LEFT JOIN pg_attrdef ad ON ad.adrelid = c.oid AND ad.adnum = a.attnum " + "where a.attnum > 0 and  c.relkind = 'r' and n.nspname=? and c.relname=? and " + " a.attisdropped=? order by a.attnum", new Object[] { current_schema_name, tableIndex.getDBTableName(), false }, crs -> {
                    // Builds a fresh attnum-to-name map for the index's table, because indkey
                    // holds only column numbers.
                    Map<String, String> map = new HashMap<>();
                    while (crs.next()) {
                        map.put(crs.getString("attnum"), crs.getString("attname"));
                    }
                    return map;
                });
                // 获取索引字段
                String indkeyText = irs.getString(5);
                tableIndex.addIndexFields(Arrays.stream(indkeyText.trim().split("\\s+")).map(columnMap::get).collect(Collectors.toList()));
                return tableIndex;
            }
            return null;
        });
    }

    /**
     * The superclass's table listing reuses readerTableNames.
     */
    @Override
    protected List<String> readTableNames() {
        return readerTableNames();
    }

    /**
     * Fixed to false, which makes the methods above lowercase table and column names before
     * matching or writing them.
     */
    @Override
    public boolean isIdentifierCS() {
        return false;
    }

}
