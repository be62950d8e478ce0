/*
 * Generates and runs PostgreSQL DDL and catalog queries so that the program's table, field and
 * index models can be created, altered, dropped and read back from one database schema. The
 * constructor resolves the current database and the first schema of the search path and stores
 * them in two fields, and every later statement is qualified with that schema and every catalog
 * query is filtered by both. Because isIdentifierCS returns false, table and column names are
 * lowercased before they reach SQL or catalog lookups. Component fields are stored as one column
 * per array item, named field_item, and each create, drop, rename and change method expands them
 * item by item. Index names carry an encoded table id, which readerTable and readerIndex parse
 * back out.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * PostgreSQL variant of AbstractDatabase; the base class supplies query and execute, which every
 * method here routes its SQL through.
 */
public class PostgreSQLDatabaseImpl extends AbstractDatabase {

    /**
     * Filled by a field initializer, which Java runs after the superclass constructor returns, so
     * the executor handed to super is already usable here; the constructor then rejects a blank
     * result.
     */
    private String current_database_name = query("SELECT current_database()", rs -> {
        if (rs.next()) return rs.getString(1);
        return null;
    });
    /**
     * First schema of the connection's search path, used to qualify every DDL statement and to
     * filter every information_schema and pg_catalog lookup.
     */
    private String current_schema_name;

            /**
         * 创建数据库对象
         *
         * @param jdbcExecuter   JDBC执行器
         * @param databaseConfig 数据库参数配置
         */
    public PostgreSQLDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);
        // Catalog lookups below bind this name to table_catalog, so a blank value would make every
        // existence check fail silently; failing here stops construction instead.
        if (StringUtils.isBlank(current_database_name)) {
            throw new RuntimeException("获取数据库连接当前数据库名称错误");
        }
        // current_schemas(false)
        current_schema_name = query("SELECT current_schemas(false)", rs -> {
            if (rs.next()) {
                // The JDBC Array is unwrapped into a Java String array because the function
                // returns a name array rather than a single value.
                String[] schemas = (String[]) rs.getArray(1).getArray();
                return schemas[0];
            }
            return null;
        });
        if (StringUtils.isBlank(current_schema_name)) {
            throw new RuntimeException("获取数据库连接当前模式名称错误");
        }
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.PostgreSQL;
    }

    @Override
    public List<String> readerTableNames() {
        // Public alias that simply exposes the protected readTableNames result.
        return readTableNames();
    }

            /**
         * 创建新的数据库
         *
         * @param databaseName 数据库名称
         */
    @Override
    public void createDatabase(String databaseName) {
        // The name is inserted unquoted, so PostgreSQL folds it to lowercase; CREATE DATABASE
        // cannot run inside a transaction block, so this depends on how the executor runs
        // statements.
        execute(String.format("CREATE DATABASE %s", databaseName));
    }

            /**
         * 创建表
         *
         * @param table 表
         */
    @Override
    public void createTable(Table table) {
        StringBuilder sqlBuilder = new StringBuilder();
        // The schema is quoted to keep its exact case, while the table name is unquoted and
        // therefore folded to lowercase by PostgreSQL.
        sqlBuilder.append(String.format("CREATE TABLE \"%s\".%s (", this.current_schema_name, table.getDBTableName()));
        for (int i = 0; i < table.getTableFields().size(); i++) {
            TableField tableField = table.getTableFields().get(i);
            // A Component field contributes one column per array item, separated by commas, e.g.
            // field amt with items a and b yields amt_a and amt_b definitions.
            if (tableField.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
                for (int j = 0; j < arrayItems.size(); j++) {
                    if (j > 0) sqlBuilder.append(",");
                    sqlBuilder.append(getColumnDefineClause(tableField, arrayItems.get(j)));
                }
            } else {
                sqlBuilder.append(getColumnDefineClause(tableField, null));
            }
            // A trailing comma follows every field, which works because the primary key constraint
            // is always appended after the last field.
            sqlBuilder.append(",");
        }
        TableIndex primaryIndex = table.getPrimaryIndex();
        // The constraint name goes through the private getDBIndexName so the table id is encoded
        // into it the same way createIndex encodes it; key columns are joined with commas in index
        // field order.
        sqlBuilder.append(String.format("CONSTRAINT \"%s\" PRIMARY KEY (%s)", getDBIndexName(primaryIndex), primaryIndex.getDBIndexFields().stream().collect(Collectors.joining(","))));
        sqlBuilder.append(")");
        String sql = sqlBuilder.toString();
        execute(sql);
        // Secondary indexes need the table to exist, so they are created only after the CREATE
        // TABLE has run, skipping the primary index that the constraint already built.
        table.getTableIndexs().stream().filter(tableIndex -> !tableIndex.isPrimarykey()).forEach(this::createIndex);
    }

    /**
     * Builds one column definition: name, type from getColumnDataType, nullability and default.
     * For Component fields arrayItem must be non-null and picks the item column; for other types
     * it is ignored.
     */
    private String getColumnDefineClause(TableField tableField, TableField.ArrayItem arrayItem) {
        StringBuilder clauseBuilder = new StringBuilder();
        if (tableField.getDataType() == GOTDataType.Component) {
            Objects.requireNonNull(arrayItem, "维度项为空");
            // The column name is field name, underscore, item name, lowercased while
            // isIdentifierCS is false, e.g. Amt with item A gives amt_a.
            clauseBuilder.append(String.format("%s_%s %s", isIdentifierCS() ? tableField.getDBFieldName() : tableField.getDBFieldName().toLowerCase(), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase(), getColumnDataType(tableField, arrayItem)));
            clauseBuilder.append(" ").append("DEFAULT ''::character varying");
            clauseBuilder.append(" ").append("NOT NULL");
        } else {
            clauseBuilder.append(String.format("%s %s", isIdentifierCS() ? tableField.getDBFieldName() : tableField.getDBFieldName().toLowerCase(), getColumnDataType(tableField, null)));
            // Only Date, Time, DateTime, Blob and Clob honour isAllowNull; every other type is
            // forced NOT NULL and is given a default below, so inserts that omit it still succeed.
            if (!tableField.getDataType().equals(GOTDataType.Date)
                    && !tableField.getDataType().equals(GOTDataType.Time)
                    && !tableField.getDataType().equals(GOTDataType.DateTime)
                    && !tableField.getDataType().equals(GOTDataType.Blob)
                    && !tableField.getDataType().equals(GOTDataType.Clob)) {
                clauseBuilder.append(" NOT NULL");
            } else if (tableField.isAllowNull()) {
                clauseBuilder.append(" NULL");
            } else {
                clauseBuilder.append(" NOT NULL");
            }
            if (tableField.getDataType() == GOTDataType.String) {
                clauseBuilder.append(" ").append("DEFAULT ''");
            } else if (tableField.getDataType() == GOTDataType.Long) {
                if (tableField.isAutoIncrement()) {
                    // Autoincrement Long columns become identity columns starting at 1 instead of
                    // taking DEFAULT 0; BY DEFAULT still lets inserts supply an explicit value.
                    clauseBuilder.append(" GENERATED BY DEFAULT AS IDENTITY (INCREMENT 1 START 1 MINVALUE 1 MAXVALUE 9223372036854775807 CACHE 1 )");
                } else {
                    clauseBuilder.append(" ").append("DEFAULT 0");
                }
            } else if (tableField.getDataType() == GOTDataType.Decimal || tableField.getDataType() == GOTDataType.Enum) {
                clauseBuilder.append(" ").append("DEFAULT 0");
            } else if (tableField.getDataType() == GOTDataType.Boolean) {
                clauseBuilder.append(" ").append("DEFAULT false");
            }
        }
        return clauseBuilder.toString();
    }

    @Override
    public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
        // Without a table id the base naming is used unchanged; with one, e.g. id a.b and base
        // name idx, the result is I_a_b#idx, the format readerTable and readerIndex split on the #
        // character.
        if (tableId == null) {
            return super.getDBIndexName(tableId, tableName, indexId, indexName);
        }
        // 索引名称加上表标识
        return "I_" + tableId.replace(".", "_") + "#" + super.getDBIndexName(tableId, tableName, indexId, indexName);
    }

    /**
     * Same I_ + id + # encoding as the public overload, but built from the index object itself;
     * when it has no table id the plain index name is returned.
     */
    private String getDBIndexName(TableIndex index) {
        if (index.getTableId() == null) {
            return index.getIndexName();
        }
        // 索引名称加上表标识
        return "I_" + index.getTableId().replace(".", "_") + "#" + index.getDBIndexName();
    }

            /**
         * 创建字段
         *
         * @param tableColumn  表字段对象
         * @param beforeColumn 指定字段（未使用）
         */
    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
        // A Component field is added as one ALTER TABLE per array item, delegating to the
        // ArrayItem overload so each item column gets its own definition.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                createColumn(arrayItems.get(j), (TableField) null);
            }
        } else {
            // beforeColumn is not used: ADD COLUMN always appends at the end of the table.
            String sql = String.format("ALTER TABLE \"%s\".%s ADD COLUMN %s", this.current_schema_name, tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, null));
            execute(sql);
        }
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
        // The owning field supplies the table name and the column prefix, so the item must be
        // linked to its TableField.
        TableField tableField = arrayItem.getTableField();
        String sql = String.format("ALTER TABLE \"%s\".%s ADD COLUMN %s", this.current_schema_name, tableField.getDBTableName(), getColumnDefineClause(tableField, arrayItem));
        execute(sql);
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
        // The position argument is discarded and the call forwards to the overload that also
        // ignores it.
        createColumn(arrayItem, (TableField) null);
    }

            /**
         * 创建索引
         *
         * @param tableIndex 索引对象
         */
    @Override
    public void createIndex(TableIndex tableIndex) {
        StringBuilder sqlBuilder = new StringBuilder();
        // A primary index is added as a table constraint; any other index becomes a btree index,
        // prefixed with UNIQUE when isUnique is set.
        if (tableIndex.isPrimarykey()) {
            sqlBuilder.append(String.format("ALTER TABLE \"%s\".%s ADD CONSTRAINT \"%s\" PRIMARY KEY (%s)", this.current_schema_name, tableIndex.getDBTableName(), getDBIndexName(tableIndex), tableIndex.getDBIndexFields().stream().collect(Collectors.joining(","))));
        } else {
            // The index name is quoted so the # and any uppercase letters in the encoded name are
            // kept exactly, which exitIndex and dropIndex rely on when matching pg_indexes.
            sqlBuilder.append(String.format("CREATE %s INDEX \"%s\" ON \"%s\".%s    USING btree (%s)", tableIndex.isUnique() ? "UNIQUE" : "", getDBIndexName(tableIndex), this.current_schema_name, tableIndex.getDBTableName(), tableIndex.getDBIndexFields().stream().collect(Collectors.joining(","))));
        }
        String sql = sqlBuilder.toString();
        execute(sql);
    }

            /**
         * 删除表
         *
         * @param tableName 表名称
         */
    @Override
    public void dropTable(String tableName) {
        // Dropping a table that does not exist is a no-op rather than an error, because the
        // existence check guards the statement.
        if (exitTable(tableName)) {
            String sql = String.format("DROP TABLE \"%s\".%s", this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase());
            execute(sql);
        }
    }

            /**
         * 删除字段
         *
         * @param column 字段
         */
    @Override
    public void dropColumn(TableField column) {
        // Component fields are dropped item by item, each through the ArrayItem overload that
        // builds the field_item column name.
        if (column.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                dropColumn(arrayItems.get(j));
            }
        } else {
            dropColumn(column.getDBTableName(), column.getDBFieldName());
        }
    }

            /**
         * 删除字段
         *
         * @param arrayItem 维度项
         */
    @Override
    public void dropColumn(TableField.ArrayItem arrayItem) {
        // Builds the field_item name without lowercasing; the String overload matches it
        // case-insensitively, so case differences do not matter here.
        dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
    }

            /**
         * 删除字段
         *
         * @param tableName  表名称
         * @param columnName 字段名称
         */
    @Override
    public void dropColumn(String tableName, String columnName) {
        // Existence is checked case-insensitively regardless of isIdentifierCS, so a mixed-case
        // request still finds a column stored in lowercase.
        if (existColumn(tableName, columnName, true)) {
            // 查询字段完整名称
            query("SELECT * FROM information_schema.columns WHERE table_catalog=? AND table_schema=? AND table_name=? ORDER BY ordinal_position ASC", new Object[]{this.current_database_name, this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase()}, rs_fields -> {
                List<String> tableFields = new ArrayList<>();
                while (rs_fields.next()) {
                    String column = rs_fields.getString("column_name");
                    // Every catalog column whose name matches ignoring case is collected, so if
                    // both Abc and abc exist, both are dropped.
                    if (column.equalsIgnoreCase(columnName)) {
                        tableFields.add(column);
                    }
                }
                return tableFields;
            }).forEach(cname -> {
                // The catalog spelling is passed on, which lets doDropColumn decide whether the
                // name must be quoted to match exactly.
                doDropColumn(isIdentifierCS() ? tableName : tableName.toLowerCase(), cname);
            });
        }
    }

    /**
     * 删除字段，含大写字母的字段名加引号
     *
     * @param tableName  表名
     * @param columnName 列名
     */
    private void doDropColumn(String tableName, String columnName) {
        // An unquoted name would be folded to lowercase by PostgreSQL and miss a column stored
        // with uppercase letters, so such names are quoted; e.g. Amt is dropped as "Amt", amt
        // stays unquoted.
        if (columnName.matches(".*[A-Z].*")) { // 有大写字母
            execute(String.format("ALTER TABLE \"%s\".%s DROP COLUMN \"%s\"", this.current_schema_name, tableName, columnName));
        } else {
            execute(String.format("ALTER TABLE \"%s\".%s DROP COLUMN %s", this.current_schema_name, tableName, columnName));
        }
    }

            /**
         * 删除索引
         *
         * @param index 索引
         */
    @Override
    public void dropIndex(TableIndex index) {
        // The encoded I_..#.. name is rebuilt from the index object so it matches the name
        // createIndex gave it.
        dropIndex(index.getDBTableName(), getDBIndexName(index));
    }

            /**
         * 删除索引
         *
         * @param tableName 表名称
         * @param indexName 索引名称
         */
    @Override
    public void dropIndex(String tableName, String indexName) {
        // Returns quietly when the index is absent, so repeated drops do not fail.
        if (!exitIndex(tableName, indexName)) {
            return;
        }
        // PostgreSQL drops an index by its own schema-qualified name; the table name is only used
        // in the existence check.
        String sql = String.format("DROP INDEX \"%s\".\"%s\"", this.current_schema_name, indexName);
        execute(sql);
    }

            /**
         * 重命名表
         *
         * @param sourceName 原名称
         * @param targetName 现名称
         */
    @Override
    public void renameTable(String sourceName, String targetName) {
        // Unlike dropTable, renaming a missing table is an error rather than a no-op.
        if (!exitTable(sourceName)) {
            throw new IllegalArgumentException(String.format("数据库模式【%s】不存在表【%s】", this.current_schema_name, sourceName));
        }
        // Names differing only in case would both fold to the same lowercase name, so the rename
        // goes through a temporary name in two recursive steps instead of one direct statement.
        if (sourceName.equalsIgnoreCase(targetName)) { // 忽略大小写，表名相同，移动表到临时表名，再移动回现名称
            String tempName = null;
            // The temporary name is the source name plus System.nanoTime(), e.g. orders123456789;
            // if a table with that name exists, the loop waits 100 ms and tries a new timestamp.
            while (exitTable(tempName = sourceName + System.nanoTime())) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(String.format("数据库模式【%s】表【%s】重命名错误", this.current_schema_name, sourceName));
                }
            }
            // Both recursive calls take the else branch, since the temporary name differs from
            // both source and target ignoring case.
            renameTable(sourceName, tempName);
            renameTable(tempName, targetName);
        } else {
            String sql = String.format("ALTER TABLE \"%s\".%s RENAME TO %s", this.current_schema_name, isIdentifierCS() ? sourceName : sourceName.toLowerCase(), isIdentifierCS() ? targetName : targetName.toLowerCase());
            execute(sql);
        }
    }

            /**
         * 重命名字段
         *
         * @param tableColumn      字段
         * @param targetColumnName 现名称
         */
    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
        // Each array item column is renamed so that its new name is the target field name followed
        // by the item's unchanged item name.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (TableField.ArrayItem arrayItem : arrayItems) {
                renameColumn(arrayItem, (isIdentifierCS() ? targetColumnName : targetColumnName.toLowerCase()), (isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase()));
            }
        } else {
            // Only the column name changes; type, default and nullability remain as they are.
            String sql = String.format("ALTER TABLE \"%s\".%s RENAME %s TO %s", this.current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), (isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase()), (isIdentifierCS() ? targetColumnName : targetColumnName.toLowerCase()));
            execute(sql);
        }
    }

            /**
         * 重命名字段
         *
         * @param arrayItem            字段维度项
         * @param targetColumnName     现字段名称
         * @param targetArrayItemName  现字段维度项名称
         */
    @Override
    public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        TableField tableColumn = arrayItem.getTableField();
        // Both the old and the new column names are assembled as field_item, lowercased while
        // isIdentifierCS is false.
        String sql = String.format("ALTER TABLE \"%s\".%s RENAME %s_%s TO %s_%s", this.current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), (isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase()), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase(), isIdentifierCS() ? targetColumnName : targetColumnName.toLowerCase(), isIdentifierCS() ? targetArrayItemName : targetArrayItemName.toLowerCase());
        execute(sql);
    }

            /**
         * 修改字段类型和配置（可扩充其他项）
         *
         * @param tableColumn 修改后字段对象
         */
    @Override
    public void changeColumn(TableField tableColumn) {
        // Component fields are changed item by item; each item column gets its type from
        // getColumnDataType.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (TableField.ArrayItem arrayItem : arrayItems) {
                changeColumn(arrayItem);
            }
        } else {
            // For these five types no type change is issued; only nullability is synchronised, by
            // comparing the desired field with the column read from the catalog.
            if (tableColumn.getDataType() == GOTDataType.Date
                    || tableColumn.getDataType() == GOTDataType.Time
                    || tableColumn.getDataType() == GOTDataType.DateTime
                    || tableColumn.getDataType() == GOTDataType.Blob
                    || tableColumn.getDataType() == GOTDataType.Clob) {
                // The current nullability has to be read from the database because the passed
                // field only describes the wanted state.
                TableField dbColumn = readerColumn(tableColumn.getDBTableName(), tableColumn.getDBFieldName());
                if (dbColumn == null) {
                    throw new RuntimeException(String.format("数据库表%s字段%s不存在", tableColumn.getDBTableName(), tableColumn.getDBFieldName()));
                }
                // SET NOT NULL runs only on a transition from nullable to non-null, and DROP NOT
                // NULL only on the reverse; when both sides agree nothing is executed.
                if (dbColumn.isAllowNull() && tableColumn.isAllowNull() == false) {
                    String sql = String.format("ALTER TABLE \"%s\".%s  ALTER COLUMN %s SET NOT NULL;", this.current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), (isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase()));
                    execute(sql);
                } else if (dbColumn.isAllowNull() == false && tableColumn.isAllowNull()) {
                    String sql = String.format("ALTER TABLE \"%s\".%s  ALTER COLUMN %s DROP NOT NULL;", this.current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), (isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase()));
                    execute(sql);
                }
                return;
            }
            // For all other types only the column type is replaced, e.g. a String of length 50
            // becomes varchar(50); defaults and NOT NULL are left untouched.
            String sql = String.format("ALTER TABLE \"%s\".%s ALTER COLUMN %s TYPE %s", this.current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), (isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase()), getColumnDataType(tableColumn, null));
            execute(sql);
        }
    }

            /**
         * 修改字段类型和配置（可扩充其他项）
         *
         * @param arrayItem 修改后的字段维度项
         */
    @Override
    public void changeColumn(TableField.ArrayItem arrayItem) {
        TableField tableColumn = arrayItem.getTableField();
        // The item column is located as field_item and given the type derived from the item, which
        // getColumnDataType supports only for String items.
        String sql = String.format("ALTER TABLE \"%s\".%s ALTER COLUMN %s_%s TYPE %s", this.current_schema_name, isIdentifierCS() ? tableColumn.getDBTableName() : tableColumn.getDBTableName().toLowerCase(), (isIdentifierCS() ? tableColumn.getDBFieldName() : tableColumn.getDBFieldName().toLowerCase()), isIdentifierCS() ? arrayItem.getItemName() : arrayItem.getItemName().toLowerCase(), getColumnDataType(tableColumn, arrayItem));
        execute(sql);
    }

            /**
         * 同步表字段顺序
         *
         * @param table 表对象
         */
    @Override
    public void synchronizeColumnOrder(Table table) {
    }

            /**
         * 最大字符长度
         *
         * @param tableName  表名称
         * @param columnName 字段名称
         */
    @Override
    public int maximumLength(String tableName, String columnName) {
        // max(char_length) returns NULL when the table has no rows or only NULLs, and JDBC getInt
        // turns that NULL into 0.
        String sql = String.format("SELECT max(char_length(%s)) FROM \"%s\".%s", isIdentifierCS() ? columnName : columnName.toLowerCase(), this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase());
        return query(sql, rs -> {
            if (rs.next()) return rs.getInt(1);
            return 0;
        });
    }

            /**
         * 最大小数位数
         *
         * @param tableName  表名称
         * @param columnName 字段名称
         */
    @Override
    public int maximumScale(String tableName, String columnName) {
        // The scale is measured as the length of the fractional part without its "0.": a value of
        // 12.345 gives 0.345, which gives "345", so the scale is 3. The zeros that the column's
        // scale pads the text with are trimmed first. Rows with no fractional part are left out.
        String sql = String.format("SELECT MAX(CHARACTER_LENGTH(REPLACE(TRIM(TRAILING '0' FROM CAST(c AS VARCHAR)), '0.',''))) FROM (SELECT (%s - FLOOR(%s)) AS c FROM \"%s\".%s) t WHERE c > 0", isIdentifierCS() ? columnName : columnName.toLowerCase(), isIdentifierCS() ? columnName : columnName.toLowerCase(), this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase());
        // With no qualifying rows MAX yields NULL, which getInt reads as 0, so a column of whole
        // numbers reports scale 0.
        return query(sql, rs -> {
            if (rs.next()) return rs.getInt(1);
            return 0;
        });
    }

            /**
         * 将数据库类型转换成GOT数据类型
         *
         * @param columnType 数据库类型
         */
    @Override
    public GOTDataType getGOTDataType(String columnType) {
        // Maps the data_type text of information_schema.columns, which uses full PostgreSQL type
        // names, back to the model types; e.g. the varchar, int2 and bool columns created by
        // getColumnDataType are reported as character varying, smallint and boolean.
        if ("character varying".equalsIgnoreCase(columnType)) { // 字符
            return GOTDataType.String;
        } else if ("bigint".equalsIgnoreCase(columnType)) { // 数值
            return GOTDataType.Long;
        } else if ("numeric".equalsIgnoreCase(columnType)) { // 数值
            return GOTDataType.Decimal;
        } else if ("date".equalsIgnoreCase(columnType)) { // 日期
            return GOTDataType.Date;
        } else if ("time without time zone".equalsIgnoreCase(columnType)) { // 时间
            return GOTDataType.Time;
        } else if ("timestamp without time zone".equalsIgnoreCase(columnType)) { // 日期时间
            return GOTDataType.DateTime;
        } else if ("boolean".equalsIgnoreCase(columnType)) { // 布尔
            return GOTDataType.Boolean;
        } else if ("smallint".equalsIgnoreCase(columnType)) { // 枚举
            return GOTDataType.Enum;
        } else if ("text".equalsIgnoreCase(columnType)) { // 大型字符串
            return GOTDataType.Clob;
        } else if ("bytea".equalsIgnoreCase(columnType)) { // 大型字节
            return GOTDataType.Blob;
        }
        // Any type not created by this class, such as integer or json, causes readerTable and
        // readerColumn to fail with this exception.
        throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
    }

            /**
         * 将GOT数据类型转换成数据库列类型
         *
         * @param field     字段
         * @param arrayItem 维度项
         */
    @Override
    public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
        // Inverse of getGOTDataType: each model type maps to one PostgreSQL type, so a created
        // column reads back as the same model type.
        GOTDataType dataType = field.getDataType();
        if (dataType == GOTDataType.String) {
            return String.format("varchar(%s)", field.getMax_length());
        } else if (dataType == GOTDataType.Long) {
            return "bigint";
        } else if (dataType == GOTDataType.Decimal) {
            // Precision is fixed at 38 and only the scale comes from the field, e.g. scale 2 gives
            // numeric(38,2).
            return String.format("numeric(38,%s)", field.getScale());
        } else if (dataType == GOTDataType.Date) {
            return "date";
        } else if (dataType == GOTDataType.Time) {
            return "time(6)";
        } else if (dataType == GOTDataType.DateTime) {
            return "timestamp(6)";
        } else if (dataType == GOTDataType.Boolean) {
            return "bool";
        } else if (dataType == GOTDataType.Enum) {
            return "int2";
        } else if (dataType == GOTDataType.Component) {
            // Component columns derive their type from the array item rather than the field, and
            // only String items are accepted.
            if (arrayItem.getDataType() == GOTDataType.String) {
                return String.format("character varying(%s)", arrayItem.getMax_length());
            } else {
                throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
            }
        } else if (dataType == GOTDataType.Blob) {
            return "bytea";
        } else if (dataType == GOTDataType.Clob) {
            return "text";
        }
        throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
    }

            /**
         * 读取数据库表
         *
         * @param tableName 表名称
         */
    @Override
    public Table readerTable(String tableName) {
        // Tables excluded by the configuration are reported as absent, the same as tables that do
        // not exist.
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        if (!exitTable(tableName)) {
            return null;
        }
        // The stored table name comes from the catalog, so the returned Table carries the
        // lowercase spelling actually in the database.
        return query("SELECT table_name FROM information_schema.tables WHERE table_catalog=? AND table_schema=? AND table_name=?", new Object[]{this.current_database_name, this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase()}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Table table = new Table();
            table.setTableName(rs.getString(1));
            // Columns are read in ordinal_position order, so field order matches the physical
            // column order of the table.
            table.addAllTableField(query("SELECT * FROM information_schema.columns WHERE table_catalog=? AND table_schema=? AND table_name=? ORDER BY ordinal_position ASC", new Object[]{this.current_database_name, this.current_schema_name, table.getDBTableName()}, rs_fields -> {
                List<TableField> tableFields = new ArrayList<>();
                while (rs_fields.next()) {
                    TableField tableField = new TableField();
                    tableField.setTableName(table.getDBTableName());
                    tableField.setFieldName(rs_fields.getString("column_name"));
                    tableField.setDataType(getGOTDataType(rs_fields.getString("data_type")));
                    if (tableField.getDataType() == GOTDataType.String) {
                        tableField.setMax_length(rs_fields.getInt("character_maximum_length"));
                    } else if (tableField.getDataType() == GOTDataType.Decimal) {
                        tableField.setPrecision(rs_fields.getInt("numeric_precision"));
                        tableField.setScale(rs_fields.getInt("numeric_scale"));
                    }
                    tableField.setAllowNull(rs_fields.getBoolean("is_nullable"));
                    String column_default = rs_fields.getString("column_default");
                    if (column_default != null) {
                        if (tableField.getDataType() == GOTDataType.String) { // 字符串类型
                            // String defaults are reported like 'abc'::character varying; removing
                            // the 19-character cast suffix leaves 'abc', and stripping the
                            // surrounding quotes gives abc, while '' becomes an empty default.
                            column_default = column_default.substring(0, column_default.length() - 19);
                            tableField.setDefaultValue("''".equals(column_default) ? "" : column_default.substring(1, column_default.length() - 1));
                        } else {
                            tableField.setDefaultValue(column_default);
                        }
                    }
                    tableField.setAutoIncrement(rs_fields.getBoolean("is_identity"));
                    tableFields.add(tableField);
                }
                return tableFields;
            }));
            // Reads every index on the table from pg_catalog; relkind i limits the joined
            // relations to indexes, and each row also yields the unique and primary flags and the
            // index oid.
            table.addAllTableIndex(query("SELECT ic.relname,i.indisunique, i.indisprimary, ic.oid FROM pg_index i INNER JOIN pg_class ic ON i.indexrelid=ic.oid INNER JOIN pg_class t ON i.indrelid=t.oid INNER JOIN pg_namespace ns ON t.relnamespace=ns.oid WHERE ns.nspname=? AND t.relname=? AND ic.relkind='i'", new Object[]{this.current_schema_name, table.getDBTableName()}, rs_index -> {
                List<TableIndex> tableIndexs = new ArrayList<>();
                while (rs_index.next()) {
                    TableIndex tableIndex = new TableIndex();
                    tableIndex.setTableName(table.getDBTableName());
                    String indexName = rs_index.getString(1);
                    // 获取索引标识
                    if (indexName.indexOf("#") != -1) {
                        // Reverses the naming from getDBIndexName: I_a_b#idx yields table id a.b
                        // by dropping the I_ prefix and turning underscores into dots, and index
                        // name idx from the text after the #.
                        tableIndex.setTableId(indexName.substring(2, indexName.indexOf("#")).replace("_", "."));
                        tableIndex.setIndexName(indexName.substring(indexName.indexOf("#") + 1));
                    } else {
                        tableIndex.setIndexName(indexName);
                    }
                    tableIndex.setUnique(rs_index.getBoolean(2));
                    tableIndex.setPrimarykey(rs_index.getBoolean(3));
                    // The index's own attributes in pg_attribute, ordered by attnum, give the
                    // indexed column names in key order.
                    tableIndex.addIndexFields(query("SELECT attname FROM pg_attribute WHERE attrelid=? ORDER BY attnum ASC", new Object[]{rs_index.getLong(4)}, rs_indexColumn -> {
                        List<String> indexColumns = new ArrayList();
                        while (rs_indexColumn.next()) {
                            indexColumns.add(rs_indexColumn.getString(1));
                        }
                        return indexColumns;
                    }));
                    tableIndexs.add(tableIndex);
                }
                return tableIndexs;
            }));
            return table;
        });
    }

            /**
         * 获取字段
         *
         * @param tableName  表名称
         * @param columnName 字段名称
         */
    @Override
    public TableField readerColumn(String tableName, String columnName) {
        // Returns null when the column is absent; the table and column names are lowercased
        // because PostgreSQL stores unquoted identifiers that way.
        return query("SELECT * FROM information_schema.columns WHERE table_catalog=? AND table_schema=? AND table_name=? AND column_name=? ", new Object[]{this.current_database_name, this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), isIdentifierCS() ? columnName : columnName.toLowerCase()}, rs_fields -> {
            TableField tableField = null;
            if (rs_fields.next()) {
                tableField = new TableField();
                tableField.setTableName(rs_fields.getString("table_name"));
                tableField.setFieldName(rs_fields.getString("column_name"));
                tableField.setDataType(getGOTDataType(rs_fields.getString("data_type")));
                if (tableField.getDataType() == GOTDataType.String) {
                    tableField.setMax_length(rs_fields.getInt("character_maximum_length"));
                } else if (tableField.getDataType() == GOTDataType.Decimal) {
                    tableField.setPrecision(rs_fields.getInt("numeric_precision"));
                    tableField.setScale(rs_fields.getInt("numeric_scale"));
                }
                tableField.setAllowNull(rs_fields.getBoolean("is_nullable"));
                String column_default = rs_fields.getString("column_default");
                if (column_default != null) {
                    if (tableField.getDataType() == GOTDataType.String) { // 字符串类型
                        // Same default parsing as readerTable: the 19-character ::character
                        // varying suffix is cut, then the surrounding quotes.
                        column_default = column_default.substring(0, column_default.length() - 19);
                        tableField.setDefaultValue("''".equals(column_default) ? "" : column_default.substring(1, column_default.length() - 1));
                    } else {
                        tableField.setDefaultValue(column_default);
                    }
                }
                tableField.setAutoIncrement(rs_fields.getBoolean("is_identity"));
            }
            return tableField;
        });
    }

            /**
         * 获取索引
         *
         * @param tableName 表名称
         * @param indexName 索引名称
         */
    @Override
    public TableIndex readerIndex(String tableName, String indexName) {
        // Like readerTable, configured ignored tables and missing indexes both give null.
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        if (!exitIndex(tableName, indexName)) {
            return null;
        }
        // The index name is matched exactly without lowercasing, because encoded names are created
        // quoted and keep their case.
        return query("SELECT t.relname, ic.relname,i.indisunique, i.indisprimary, ic.oid FROM pg_index i INNER JOIN pg_class ic ON i.indexrelid=ic.oid INNER JOIN pg_class t ON i.indrelid=t.oid INNER JOIN pg_namespace ns ON t.relnamespace=ns.oid WHERE ns.nspname=? AND t.relname=? AND ic.relname=? AND ic.relkind='i'", new Object[]{this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), indexName}, rs_index -> {
            TableIndex tableIndex = null;
            if (rs_index.next()) {
                tableIndex = new TableIndex();
                tableIndex.setTableName(rs_index.getString(1));
                String dbIndexName = rs_index.getString(2);
                // 获取索引标识
                if (dbIndexName.indexOf("#") != -1) {
                    tableIndex.setTableId(dbIndexName.substring(2, dbIndexName.indexOf("#")).replace("_", "."));
                    tableIndex.setIndexName(dbIndexName.substring(dbIndexName.indexOf("#") + 1));
                } else {
                    tableIndex.setIndexName(dbIndexName);
                }
                tableIndex.setUnique(rs_index.getBoolean(3));
                tableIndex.setPrimarykey(rs_index.getBoolean(4));
                tableIndex.addIndexFields(query("SELECT attname FROM pg_attribute WHERE attrelid=? ORDER BY attnum ASC", new Object[]{rs_index.getLong(5)}, rs_indexColumn -> {
                    List<String> indexColumns = new ArrayList();
                    while (rs_indexColumn.next()) {
                        indexColumns.add(rs_indexColumn.getString(1));
                    }
                    return indexColumns;
                }));
            }
            return tableIndex;
        });
    }

            /**
         * 数据库是否存在
         *
         * @param databaseName 数据库名称
         */
    @Override
    public boolean exitDatabase(String databaseName) {
        // Template databases are excluded, so the check only finds databases that can be connected
        // to as ordinary databases.
        return query("SELECT * FROM pg_database WHERE datistemplate = false AND datname=?", new Object[]{databaseName}, rs -> {
            return rs.next();
        });
    }

            /**
         * 表是否存在
         *
         * @param tableName 表名称
         */
    @Override
    public boolean exitTable(String tableName) {
        // Limited to the current catalog and schema; a table of the same name in another schema is
        // not counted.
        return query("SELECT COUNT(*) FROM information_schema.tables WHERE table_catalog=? AND table_schema=? AND table_name=?", new Object[]{this.current_database_name, this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase()}, rs -> {
            return rs.next() && rs.getInt(1) == 1;
        });
    }

            /**
         * 字段是否存在
         *
         * @param tableName  表名称
         * @param columnName 字段名称
         */
    @Override
    public boolean exitColumn(String tableName, String columnName) {
        // Case-insensitive matching is used whenever identifiers are not case-sensitive, which is
        // always the case while isIdentifierCS returns false.
        return existColumn(tableName, columnName, !isIdentifierCS());
    }

    /**
     * Loads every column name of the table and compares in Java, so the ignoreCase flag can decide
     * between exact and case-insensitive matching.
     */
    private boolean existColumn(String tableName, String columnName, boolean ignoreCase) {
        return query("SELECT column_name FROM information_schema.columns WHERE table_catalog=? AND table_schema=? AND table_name=?  ", new Object[]{this.current_database_name, this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase()}, rs -> {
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

            /**
         * 索引是否存在
         *
         * @param tableName 表名称
         * @param indexName 索引名称
         */
    @Override
    public boolean exitIndex(String tableName, String indexName) {
        // pg_indexes lists indexes by schema, table and index name, so one returned row is enough
        // to prove existence.
        return query("SELECT * FROM pg_indexes WHERE schemaname=? AND tablename=? AND indexname=?", new Object[]{this.current_schema_name, isIdentifierCS() ? tableName : tableName.toLowerCase(), indexName}, rs -> {
            return rs.next();
        });
    }

            /**
         * 索引是否存在
         *
         * @param index 索引
         */
    @Override
    public boolean exitIndex(TableIndex index) {
        // Checks under the encoded name so it matches what createIndex created.
        return exitIndex(index.getDBTableName(), getDBIndexName(index));
    }

            /**
         * 读取表名称集合
         */
    @Override
    protected List<String> readTableNames() {
        // Only BASE TABLE rows are returned, so views in the schema are not listed.
        return query("SELECT table_name from information_schema.tables where table_catalog=? and table_schema=? and table_type=?", new Object[]{this.current_database_name, current_schema_name, "BASE TABLE"}, rs -> {
            List<String> tableNames = new ArrayList<>();
            while (rs.next()) {
                tableNames.add(rs.getString(1));
            }
            return tableNames;
        });
    }

    @Override
    public boolean isIdentifierCS() {
        // Returning false makes this class lowercase every table and column name, matching how
        // PostgreSQL folds unquoted identifiers.
        return false;
    }

}
