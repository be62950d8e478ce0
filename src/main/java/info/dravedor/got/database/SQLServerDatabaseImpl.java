/*
 * Generates and runs SQL Server DDL and catalog queries that turn the Table, TableField and
 * TableIndex model into real tables, columns, indexes and default constraints, and read existing
 * ones back into that model. Every statement is built as a string and passed to the inherited
 * execute or query helpers. Existence checks against sys.tables, sys.columns, sys.indexes and
 * sys.default_constraints guard most drops. A Component field has no single column: each array
 * item becomes its own column named field_item, and every operation expands it that way.
 * Constraint names follow a shared scheme, PK_tableId for primary keys and DF_tableId_fieldId or
 * DF_tableId_fieldId_itemId for defaults, so later calls can find and drop what earlier calls
 * created. When indexes are read back, a primary key is renamed RecIdx, and readerIndex maps
 * RecIdx back to the real key name.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * SQLServer数据库操作
 */
class SQLServerDatabaseImpl extends AbstractDatabase {

    public SQLServerDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        // The executer and config are held by the base class, which supplies the execute, query,
        // log and getDatabaseConfig members used throughout this class.
        super(jdbcExecuter, databaseConfig);
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.SQLServer;
    }

    @Override
    public List<String> readerTableNames() {
        // Delegates to readTableNames, so the sysdiagrams exclusion and the config's ignoreReader
        // filter apply here too.
        return readTableNames();
    }

    @Override
    public boolean exitDatabase(String databaseName) {
        // The database name is bound as a parameter, so only an exact name match in sys.databases
        // is counted.
        String sql = "SELECT COUNT(*) FROM sys.databases WHERE name=?";
        return query(sql, new Object[]{databaseName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                // A count of exactly one means present; a count of zero, or no row at all, yields
                // false.
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    @Override
    public void createDatabase(String databaseName) {
        // The name is bracket-quoted so names with spaces or reserved words are accepted as
        // identifiers.
        String sql = String.format("CREATE DATABASE [%s]", databaseName);
        execute(sql);
    }

    /**
     * 创建表，并在同一语句中创建非主键索引
     *
     * @param table 表
     */
    @Override
    public void createTable(Table table) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Builds one string: column definitions, then the primary key constraint, which closes the
        // CREATE TABLE, then a CREATE INDEX clause for each non-primary index appended directly
        // after it.
        sqlBuilder.append(String.format("CREATE TABLE [%s] (", table.getDBTableName()));
        List<TableField> tableFields = table.getTableFields();
        for (int i = 0; i < tableFields.size(); i++) {
            TableField tableField = tableFields.get(i);
            // sql无法处理组件字段，暂时只能逐个处理子字段
            if (tableField.getDataType() == GOTDataType.Component) {
                // Each array item becomes its own column named field_item. For a field Addr with
                // items City and Zip, this emits [Addr_City] and [Addr_Zip], each followed by a
                // comma so the primary key clause can come next.
                for (int j = 0; j < tableField.getArrayItems().size(); j++) {
                    TableField.ArrayItem arrayItem = tableField.getArrayItems().get(j);
                    sqlBuilder.append(String.format("[%s_%s]", tableField.getDBFieldName(), arrayItem.getItemName())).append(" ");
                    sqlBuilder.append(getColumnDataType(tableField, arrayItem));
                    // IDENTITY and DEFAULT exclude each other here. An auto-increment field gets
                    // IDENTITY and no default; otherwise a named default is always added, quoted
                    // as a string literal.
                    if (tableField.isAutoIncrement()) {
                        sqlBuilder.append(" ").append("IDENTITY");
                    } else {
                        // This DF_tableId_fieldId_itemId name must match the one createColumn
                        // checks before re-adding the column. For example, table 10015, field
                        // 10003 and item 2 give DF_10015_10003_2.
                        sqlBuilder.append(" ").append(String.format("CONSTRAINT [DF_%s_%s_%s] DEFAULT ('%s')", table.getTableId(), tableField.getFieldId(), arrayItem.getItemId(), arrayItem.getDefaultValue()));
                    }
                    // Nullability comes from the parent field, so all sub-columns of one component
                    // share it.
                    sqlBuilder.append(" ").append(tableField.isAllowNull() ? "NULL" : "NOT NULL");
                    sqlBuilder.append(",");
                }
            } else {
                sqlBuilder.append(String.format("[%s]", tableField.getDBFieldName())).append(" ");
                // getColumnDefinition supplies the SQL type, then IDENTITY or an optional named
                // default, then the nullability keyword.
                sqlBuilder.append(getColumnDefinition(tableField));
                sqlBuilder.append(",");
            }
        }
        // getPrimaryIndex must return an index here, because the table is always created with a
        // PK_tableId primary key constraint, and exitIndex and dropIndex look it up by that name.
        TableIndex primaryIndex = table.getPrimaryIndex();
        sqlBuilder.append(String.format("CONSTRAINT [PK_%s]", table.getTableId())).append(" ");
        sqlBuilder.append("PRIMARY KEY ");
        sqlBuilder.append("(");
        List<String> indexFields = primaryIndex.getDBIndexFields();
        for (int j = 0; j < indexFields.size(); j++) {
            // Index field names are appended as given, without square brackets, separated by
            // commas.
            sqlBuilder.append(indexFields.get(j));
            if (j < indexFields.size() - 1) {
                sqlBuilder.append(",");
            }
        }
        sqlBuilder.append(")");
        // This second parenthesis closes the column list opened right after CREATE TABLE.
        sqlBuilder.append(")");

        List<TableIndex> tableIndexs = table.getTableIndexs();
        for (int i = 0; i < tableIndexs.size(); i++) {
            TableIndex index = tableIndexs.get(i);
            // The primary index is skipped because the PK constraint above already created it.
            if (!index.isPrimarykey()) {
                sqlBuilder.append("CREATE ");
                if (index.isUnique()) {
                    sqlBuilder.append("UNIQUE ");
                }
                // For a unique index IX_A on table T with columns colA and colB, this yields
                // CREATE UNIQUE INDEX [IX_A] ON [T](colA,colB).
                sqlBuilder.append(String.format("INDEX [%s] ON [%s]", index.getDBIndexName(), table.getDBTableName()));
                sqlBuilder.append("(");
                indexFields = index.getDBIndexFields();
                for (int j = 0; j < indexFields.size(); j++) {
                    sqlBuilder.append(indexFields.get(j));
                    if (j < indexFields.size() - 1) {
                        sqlBuilder.append(",");
                    }
                }
                sqlBuilder.append(")");
            }
        }

        String sql = sqlBuilder.toString();
        // All generated DDL goes to a single execute call, so the table and its indexes are
        // submitted together.
        execute(sql);
    }

    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        // The table name comes from the field itself, not from a Table object.
        sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
        // 添加组件
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = tableColumn.getArrayItems();
            if (arrayItems.size() > 0) {
                // A single ADD keyword heads a comma-separated list of sub-columns, so all items
                // of the component are added in one ALTER TABLE statement.
                sqlBuilder.append("ADD ");
            }
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);
                // Uses the same name as createTable. A leftover constraint with that name is
                // dropped first, because SQL Server constraint names must be unique within a
                // schema and the ADD below reuses the name.
                String defaultConstraintName = String.format("DF_%s_%s_%s", tableColumn.getTableId(), tableColumn.getFieldId(), arrayItem.getItemId());
                if (existDefaultConstraint(tableColumn.getDBTableName(), defaultConstraintName)) {
                    dropConstraint(tableColumn.getDBTableName(), defaultConstraintName);
                }

                sqlBuilder.append(String.format("[%s_%s] %s", tableColumn.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableColumn, arrayItem)));
                sqlBuilder.append(String.format(" CONSTRAINT [%s] DEFAULT ('%s')", defaultConstraintName, arrayItem.getDefaultValue()));
                sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? "NULL" : "NOT NULL");
                // Commas go only between items, never after the last one, since nothing follows
                // the list.
                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            // Plain fields use DF_tableId_fieldId, the same name getColumnDefinition writes. Any
            // existing constraint with that name is dropped before the ADD recreates it.
            String defaultConstraintName = String.format("DF_%s_%s", tableColumn.getTableId(), tableColumn.getFieldId());
            if (existDefaultConstraint(tableColumn.getDBTableName(), defaultConstraintName)) {
                dropConstraint(tableColumn.getDBTableName(), defaultConstraintName);
            }

            // getColumnDefinition supplies the type, then IDENTITY or a named default, then
            // nullability, so this matches how createTable defines the same column.
            sqlBuilder.append(String.format("ADD [%s] %s ", tableColumn.getDBFieldName(), getColumnDefinition(tableColumn)));
        }
        String sql = sqlBuilder.toString();
        execute(sql);
    }

    /**
     * Adds the column for one array item of a component, using the same naming and
     * default-constraint scheme as the component branch of createColumn(TableField, TableField).
     */
    @Override
    public void createColumn(ArrayItem arrayItem, TableField beforeColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
        // For example, field Addr, item Zip and string length 10 give ADD [Addr_Zip] nvarchar(10).
        sqlBuilder.append(String.format("ADD [%s_%s] %s", tableColumn.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableColumn, arrayItem)));

        String defaultConstraintName = String.format("DF_%s_%s_%s", tableColumn.getTableId(), tableColumn.getFieldId(), arrayItem.getItemId());
        sqlBuilder.append(String.format(" CONSTRAINT [%s] DEFAULT ('%s')", defaultConstraintName, arrayItem.getDefaultValue()));
        sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? "NULL" : "NOT NULL");

        String sql = sqlBuilder.toString();

        // The check and drop run before execute, so the constraint name is free again when the
        // ALTER TABLE reuses it. The string built above is not affected by the drop.
        if (existDefaultConstraint(tableColumn.getDBTableName(), defaultConstraintName)) {
            dropConstraint(tableColumn.getDBTableName(), defaultConstraintName);
        }

        execute(sql);
    }

    /**
     * Builds the part of a column definition after its name: the SQL type from getColumnDataType
     * with no array item, then IDENTITY or an optional named default, then a nullability keyword.
     */
    private String getColumnDefinition(TableField tableField) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Passing null is accepted only for non-component types, because getColumnDataType reads
        // the item only for Component.
        sqlBuilder.append(getColumnDataType(tableField, null));
        if (tableField.isAutoIncrement()) {
            sqlBuilder.append(" ").append("IDENTITY");
        } else {
            String defaultValue = tableField.getDefaultValue();
            // Unlike component items, a plain field gets a default constraint only when its
            // default value is non-null.
            if (defaultValue != null) {
                sqlBuilder.append(" ").append(String.format("CONSTRAINT [DF_%s_%s] DEFAULT ('%s')",
                        tableField.getTableId(),
                        tableField.getFieldId(),
                        defaultValue
                ));
            }
        }

        if ((!tableField.getDataType().equals(GOTDataType.Date))
                && (!tableField.getDataType().equals(GOTDataType.Time))
                && (!tableField.getDataType().equals(GOTDataType.DateTime))
                && (!tableField.getDataType().equals(GOTDataType.Blob))
                && (!tableField.getDataType().equals(GOTDataType.Clob))) {
            sqlBuilder.append(" ").append(tableField.isAllowNull() ? "NOT NULL" : "NOT NULL");
        } else {
            if (tableField.isAllowNull()) {
                sqlBuilder.append(" NULL");
            } else {
                sqlBuilder.append(" ").append(tableField.isAllowNull() ? "NULL" : "NOT NULL");
            }
        }
        return sqlBuilder.toString();
    }

    @Override
    public void createColumn(ArrayItem arrayItem, ArrayItem beforeColumn) {
        // The explicit cast sends the null to the (ArrayItem, TableField) overload instead of this
        // one.
        this.createColumn(arrayItem, (TableField) null);
    }

    @Override
    public void createIndex(TableIndex tableIndex) {
        // Primary keys are added as a named constraint through ALTER TABLE; other indexes are
        // added through CREATE INDEX.
        StringBuilder sqlBuilder = new StringBuilder();
        // 创建主键索引
        if (tableIndex.isPrimarykey()) {
            sqlBuilder.append(String.format("ALTER TABLE [%s]", tableIndex.getDBTableName()));
            // PK_tableId matches the name createTable gives the key and the name dropIndex and
            // exitIndex expect.
            sqlBuilder.append(String.format(" ADD  CONSTRAINT [PK_%s] PRIMARY KEY", tableIndex.getTableId()));
            sqlBuilder.append("(");
            List<String> indexFields = tableIndex.getDBIndexFields();
            for (int j = 0; j < indexFields.size(); j++) {
                sqlBuilder.append(indexFields.get(j));
                if (j < indexFields.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
            sqlBuilder.append(")");

        } else {
            // For a non-unique index the empty format slot gives CREATE  INDEX with two spaces,
            // which SQL Server accepts.
            sqlBuilder.append(String.format("CREATE %s INDEX [%s] ON [%s]", tableIndex.isUnique() ? "UNIQUE" : "", tableIndex.getDBIndexName(), tableIndex.getDBTableName()));
            sqlBuilder.append("(");
            List<String> indexFields = tableIndex.getDBIndexFields();
            for (int j = 0; j < indexFields.size(); j++) {
                sqlBuilder.append(indexFields.get(j));
                if (j < indexFields.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
            sqlBuilder.append(")");
        }
        String sql = sqlBuilder.toString();
        execute(sql);
    }

    /**
     * 删除表
     */
    @Override
    public void dropTable(String tableName) {
        // The formatted name is used both for the existence check and for the DROP. Nothing runs
        // when the table is absent, so repeated calls do no harm.
        tableName = formatTableName(tableName);
        if (exitTable(tableName)) {
            String sql = String.format("DROP TABLE [%s]", tableName);
            execute(sql);
        }
    }

    /**
     * 重命名表
     *
     * @param sourceName 表
     */
    @Override
    public void renameTable(String sourceName, String targetName) {
        // Both checks use exitTable. A missing source table or an existing target table aborts
        // with a RuntimeException before sp_rename runs.
        if (exitTable(sourceName) && !exitTable(targetName)) {
            // With two arguments, sp_rename renames the object itself; both names go in square
            // brackets.
            String sql = "EXECUTE sp_rename [%s], [%s]";
            execute(String.format(sql, sourceName, targetName));
        } else {
            throw new RuntimeException(String.format("重命名失败【%s-->%s】, 源名称表不存在或目标表名重复", sourceName, targetName));
        }
    }

    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
        // A component has no column of its own, so each item's field_item column is renamed to
        // target_item; renaming Addr to Home turns Addr_City into Home_City. One sp_rename runs
        // per item, so an error partway through leaves the earlier items renamed.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                ArrayItem arrayItem = arrayItems.get(j);
                String sql = "EXECUTE sp_rename [%s.%s_%s], [%s_%s],'COLUMN'";
                sql = String.format(sql,
                        tableColumn.getDBTableName(),
                        tableColumn.getDBFieldName(),
                        arrayItem.getItemName(),
                        targetColumnName,
                        arrayItem.getItemName()
                );
                execute(sql);
            }
        } else {
            // The 'COLUMN' argument makes sp_rename read the first name as table.column; the new
            // name is given without the table.
            String sql = "EXECUTE sp_rename [%s.%s], [%s],'COLUMN'";
            sql = String.format(sql, tableColumn.getDBTableName(), tableColumn.getDBFieldName(), targetColumnName);
            execute(sql);
        }

    }

    @Override
    public void renameColumn(ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        // Both parts of the column name may change. For example, targetColumnName Home and
        // targetArrayItemName PostCode turn Addr_Zip into Home_PostCode.
        TableField tableColumn = arrayItem.getTableField();
        String sql = "EXECUTE sp_rename [%s.%s_%s], [%s_%s],'COLUMN'";
        sql = String.format(sql, tableColumn.getDBTableName(),
                tableColumn.getDBFieldName(),
                arrayItem.getItemName(),
                targetColumnName,
                targetArrayItemName
        );
        execute(sql);
    }

    /**
     * 修改字段
     *
     * @param tableColumn 字段
     */
    @Override
    public void changeColumn(TableField tableColumn) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Components are altered item by item through changeColumn(ArrayItem), one statement per
        // item.
        if (tableColumn.getDataType() == GOTDataType.Component) {
            for (ArrayItem arrayItem : tableColumn.getArrayItems()) {
                changeColumn(arrayItem);
            }
        } else {
            // Only the type, IDENTITY and nullability are restated; defaults are not touched here.
            sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
            sqlBuilder.append("ALTER COLUMN ").append(tableColumn.getDBFieldName());
            // Uses the same type mapping as column creation, so a changed length or scale on the
            // field becomes, for example, nvarchar(80) or decimal(26,4).
            sqlBuilder.append(" ").append(getColumnDataType(tableColumn, null));
            if (tableColumn.isAutoIncrement()) {
                sqlBuilder.append(" IDENTITY");
            }
            sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? "NULL" : "NOT NULL");

            String sql = sqlBuilder.toString();
            execute(sql);
        }
    }

    @Override
    public void changeColumn(ArrayItem arrayItem) {
        StringBuilder sqlBuilder = new StringBuilder();
        // The table and base column name come from the item's parent field; the column altered is
        // field_item.
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE [%s] ", tableColumn.getDBTableName()));
        sqlBuilder.append("ALTER COLUMN ").append(String.format("%s_%s ", tableColumn.getDBFieldName(), arrayItem.getItemName()));
        sqlBuilder.append(getColumnDataType(tableColumn, arrayItem));
        // Nullability is taken from the parent field, as when the column was created.
        sqlBuilder.append(" ").append(tableColumn.isAllowNull() ? " NULL" : " NOT NULL");

        String sql = sqlBuilder.toString();
        execute(sql);
    }

    @Override
    public void dropColumn(TableField column) {
        // A component is dropped as one field_item column per item, through dropColumn(ArrayItem).
        if (column.getDataType() == GOTDataType.Component) {
            List<ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                this.dropColumn(arrayItems.get(j));
            }
        } else {
            dropColumn(column.getDBTableName(), column.getDBFieldName());
        }
    }

    @Override
    public void dropColumn(String tableName, String columnName) {
        // 删除列之前先删除该列的默认约束
        String defaultConstraint = queryFieldDefaultConstraint(tableName, columnName);
        // The constraint name is read from the catalog rather than rebuilt from the DF_ scheme, so
        // a default with any name is found. SQL Server refuses to drop a column that still has a
        // default constraint bound to it.
        if (StringUtils.isNotBlank(defaultConstraint)) {
            dropConstraint(tableName, defaultConstraint);
        }
        // A missing column is skipped without error, so dropping twice does no harm.
        if (exitColumn(tableName, columnName)) {
            String sql = String.format("ALTER TABLE [%s] DROP COLUMN [%s]", tableName, columnName);
            execute(sql);
        }
    }

    @Override
    public void dropColumn(ArrayItem arrayItem) {
        // Builds the field_item column name from the parent field and the item name, then reuses
        // the plain dropColumn path, including its default-constraint cleanup.
        dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
    }

    /**
     * 删除索引
     */
    @Override
    public void dropIndex(TableIndex index) {
        // 主键单独处理
        if (index.isPrimarykey()) {
            // The primary key constraint is addressed by its PK_tableId name and dropped without
            // an existence check; other indexes are dropped only if exitIndex finds them.
            String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT [PK_%s]", index.getDBTableName(), index.getTableId());
            execute(sql);
        } else if (exitIndex(index)) {
            String sql = String.format("DROP INDEX [%s] ON [%s]", index.getDBIndexName(), index.getDBTableName());
            execute(sql);
        }
    }

    /**
     * 删除表约束
     * <code>
     * ALTER TABLE [BCaseDef] DROP CONSTRAINT [DF_10015_10003];
     * </code>
     */
    private void dropConstraint(String tableName, String constraintName) {
        // Works for any named constraint on the table. Callers in this class pass default
        // constraint names that were either found in the catalog or built from the DF_ scheme.
        String sql = String.format("ALTER TABLE [%s] DROP CONSTRAINT  [%s]", tableName, constraintName);
        execute(sql);
    }

    @Override
    public void dropIndex(String tableName, String indexName) {
        // Only an index that exists on that table is dropped; a missing one is ignored.
        if (exitIndex(tableName, indexName)) {
            String sql = String.format("DROP INDEX [%s] ON [%s]", indexName, tableName);
            execute(sql);
        }
    }

    /**
     * 是否存在表
     */
    @Override
    public boolean exitTable(String tableName) {
        // The name is normalized by formatTableName before binding, and the extractor treats a
        // count of exactly one as existing.
        String sql = "SELECT COUNT(*) FROM sys.tables t WHERE t.name=?";
        return query(sql, new Object[]{formatTableName(tableName)}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    @Override
    public boolean exitColumn(String tableName, String columnName) {
        // The join restricts the column name to the given table, so columns with the same name in
        // other tables are not counted.
        String sql = "SELECT COUNT(*) FROM sys.columns c "
                + "INNER JOIN sys.tables t ON c.object_id = t.object_id "
                + "WHERE t.name=? AND c.name=?";
        return query(sql, new Object[]{formatTableName(tableName), columnName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    @Override
    public boolean exitIndex(TableIndex index) {
        String indexName = index.getDBIndexName();
        if (index.isPrimarykey()) {
            // Primary key indexes are looked up under the PK_tableId name that createTable and
            // createIndex assign, not under their model index name.
            indexName = "PK_" + index.getTableId();
        }
        return exitIndex(index.getDBTableName(), indexName);
    }

    @Override
    public boolean exitIndex(String tableName, String indexName) {
        // Unlike exitTable and exitColumn, the table name is bound without formatTableName, so
        // callers must pass the name as it appears in the catalog.
        String sql = "SELECT COUNT(*) FROM sys.indexes i "
                + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                + "WHERE t.name=? AND i.name=?";
        return query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    /**
     * 暂时无法在SQLServer 上执行
     */
    @Override
    public void synchronizeColumnOrder(Table table) {
        // Column order is never changed; the call only logs a warning and returns.
        log.warn("SQL Server不支持字段顺序调整!");
    }

    @Override
    protected List<String> readTableNames() {
        // type='U' keeps only user tables.
        String sql = "SELECT name FROM sys.tables WHERE type='U'";
        List<String> tableNames = query(sql, new ResultSetExtractor<List<String>>() {
            @Override
            public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<String> tableNames = new ArrayList<>();
                while (rs.next()) {
                    String tableName = rs.getString("name");
                    // sysdiagrams is excluded by name, ignoring case, so it never reaches the
                    // model.
                    if ("sysdiagrams".equalsIgnoreCase(tableName)) {
                        continue;
                    }
                    tableNames.add(tableName);
                }
                return tableNames;
            }
        });
        // The config's ignoreReader filter runs after the query, in Java, on the names that
        // remain.
        return tableNames.stream()
                .filter(tableName -> !getDatabaseConfig().ignoreReader(tableName))
                .collect(Collectors.toList());
    }

    /**
     * Builds a Table from the catalog in two passes: first the columns, then the indexes, with one
     * extra query per index to get its ordered columns. Returns null when the config ignores the
     * table or the table does not exist, and wraps any failure in a RuntimeException that names
     * the table.
     */
    @Override
    public Table readerTable(final String tableName) {
        log.debug("Reader Table :" + tableName );
        Table table = null;
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return table;
        }
        if (exitTable(tableName)) {
            try {
                table = new Table();
                table.setTableName(tableName);

                // 读取字段信息
                String sql = "SELECT c.name name, _type.name type, c.max_length max_length, c.precision percision, "
                        + "c.scale scale, c.is_nullable nulllable, _default.definition default_value, c.is_identity autoIncrement "
                        + "FROM sys.columns c "
                        + "INNER JOIN sys.tables t ON c.object_id = t.object_id "
                        + "INNER JOIN sys.types _type ON c.user_type_id = _type.user_type_id "
                        + "LEFT JOIN sys.default_constraints _default ON c.default_object_id = _default.object_id "
                        + "WHERE t.name=?";
                List<TableField> tableFields = query(sql, new Object[]{tableName}, new ResultSetExtractor<List<TableField>>() {
                    @Override
                    public List<TableField> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        List<TableField> tableFields = new ArrayList<>();
                        while (rs.next()) {
                            // Columns the config ignores for this table are left out of the model.
                            if (getDatabaseConfig().ignoreReadColumn(tableName, rs.getString("name"))) {
                                continue;
                            }

                            TableField tableField = new TableField();
                            tableField.setTableName(tableName);
                            tableField.setFieldName(rs.getString("name"));
                            // 特殊处理
                            String type = rs.getString("type");
                            // sys.columns reports max_length -1 for nvarchar(max), so that case
                            // goes through the pseudo type nvarchar(max) and maps to Clob instead
                            // of String. A type unknown to getGOTDataType throws and aborts the
                            // whole read.
                            if ("nvarchar".equals(type) && rs.getInt("max_length") == -1) {
                                tableField.setDataType(getGOTDataType("nvarchar(max)"));
                            } else {
                                tableField.setDataType(getGOTDataType(rs.getString("type")));
                            }

                            if (tableField.getDataType() == GOTDataType.String) {
                                // max_length is in bytes, and nvarchar uses two bytes per
                                // character, so an nvarchar(50) column reports 100 and is stored
                                // here as 50.
                                tableField.setMax_length(rs.getInt("max_length") / 2);
                            } else {
                                tableField.setMax_length(rs.getInt("max_length"));
                            }

                            tableField.setPrecision(rs.getInt("percision"));
                            tableField.setScale(rs.getInt("scale"));
                            tableField.setAllowNull(rs.getInt("nulllable") == 1);
                            String defaultValue = rs.getString("default_value");
                            if (defaultValue != null) {
                                // The catalog stores a default created as DEFAULT ('abc') as the
                                // text ('abc'), so cutting two characters from each end yields
                                // abc. This relies on that quoted, parenthesized form.
                                String value = defaultValue.substring(2, defaultValue.length() - 2);
                                tableField.setDefaultValue(value);
                            }
                            // is_identity is a bit, and 1 marks an IDENTITY column.
                            tableField.setAutoIncrement(rs.getInt("autoIncrement") == 1);
                            tableFields.add(tableField);
                        }
                        return tableFields;
                    }
                });
                table.addAllTableField(tableFields);

                // 读取索引信息
                sql = "SELECT i.name name, i.is_unique indexUnique, i.is_primary_key primary_key "
                        + "FROM sys.indexes i "
                        + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                        + "WHERE t.name=?";

                List<TableIndex> tableIndexs = query(sql, new Object[]{tableName}, new ResultSetExtractor<List<TableIndex>>() {
                    @Override
                    public List<TableIndex> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        List<TableIndex> tableIndexs = new ArrayList<>();
                        while (rs.next()) {
                            // Index names are checked against ignoreReadColumn for this table, and
                            // matching indexes are skipped.
                            if (getDatabaseConfig().ignoreReadColumn(tableName, rs.getString("name"))) {
                                continue;
                            }
                            TableIndex tableIndex = new TableIndex();
                            String indexName = rs.getString("name");
                            tableIndex.setTableName(tableName);
                            tableIndex.setIndexName(indexName);
                            tableIndex.setUnique(rs.getInt("indexUnique") == 1);
                            tableIndex.setPrimarykey(rs.getInt("primary_key") == 1);

                            // Ordering by key_ordinal returns the columns in key order, which the
                            // model keeps for composite indexes.
                            String sql = "SELECT c.name column_name "
                                    + "FROM sys.index_columns ic "
                                    + "INNER JOIN sys.indexes i ON ic.object_id = i.object_id AND ic.index_id = i.index_id "
                                    + "INNER JOIN sys.columns c ON c.object_id = i.object_id AND ic.column_id = c.column_id "
                                    + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                                    + "WHERE t.name=? AND i.name=? "
                                    + "ORDER BY ic.key_ordinal";
                            // The nested query runs while the outer result set is still being
                            // read, so each index costs one extra round trip.
                            List<String> indexColumns = query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<List<String>>() {

                                @Override
                                public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                                    List<String> indexColumns = new ArrayList<>();
                                    while (rs.next()) {
                                        indexColumns.add(rs.getString("column_name"));
                                    }
                                    return indexColumns;
                                }
                            });

                            tableIndex.addIndexFields(indexColumns);
                            if (tableIndex.isPrimarykey()) {
                                // The catalog name of the key, for example PK_10015, is replaced
                                // by the fixed model name RecIdx, and readerIndex maps RecIdx back
                                // to the real name.
                                tableIndex.setIndexName("RecIdx");
                            }
                            tableIndexs.add(tableIndex);
                        }
                        return tableIndexs;
                    }
                });
                table.addAllTableIndex(tableIndexs);
            } catch (Exception e) {
                // Any failure, including an unknown column type, surfaces as a RuntimeException
                // carrying the table name and the original cause.
                throw new RuntimeException(String.format("读取%s表错误", tableName), e);
            }
        }
        return table;
    }

    /**
     * Reads one column with the same mapping rules as readerTable. Returns null when the table is
     * ignored or no column matches. ignoreReadColumn is not consulted here.
     */
    @Override
    public TableField readerColumn(final String tableName, final String columnName) {
        log.debug(String.format("Reader Column:%s %s", tableName, columnName));
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        String sql = "SELECT c.name name, _type.name type, c.max_length max_length, c.precision percision, "
                + "c.scale scale, c.is_nullable nulllable, _default.definition default_value, c.is_identity autoIncrement "
                + "FROM sys.columns c "
                + "INNER JOIN sys.tables t ON c.object_id = t.object_id "
                + "INNER JOIN sys.types _type ON c.user_type_id = _type.user_type_id "
                + "LEFT JOIN sys.default_constraints _default ON c.default_object_id = _default.object_id "
                + "WHERE t.name=? and c.name=?";
        return query(sql, new Object[]{tableName, columnName}, new ResultSetExtractor<TableField>() {
            @Override
            public TableField extractData(ResultSet rs) throws SQLException, DataAccessException {
                TableField tableField = null;
                if (rs.next()) {
                    tableField = new TableField();
                    tableField.setTableName(tableName);
                    tableField.setFieldName(rs.getString("name"));
                    // 特殊处理
                    String type = rs.getString("type");
                    // Same nvarchar(max) handling as readerTable; likewise, max_length 100 for an
                    // nvarchar(50) column is halved to 50 below.
                    if ("nvarchar".equals(type) && rs.getInt("max_length") == -1) {
                        tableField.setDataType(getGOTDataType("nvarchar(max)"));
                    } else {
                        tableField.setDataType(getGOTDataType(rs.getString("type")));
                    }

                    if (tableField.getDataType() == GOTDataType.String) {
                        tableField.setMax_length(rs.getInt("max_length") / 2);
                    } else {
                        tableField.setMax_length(rs.getInt("max_length"));
                    }

                    tableField.setPrecision(rs.getInt("percision"));
                    tableField.setScale(rs.getInt("scale"));
                    tableField.setAllowNull(rs.getInt("nulllable") == 1);
                    String defaultValue = rs.getString("default_value");
                    if (defaultValue != null) {
                        // Strips the ('...') wrapper the same way readerTable does.
                        String value = defaultValue.substring(2, defaultValue.length() - 2);
                        tableField.setDefaultValue(value);
                    }
                    tableField.setAutoIncrement(rs.getInt("autoIncrement") == 1);
                }
                return tableField;
            }
        });
    }

    /**
     * Reads one index by name, treating RecIdx as an alias for the table's primary key whatever
     * its catalog name is.
     */
    @Override
    public TableIndex readerIndex(String tableName, String indexName) {
        log.debug(String.format("Reader Index:%s %s", tableName, indexName));
        if (getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }
        // 如果索引是主键索引，需要先读取名称
        if("RecIdx".equals(indexName)){
            // The real key name, for example PK_10015, is found through is_primary_key; if the
            // table has no primary key, indexName becomes null.
            String sql = "SELECT i.name indexName " +
                    "FROM sys.indexes i " +
                    "INNER JOIN sys.tables t ON i.object_id = t.object_id " +
                    "WHERE t.name=? AND i.is_primary_key=?";
            indexName = query(sql, new Object[]{tableName, 1}, new ResultSetExtractor<String>() {
                @Override
                public String extractData(ResultSet rs) throws SQLException, DataAccessException {
                    if(rs.next()){
                        return rs.getString("indexName");
                    }
                    return null;
                }
            });
        }
        // 读取索引信息
        String sql = "SELECT t.name tableName, i.name indexName, i.is_unique indexUnique, i.is_primary_key primary_key "
                + "FROM sys.indexes i "
                + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                + "WHERE t.name=? AND i.name=?";
        // Returns null when no index with that name exists on the table.
        return query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<TableIndex>() {
            @Override
            public TableIndex extractData(ResultSet rs) throws SQLException, DataAccessException {
                TableIndex tableIndex = null;
                if (rs.next()) {
                    tableIndex = new TableIndex();
                    // The table and index names are taken from the catalog row rather than from
                    // the arguments.
                    String tableName = rs.getString("tableName");
                    tableIndex.setTableName(tableName);
                    String indexName = rs.getString("indexName");
                    tableIndex.setIndexName(indexName);
                    tableIndex.setUnique(rs.getInt("indexUnique") == 1);
                    tableIndex.setPrimarykey(rs.getInt("primary_key") == 1);

                    String sql = "SELECT c.name column_name "
                            + "FROM sys.index_columns ic "
                            + "INNER JOIN sys.indexes i ON ic.object_id = i.object_id AND ic.index_id = i.index_id "
                            + "INNER JOIN sys.columns c ON c.object_id = i.object_id AND ic.column_id = c.column_id "
                            + "INNER JOIN sys.tables t ON i.object_id = t.object_id "
                            + "WHERE t.name=? AND i.name=? "
                            + "ORDER BY ic.key_ordinal";
                    // Columns come back in key_ordinal order, as in readerTable.
                    List<String> indexColumns = query(sql, new Object[]{tableName, indexName}, new ResultSetExtractor<List<String>>() {

                        @Override
                        public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                            List<String> indexColumns = new ArrayList<>();
                            while (rs.next()) {
                                indexColumns.add(rs.getString("column_name"));
                            }
                            return indexColumns;
                        }
                    });

                    tableIndex.addIndexFields(indexColumns);

                    if (tableIndex.isPrimarykey()) {
                        // The primary key is renamed RecIdx again so the result matches what
                        // readerTable produces.
                        tableIndex.setIndexName("RecIdx");
                    }
                }
                return tableIndex;
            }
        });
    }


    /*
     * 读取某一列的最大长度
     * @pram tableName 表名 columnName 字段名
     * SELECT MAX(LEN([Description])) FROM [BAcct]
     */
    @Override
    public int maximumLength(final String tableName, final String columnName) {
        // LEN counts characters without trailing spaces. On an empty table MAX returns NULL, which
        // getInt reads as 0.
        String sql = String.format("SELECT MAX(LEN([%s])) FROM [%s]", columnName, formatTableName(tableName));
        int maximumLength = query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });
        return maximumLength;
    }

    /*
     * 读取某一列的最大小数位
     * @pram tableName 表名 columnName 字段名
     * SELECT MAX(LEN(CONVERT(int, REVERSE(SUBSTRING(CONVERt(nvarchar, [Minpricerate2]-FLOOR([Minpricerate2])),3, LEN([Minpricerate2]-FLOOR([Minpricerate2]))))))) FROM [BAcct]
     */
    @Override
    public int maximumScale(final String tableName, final String columnName) {
        // Measures fractional digits. The value minus its floor is converted to text, SUBSTRING
        // from position 3 drops the leading 0., REVERSE moves trailing zeros to the front, CONVERT
        // to int discards them, and LEN counts what is left. For 12.3400 this goes 0.3400, then
        // 3400, then 0043, then 43, giving 2.
        String sql = String.format("SELECT MAX(LEN(CONVERT(int, REVERSE(SUBSTRING(CONVERt(nvarchar, [%s]-FLOOR([%s])),3, LEN([%s]-FLOOR([%s]))))))) FROM [%s]",
                columnName, columnName, columnName, columnName, formatTableName(tableName));
        int maximumScale = query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                // A NULL maximum, as on an empty table, is read by getInt as 0; a missing row also
                // gives 0.
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });
        return maximumScale;
    }

    @Override
    public GOTDataType getGOTDataType(String columnType) {
        // Matches catalog type names exactly and case-sensitively. nvarchar gives String, while
        // nvarchar(max) is the pseudo name the readers pass when max_length is -1.
        if ("nvarchar".equals(columnType)) {
            return GOTDataType.String;
        } else if ("nvarchar(max)".equals(columnType)) {
            return GOTDataType.Clob;
        }
        if ("bigint".equals(columnType)) {
            return GOTDataType.Long;
        } else if ("decimal".equals(columnType)) {
            return GOTDataType.Decimal;
        } else if ("date".equals(columnType)) {
            return GOTDataType.Date;
        } else if ("time".equals(columnType)) {
            return GOTDataType.Time;
        } else if ("tinyint".equals(columnType)) {
            // tinyint and int are read back as Boolean and Enum because getColumnDataType writes
            // those types for them. Any other SQL type, such as varchar or datetime, throws
            // IllegalArgumentException.
            return GOTDataType.Boolean;
        } else if ("int".equals(columnType)) {
            return GOTDataType.Enum;
        } else if ("varbinary".equals(columnType)) {
            return GOTDataType.Blob;
        } else if ("datetime2".equals(columnType)) {
            return GOTDataType.DateTime;
        } else {
            throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
        }
    }

    @Override
    public String getColumnDataType(TableField field, ArrayItem arrayItem) {
        // The field's type alone decides the result, except for Component, where the array item's
        // type and length are used and the item must be non-null.
        GOTDataType dataType = field.getDataType();
        if (dataType == GOTDataType.String) {
            // The length is in characters, so 50 gives nvarchar(50); the readers halve the byte
            // length to get the same 50 back.
            return String.format("nvarchar(%s)", field.getMax_length());
        } else if (dataType == GOTDataType.Long) {
            return "bigint";
        } else if (dataType == GOTDataType.Decimal) {
            // Precision is fixed at 26 and only the scale varies, so scale 4 gives decimal(26,4).
            return String.format("decimal(26,%s)", field.getScale());
        } else if (dataType == GOTDataType.Date) {
            return "date";
        } else if (dataType == GOTDataType.Time) {
            // time(0) keeps whole seconds only.
            return "time(0)";
        } else if (dataType == GOTDataType.Boolean) {
            return "tinyint";
        } else if (dataType == GOTDataType.Enum) {
            return "int";
        } else if (dataType == GOTDataType.Component) {
            // String is the only item type supported inside a component; any other type throws.
            if (arrayItem.getDataType() == GOTDataType.String) {
                return String.format("nvarchar(%s)", arrayItem.getMax_length());
            } else {
                throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
            }
        } else if (dataType == GOTDataType.Blob) {
            return "varbinary(max)";
        } else if (dataType == GOTDataType.Clob) {
            return "nvarchar(max)";
        } else if (dataType == GOTDataType.DateTime) {
            // datetime2(7) is the type getGOTDataType reads back as DateTime.
            return "datetime2(7)";
        } else {
            throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
        }
    }

    /**
     * 查询字段的默认约束名称
     */
    private String queryFieldDefaultConstraint(String tableName, String fieldName) {
        // Finds the default bound to one column through its default_object_id. Returns the
        // constraint name, or null when the column has no default or does not exist.
        String sql = "SELECT dc.name name "
                + "FROM sys.default_constraints dc "
                + "\tINNER JOIN  sys.columns c ON c.default_object_id = dc.object_id  "
                + "\tINNER JOIN sys.tables t ON c.object_id = t.object_id WHERE t.name=? AND c.name=?";
        return query(sql, new Object[]{tableName, fieldName}, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
        });
    }

    private boolean existDefaultConstraint(String tableName, String constraintName) {
        // Matches by constraint name on the table through parent_object_id, and any returned row
        // counts as present.
        String sql = "select * FROM sys.default_constraints dc INNER JOIN sys.tables t on dc.parent_object_id=t.object_id WHERE t.name=? and dc.name=?";
        return query(sql, new Object[]{tableName, constraintName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                return resultSet.next();
            }
        });
    }
}
