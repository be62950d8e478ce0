/*
 * Translates a table model (Table, TableField, TableIndex) into MySQL DDL and reads the live
 * schema back into that model. Write methods build a statement string with StringBuilder and run
 * it through the inherited execute. Read methods bind the schema from getDatabaseName and the
 * table or column name into information_schema queries, and map rows with ResultSetExtractor
 * callbacks. A Component field has no column of its own: each of its array items becomes a
 * physical column named field_item, and every create, rename, change, drop and reorder path
 * expands it that way. The primary key is called RecIdx in the model and PRIMARY on the server.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Every identifier goes into the SQL text in backticks through String.format, because JDBC
 * parameters cannot stand for identifiers. Only the values in information_schema WHERE clauses are
 * bound as parameters. The executer and config passed in are reached here only through the
 * inherited execute, query, getDatabaseName, getDatabaseConfig and formatTableName.
 */
class MySQLDatabaseImpl extends AbstractDatabase {

    public MySQLDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MySQL;
    }


    @Override
    public List<String> readerTableNames() {
        // Delegates to readTableNames so that the public listing applies the same ignoreReader
        // filtering as the internal one.
        return this.readTableNames();
    }

    /**
     * 创建数据库
     *
     * @param databaseName 数据库名称
     */
    @Override
    public void createDatabase(String databaseName) {
        // The name is backtick-quoted so that reserved words and mixed-case names work as
        // identifiers. No existence check is made, so an existing database makes the server reject
        // the statement.
        String sql = String.format("CREATE DATABASE `%s`", databaseName);
        this.execute(sql);
    }

    /**
     * create table
     *
     * @param table 表实体
     */
    @Override
    public void createTable(Table table) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Builds one CREATE TABLE statement. Column definitions come first, each followed by a
        // comma, then the index clauses, which are separated from each other only. Without any
        // index the comma after the last column is dropped.
        sqlBuilder.append(String.format("CREATE TABLE `%s` (", table.getDBTableName()));
        for (int i = 0; i < table.getTableFields().size(); i++) {
            TableField tableField = table.getTableFields().get(i);

            // A Component expands to one column per array item, each ending in a comma. For
            // example, field addr with items city and zip yields `addr_city` and `addr_zip`. The
            // type comes from the item through getColumnDataType, NULL or NOT NULL from the parent
            // field, and the default from the item, always as a quoted literal.
            if (tableField.getDataType() == GOTDataType.Component) {
                // 复合字段
                for (int j = 0; j < tableField.getArrayItems().size(); j++) {
                    TableField.ArrayItem arrayItem = tableField.getArrayItems().get(j);
                    sqlBuilder.append(String.format("`%s_%s` %s ", tableField.getDBFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableField, arrayItem)));
                    if (tableField.isAllowNull()) {
                        sqlBuilder.append(" NULL");
                    } else {
                        sqlBuilder.append(" NOT NULL");
                    }
                    sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));
                    sqlBuilder.append(",");
                }
            } else {
                // getColumnDefinition supplies the type, nullability, and AUTO_INCREMENT or
                // DEFAULT for a plain field.
                sqlBuilder.append(String.format("`%s` ", tableField.getDBFieldName()));
                sqlBuilder.append(getColumnDefinition(tableField));
                sqlBuilder.append(",");
            }
        }
        List<TableIndex> tableIndexs = table.getTableIndexs();
        // Removing the trailing comma here keeps the statement from ending in ",)". When indexes
        // follow, that comma is kept as the separator between the last column and the first index
        // clause.
        if (tableIndexs.isEmpty()) {
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        }
        for (int i = 0; i < tableIndexs.size(); i++) {
            TableIndex index = tableIndexs.get(i);
            // The primary key is written as PRIMARY KEY, other indexes as INDEX, both with the
            // names from getDBIndexFields.
            if (index.isPrimarykey()) {
                sqlBuilder.append("PRIMARY KEY (");
                // 主键
                for (int j = 0; j < index.getIndexFields().size(); j++) {
                    String indexField = index.getDBIndexFields().get(j);
                    sqlBuilder.append(String.format("`%s`", indexField));
                    if (j < index.getIndexFields().size() - 1) {
                        sqlBuilder.append(",");
                    }
                }
                sqlBuilder.append(")");
            } else {
                // A non-unique index formats the flag as an empty string, giving " INDEX `name`
                // (". MySQL accepts the extra space.
                sqlBuilder.append(String.format("%s INDEX `%s` (", index.isUnique() ? "UNIQUE" : "", index.getDBIndexName()));
                for (int j = 0; j < index.getDBIndexFields().size(); j++) {
                    String indexDBField = index.getDBIndexFields().get(j);
                    sqlBuilder.append(String.format("`%s`", indexDBField));
                    if (j < index.getIndexFields().size() - 1) {
                        sqlBuilder.append(",");
                    }
                }
                sqlBuilder.append(")");
            }
            // A comma goes only between index clauses, never after the last one, because the
            // closing parenthesis comes next.
            if (i < tableIndexs.size() - 1) {
                sqlBuilder.append(",");
            }
        }
        // Closes the list opened after the table name. For a table with only an auto-increment
        // Long id as its primary key, the result is: CREATE TABLE `t` (`id` BIGINT(20)  NOT NULL
        // AUTO_INCREMENT,PRIMARY KEY (`id`)).
        sqlBuilder.append(")");

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 新增字段
     *
     * @param tableColumn  表字段对象
     * @param beforeColumn 插入前字段
     */
    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
        // Produces one ALTER TABLE. A Component field gets one ADD COLUMN clause per item, joined
        // by commas; any other field gets a single clause. A null beforeColumn places the new
        // column FIRST. Otherwise it goes AFTER beforeColumn's last physical column, so a model
        // field that spans several columns is followed correctly.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));
        if (tableColumn.getDataType() == GOTDataType.Component) {
            // 复合字段
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);
                sqlBuilder.append(String.format("ADD COLUMN  `%s_%s` %s ", tableColumn.getDBFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));
                if (tableColumn.isAllowNull()) {
                    sqlBuilder.append(" NULL");
                } else {
                    sqlBuilder.append(" NOT NULL");
                }
                sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                // Only the first item is positioned relative to beforeColumn. Later items take
                // their AFTER target from getFirstArrayItem on the same field, so their placement
                // depends on what that method returns for the given item.
                if (j == 0) {
                    if (beforeColumn == null) {
                        sqlBuilder.append(" FIRST");
                    } else if (beforeColumn.getDataType() == GOTDataType.Component) {
                        // A Component neighbour occupies several columns, and its last item is the
                        // physical column to follow. For example, neighbour addr ending in zip
                        // gives AFTER `addr_zip`.
                        TableField.ArrayItem lastArrayItem = beforeColumn.getLastArrayItem();
                        sqlBuilder.append(String.format(" AFTER `%s_%s`", beforeColumn.getDBFieldName(), lastArrayItem.getItemName()));
                    } else {
                        sqlBuilder.append(String.format(" AFTER `%s`", beforeColumn.getDBFieldName()));
                    }
                } else {
                    sqlBuilder.append(String.format(" AFTER `%s_%s`", tableColumn.getDBFieldName(), tableColumn.getFirstArrayItem(arrayItem).getItemName()));
                }
                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            // Plain field: the definition is followed by exactly one position clause, FIRST or
            // AFTER, chosen the same way as for the first item of a Component.
            sqlBuilder.append(String.format("ADD COLUMN `%s`  ", tableColumn.getDBFieldName()));
            sqlBuilder.append(getColumnDefinition(tableColumn));

            if (beforeColumn == null) {
                sqlBuilder.append(" FIRST");
            } else if (beforeColumn.getDataType() == GOTDataType.Component) {
                TableField.ArrayItem lastArrayItem = beforeColumn.getArrayItems().get(beforeColumn.getArrayItems().size() - 1);
                sqlBuilder.append(String.format(" AFTER `%s_%s`", beforeColumn.getDBFieldName(), lastArrayItem.getItemName()));
            } else {
                sqlBuilder.append(String.format(" AFTER `%s`", beforeColumn.getDBFieldName()));
            }
        }

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 新增复合字段项
     *
     * @param arrayItem    复合项对象
     * @param beforeColumn 插入前字段对象
     */
    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
        // All three single-item overloads resolve the neighbour to a physical column name, or to
        // null for FIRST, and pass it to the private createColumn(ArrayItem, String).
        if (beforeColumn == null) {
            this.createColumn(arrayItem, (String) null);
        } else {
            String beforeFieldName = beforeColumn.getDBFieldName();
            if (beforeColumn.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> arrayItems = beforeColumn.getArrayItems();
                // A Component neighbour with no items has no physical column to follow, so null is
                // passed and the item is added FIRST.
                if (arrayItems == null || arrayItems.isEmpty()) {
                    beforeFieldName = null;
                } else {
                    // For example, neighbour addr with items city and zip resolves to "addr_zip",
                    // the last physical column of that field.
                    beforeFieldName = beforeColumn.getDBFieldName() + "_" + arrayItems.get(arrayItems.size() - 1).getItemName();
                }
            }
            this.createColumn(arrayItem, beforeFieldName);
        }
    }

    /**
     * 新增复合字段项
     *
     * @param arrayItem    复合字段项对象
     * @param beforeColumn 插入前字段项
     */
    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
        if (beforeColumn == null) {
            this.createColumn(arrayItem, (String) null);
        } else {
            // The neighbour item's column name is built from its owning field's DB name and its
            // item name, e.g. "addr" and "city" give "addr_city".
            this.createColumn(arrayItem, String.format("%s_%s", beforeColumn.getTableField().getDBFieldName(), beforeColumn.getItemName()));
        }
    }

    /**
     * 新增复合字段项-私有方法
     *
     * @param arrayItem    复合字段项对象
     * @param beforeColumn 前一字段名称
     */
    private void createColumn(TableField.ArrayItem arrayItem, String beforeColumn) {
        // Adds a single item column. The name is parentField_item, the type comes from
        // getColumnDataType(parent, item), nullability from the parent field, and the default from
        // the item. For example, item zip of addr placed after addr_city yields: ALTER TABLE `t`
        // ADD COLUMN  `addr_zip` VARCHAR(n)  NULL DEFAULT '...' AFTER `addr_city`.
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        // 复合字段项
        sqlBuilder.append(String.format("ADD COLUMN  `%s_%s` %s ", tableColumn.getDBFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));
        if (tableColumn.isAllowNull()) {
            sqlBuilder.append(" NULL");
        } else {
            sqlBuilder.append(" NOT NULL");
        }
        sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));
        sqlBuilder.append(beforeColumn == null ? " FIRST" : String.format(" AFTER `%s`", beforeColumn));

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 新增索引
     *
     * @param tableIndex 索引实体
     */
    @Override
    public void createIndex(TableIndex tableIndex) {
        // Adds one index to an existing table: ADD PRIMARY KEY for the primary key, otherwise ADD
        // [UNIQUE] INDEX under getDBIndexName. As in createTable, the primary-key comma test uses
        // getIndexFields, so both field lists must be the same length.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableIndex.getDBTableName()));

        if (tableIndex.isPrimarykey()) {
            sqlBuilder.append("ADD PRIMARY KEY (");
            List<String> indexFields = tableIndex.getDBIndexFields();
            for (int j = 0; j < indexFields.size(); j++) {
                String indexField = indexFields.get(j);
                sqlBuilder.append(String.format("`%s`", indexField));
                if (j < tableIndex.getIndexFields().size() - 1) {
                    sqlBuilder.append(",");
                }
            }
            sqlBuilder.append(")");
        } else {
            sqlBuilder.append(String.format("ADD %s INDEX `%s` (", tableIndex.isUnique() ? "UNIQUE" : "", tableIndex.getDBIndexName()));

            List<String> indexFields = tableIndex.getDBIndexFields();
            for (int j = 0; j < indexFields.size(); j++) {
                String indexField = indexFields.get(j);
                // Only secondary indexes get this rewrite. Everything before the last dot has its
                // dots turned into underscores, then '$' and the last segment are appended. For
                // example, "a.b.c" splits into "a.b" and "c" and becomes "a_b$c". A name without a
                // dot is used unchanged.
                if (indexField.contains(".")) {
                    String namespace = indexField.substring(0, indexField.lastIndexOf("."));
                    String simpleFieldName = indexField.substring(indexField.lastIndexOf(".") + 1);
                    indexField = namespace.replace(".", "_") + "$" + simpleFieldName;
                }
                sqlBuilder.append(String.format("`%s`", indexField));
                if (j < indexFields.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
            sqlBuilder.append(")");
        }

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 删除表
     *
     * @param tableName 表名
     */
    @Override
    public void dropTable(String tableName) {
        // Checking existence first turns dropping a missing table into a no-op instead of a server
        // error.
        if (this.exitTable(tableName)) {
            String sql = String.format("DROP TABLE `%s`", tableName);
            this.execute(sql);
        }
    }

    /**
     * 表改名
     *
     * @param sourceName 表旧名称
     * @param targetName 表新名称
     */
    @Override
    public void renameTable(String sourceName, String targetName) {
        // Uses MySQL's ALTER TABLE ... RENAME form. No existence check is made, so a missing
        // source table or a taken target name fails on the server.
        String sql = "ALTER TABLE `%s` RENAME `%s`";
        this.execute(String.format(sql, sourceName, targetName));
    }

    /**
     * 修改字段名
     *
     * @param tableColumn      表字段对象
     * @param targetColumnName 修改后字段名称
     */
    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
        // CHANGE COLUMN needs the full column definition, so type, nullability and default are
        // restated from the model while renaming. For a Component, only the field prefix changes:
        // renaming addr to home turns `addr_city` into `home_city` and `addr_zip` into `home_zip`,
        // all in one statement. No position clause is given, so column order is kept.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        if (tableColumn.getDataType() == GOTDataType.Component) {
            // 复合字段
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);
                sqlBuilder.append(String.format("CHANGE COLUMN  `%s_%s` `%s_%s` %s ", tableColumn.getDBFieldName(), arrayItem.getItemName(), targetColumnName, arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));
                if (tableColumn.isAllowNull()) {
                    sqlBuilder.append(" NULL");
                } else {
                    sqlBuilder.append(" NOT NULL");
                }
                sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            sqlBuilder.append(String.format("CHANGE COLUMN `%s` `%s`  ", tableColumn.getDBFieldName(), targetColumnName));
            sqlBuilder.append(getColumnDefinition(tableColumn));
        }

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 修改复合字段项名称
     *
     * @param arrayItem             字段对象
     * @param targetColumnName      修改后的字段名称
     * @param targetArrayItemName   修改后的字段项名称
     */
    @Override
    public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        // Renames one item column, and can change both parts of its name. For example, addr_city
        // with target names home and town becomes home_town. The definition is restated from the
        // model because CHANGE COLUMN requires it.
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        sqlBuilder.append(String.format("CHANGE COLUMN  `%s_%s` `%s_%s` %s ", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName(), targetColumnName, targetArrayItemName, this.getColumnDataType(tableColumn, arrayItem)));
        if (tableColumn.isAllowNull()) {
            sqlBuilder.append(" NULL");
        } else {
            sqlBuilder.append(" NOT NULL");
        }
        sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));


        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 修改字段
     *
     * @param tableColumn 字段对象
     */
    @Override
    public void changeColumn(TableField tableColumn) {
        // Uses CHANGE COLUMN with the same old and new name to rewrite a column's definition in
        // place, e.g. a new length, scale, nullability or default taken from the model. The
        // column's position is left unchanged.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        if (tableColumn.getDataType() == GOTDataType.Component) {
            // 复合字段
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                TableField.ArrayItem arrayItem = arrayItems.get(j);
                sqlBuilder.append(String.format("CHANGE COLUMN  `%s_%s` `%s_%s` %s ", tableColumn.getDBFieldName(), arrayItem.getItemName(), tableColumn.getDBFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));
                if (tableColumn.isAllowNull()) {
                    sqlBuilder.append(" NULL");
                } else {
                    sqlBuilder.append(" NOT NULL");
                }
                sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                if (j < arrayItems.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
        } else {
            sqlBuilder.append(String.format("CHANGE COLUMN `%s` `%s`  ", tableColumn.getDBFieldName(), tableColumn.getDBFieldName()));
            sqlBuilder.append(getColumnDefinition(tableColumn));
        }

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 修改复合字段项数据结构
     *
     * @param arrayItem 复合字段项对象
     */
    @Override
    public void changeColumn(TableField.ArrayItem arrayItem) {
        // Same in-place redefinition as changeColumn(TableField), but for one item column of a
        // Component.
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableColumn = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", tableColumn.getDBTableName()));

        sqlBuilder.append(String.format("CHANGE COLUMN  `%s_%s` `%s_%s` %s ", tableColumn.getDBFieldName(), arrayItem.getItemName(), tableColumn.getDBFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableColumn, arrayItem)));
        if (tableColumn.isAllowNull()) {
            sqlBuilder.append(" NULL");
        } else {
            sqlBuilder.append(" NOT NULL");
        }
        sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 删除表字段
     *
     * @param column 表字段对象
     */
    @Override
    public void dropColumn(TableField column) {
        // A Component has no single column to drop, so each item column is dropped by its own
        // ALTER TABLE statement. If one statement fails, the items already dropped are not
        // restored here.
        if (column.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                this.dropColumn(arrayItems.get(j));
            }
        } else {
            String sql = String.format("ALTER TABLE `%s` DROP COLUMN `%s`", column.getDBTableName(), column.getDBFieldName());
            this.execute(sql);
        }
    }

    /**
     * 删除表字段
     *
     * @param tableName  表名
     * @param columnName 字段名
     */
    @Override
    public void dropColumn(String tableName, String columnName) {
        // The names are used exactly as given, with no existence check and no expansion of
        // Component items.
        String sql = String.format("ALTER TABLE `%s` DROP COLUMN `%s`", tableName, columnName);
        this.execute(sql);
    }

    /**
     * 删除复合字段项
     *
     * @param arrayItem 复合字段项对象
     */
    @Override
    public void dropColumn(TableField.ArrayItem arrayItem) {
        // Drops the item's physical column, named by its owning field's DB name and its item name.
        String sql = String.format("ALTER TABLE `%s` DROP COLUMN `%s_%s`", arrayItem.getTableField().getDBTableName(), arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName());
        this.execute(sql);
    }

    /**
     * 删除索引
     *
     * @param index 索引对象
     */
    @Override
    public void dropIndex(TableIndex index) {
        // A missing index is skipped, so dropping it is a no-op. The primary key is dropped under
        // MySQL's fixed name PRIMARY, whatever name the model gives it.
        if (this.exitIndex(index)) {
            String indexName = index.getIndexName();
            if (index.isPrimarykey()) {
                indexName = "PRIMARY";
            }
            String sql = String.format("ALTER TABLE `%s` DROP INDEX `%s`", index.getDBTableName(), indexName);
            this.execute(sql);
        }
    }

    /**
     * 删除索引
     *
     * @param tableName 表名
     * @param indexName 索引名
     */
    @Override
    public void dropIndex(String tableName, String indexName) {
        // No existence check is made here, unlike dropIndex(TableIndex), so an unknown index name
        // fails on the server.
        String sql = String.format("ALTER TABLE `%s` DROP INDEX `%s`", tableName, indexName);
        this.execute(sql);
    }

    /**
     * 同步字段顺序，统一采用CHANGE COLUMN全量更新字段属性
     *
     * @param table 表对象
     */
    @Override
    public void synchronizeColumnOrder(Table table) {
        // Issues one ALTER TABLE with a CHANGE COLUMN for every physical column, in model order,
        // each with FIRST or AFTER its predecessor. This rebuilds the server's column order to
        // match getTableFields. Definitions are restated too, so any model change to type or
        // nullability is applied at the same time.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("ALTER TABLE `%s` ", table.getDBTableName()));

        List<TableField> tableFields = table.getTableFields();
        for (int i = 0; i < tableFields.size(); i++) {
            TableField tableField = tableFields.get(i);
            if (tableField.getDataType() == GOTDataType.Component) {
                // 复合字段
                List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
                for (int j = 0; j < arrayItems.size(); j++) {
                    TableField.ArrayItem arrayItem = arrayItems.get(j);
                    sqlBuilder.append(String.format("CHANGE COLUMN `%s_%s` `%s_%s` %s", tableField.getDBFieldName(), arrayItem.getItemName(), tableField.getDBFieldName(), arrayItem.getItemName(), this.getColumnDataType(tableField, arrayItem)));
                    if (tableField.isAllowNull()) {
                        sqlBuilder.append(" NULL");
                    } else {
                        sqlBuilder.append(" NOT NULL");
                    }
                    sqlBuilder.append(String.format(" DEFAULT '%s'", arrayItem.getDefaultValue()));

                    // The first item of a Component follows the previous field's last physical
                    // column, and each later item follows the item before it. For example, fields
                    // id, addr(city, zip), name produce: id FIRST, addr_city AFTER id, addr_zip
                    // AFTER addr_city, name AFTER addr_zip.
                    if (j == 0) {
                        if (i == 0) {
                            sqlBuilder.append(" FIRST");
                        } else if (tableFields.get(i - 1).getDataType() == GOTDataType.Component) {
                            TableField componentField = tableFields.get(i - 1);
                            sqlBuilder.append(String.format(" AFTER `%s_%s`", componentField.getDBFieldName(), componentField.getArrayItems().get(componentField.getArrayItems().size() - 1).getItemName()));
                        } else {
                            sqlBuilder.append(String.format(" AFTER `%s`", tableFields.get(i - 1).getDBFieldName()));
                        }
                    } else {
                        sqlBuilder.append(String.format(" AFTER `%s_%s`", tableFields.get(i).getDBFieldName(), arrayItems.get(j - 1).getItemName()));
                    }

                    if (j < arrayItems.size() - 1) {
                        sqlBuilder.append(",");
                    }
                }
            } else {
                sqlBuilder.append(String.format("CHANGE COLUMN `%s` `%s` ", tableField.getDBFieldName(), tableField.getDBFieldName()));
                sqlBuilder.append(getColumnDefinition(tableField));

                if (i == 0) {
                    sqlBuilder.append(" FIRST");
                } else {
                    if (tableFields.get(i - 1).getDataType() == GOTDataType.Component) {
                        TableField componentField = tableFields.get(i - 1);
                        sqlBuilder.append(String.format(" AFTER `%s_%s`", componentField.getDBFieldName(), componentField.getArrayItems().get(componentField.getArrayItems().size() - 1).getItemName()));
                    } else {
                        sqlBuilder.append(String.format(" AFTER `%s`", tableFields.get(i - 1).getDBFieldName()));
                    }
                }
            }

            // Item clauses are joined inside the inner loop; this comma joins one field's clauses
            // to the next field's, so none trails the last clause.
            if (i < tableFields.size() - 1) {
                sqlBuilder.append(",");
            }
        }

        String sql = sqlBuilder.toString();
        this.execute(sql);
    }

    /**
     * 定义字段信息
     */
    private String getColumnDefinition(TableField tableColumn) {
        // isAllowNull is honoured only for Date, Time, DateTime, Blob and Clob; every other type
        // is always NOT NULL. AUTO_INCREMENT replaces any DEFAULT, and those same five types get
        // no DEFAULT. Every other default is quoted, so a null default becomes the text 'null'
        // through String.format. For example, an Enum field with default 0 yields "INT(11)  NOT
        // NULL DEFAULT '0'".
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(getColumnDataType(tableColumn, null)).append(" ");
        if (tableColumn.getDataType().equals(GOTDataType.Date) || tableColumn.getDataType().equals(GOTDataType.Time) || tableColumn.getDataType().equals(GOTDataType.DateTime) || tableColumn.getDataType().equals(GOTDataType.Blob) || tableColumn.getDataType().equals(GOTDataType.Clob)) {
            if (tableColumn.isAllowNull()) {
                sqlBuilder.append(" NULL");
            } else {
                sqlBuilder.append(" NOT NULL");
            }
        } else {
            sqlBuilder.append(" NOT NULL");
        }
        if (tableColumn.isAutoIncrement()) {
            sqlBuilder.append(" AUTO_INCREMENT");
        } else {
            if (tableColumn.getDataType().equals(GOTDataType.Date) || tableColumn.getDataType().equals(GOTDataType.Time) || tableColumn.getDataType().equals(GOTDataType.DateTime) || tableColumn.getDataType().equals(GOTDataType.Blob) || tableColumn.getDataType().equals(GOTDataType.Clob)) {
                // 日期、时间及大字段不设置默认值
            } else {
                sqlBuilder.append(String.format(" DEFAULT '%s'", tableColumn.getDefaultValue()));
            }
        }
        return sqlBuilder.toString();
    }


    /**
     * 读取数据库表名列表
     */
    @Override
    protected List<String> readTableNames() {
        // TABLE_TYPE 'BASE TABLE' excludes views, and the schema is the configured database rather
        // than the connection's current one. Names rejected by ignoreReader are removed after the
        // query.
        String sql = "SELECT TABLE_NAME FROM information_schema.`TABLES` WHERE TABLE_SCHEMA=? AND TABLE_TYPE=?";
        List<String> tables = this.query(sql, new Object[]{this.getDatabaseName(), "BASE TABLE"}, new ResultSetExtractor<List<String>>() {
            @Override
            public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<String> tableNameList = new ArrayList<>();
                while (rs.next()) {
                    tableNameList.add(rs.getString(1));
                }
                return tableNameList;
            }
        });

        // 过滤
        return tables.stream().filter(tableName -> {
            return !this.getDatabaseConfig().ignoreReader(tableName);
        }).collect(Collectors.toList());
    }

    /**
     * 读取表信息
     *
     * @param tableName 表名
     * @return 返回表对象
     */
    @Override
    public Table readerTable(String tableName) {
        // Returns null when the table is ignored or missing. Otherwise it runs three queries —
        // table name, columns, index statistics — and assembles their results into one Table.
        if (this.getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }

        if (this.exitTable(tableName)) {
            String sql = "SELECT TABLE_NAME FROM information_schema.`TABLES` WHERE TABLE_SCHEMA=? AND TABLE_NAME=?";
            Table table = this.query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<Table>() {
                @Override
                public Table extractData(ResultSet rs) throws SQLException, DataAccessException {
                    // The result of next() is not checked; the row is expected because exitTable
                    // has just reported exactly one match. The name is taken from the row, so the
                    // Table carries the server's spelling of it.
                    rs.next();
                    Table table = new Table();
                    table.setTableName(rs.getString(1));
                    return table;
                }
            });

            // mysql 字段信息
            sql = "SELECT c.TABLE_NAME tableName, c.COLUMN_NAME name, c.DATA_TYPE type, c.CHARACTER_MAXIMUM_LENGTH max_length, c.NUMERIC_PRECISION percision, c.NUMERIC_SCALE scale, c.IS_NULLABLE nulllable, c.COLUMN_DEFAULT default_value, c.EXTRA identity FROM information_schema.`COLUMNS` c WHERE TABLE_SCHEMA=? AND c.TABLE_NAME=?";
            // The query has no ORDER BY, so the field order is whatever information_schema
            // returns. The column aliases are the names the extractor below reads by.
            List<TableField> tableFieldList = this.query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<List<TableField>>() {
                @Override
                public List<TableField> extractData(ResultSet rs) throws SQLException, DataAccessException {
                    List<TableField> tableFieldList = new ArrayList<>();
                    while (rs.next()) {
                        // Columns rejected by ignoreReadColumn are skipped, so they are never part
                        // of the returned Table.
                        if (getDatabaseConfig().ignoreReadColumn(table.getDBTableName(), rs.getString("name"))) {
                            continue;
                        }

                        TableField tableField = new TableField();
                        // 表名
                        tableField.setTableName(table.getDBTableName());
                        // 字段名称
                        tableField.setFieldName(rs.getString("name"));
                        // 字段类型
                        GOTDataType gotDataType;
                        try {
                            // A server type with no mapping aborts reading the whole table with a
                            // message naming the table, column and type. For example, a 'text'
                            // column fails, because getGOTDataType recognises only longtext.
                            gotDataType = getGOTDataType(rs.getString("type"));
                        } catch (IllegalArgumentException e) {
                            throw new IllegalArgumentException(String.format("数据库%s表%s字段数据类型%s无法映射为GOT数据类别", tableField.getTableName(), tableField.getFieldName(), rs.getString("type")));
                        }
                        tableField.setDataType(gotDataType);
                        // Length is read only for String, and precision and scale only for
                        // Decimal; other types keep the values a new TableField starts with.
                        if (tableField.getDataType().equals(GOTDataType.String)) {
                            // 字符串最大长度
                            tableField.setMax_length(rs.getInt("max_length"));
                        } else if (tableField.getDataType().equals(GOTDataType.Decimal)) {
                            // 整数位数、小数位数
                            tableField.setPrecision(rs.getInt("percision"));
                            tableField.setScale(rs.getInt("scale"));
                        }

                        // 是否允许为空
                        String nulllable = rs.getString("nulllable");
                        // Only IS_NULLABLE equal to "NO", in any case, means NOT NULL; any other
                        // value, including SQL NULL, allows nulls.
                        tableField.setAllowNull("no".equalsIgnoreCase(nulllable) ? false : true);

                        // 默认值
                        tableField.setDefaultValue(rs.getString("default_value"));
                        // 自增列
                        tableField.setAutoIncrement("auto_increment".equals(rs.getString("identity")));

                        tableFieldList.add(tableField);
                    }
                    return tableFieldList;
                }
            });
            table.addAllTableField(tableFieldList);


            // 索引信息
            // 主键名称为PRIMARY，转换为RecIdx
            sql = "SELECT s.INDEX_NAME, s.NON_UNIQUE, s.COLUMN_NAME FROM information_schema.STATISTICS s WHERE TABLE_SCHEMA=? AND s.TABLE_NAME=? ORDER BY s.INDEX_NAME, s.SEQ_IN_INDEX";
            // Ordering by INDEX_NAME and then SEQ_IN_INDEX puts all rows of one index next to each
            // other, in column order. The grouping loop below depends on that.
            List<TableIndex> tableIndexList = this.query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<List<TableIndex>>() {
                @Override
                public List<TableIndex> extractData(ResultSet rs) throws SQLException, DataAccessException {
                    List<TableIndex> tableIndexList = new ArrayList<>();
                    TableIndex tableIndex = null;
                    while (rs.next()) {
                        String tableIndexName = rs.getString("INDEX_NAME");
                        // Index names are filtered with the same ignoreReadColumn check used for
                        // column names.
                        if (getDatabaseConfig().ignoreReadColumn(table.getDBTableName(), tableIndexName)) {
                            continue;
                        }

                        // A new TableIndex starts whenever the name changes. The current primary
                        // key is compared as "PRIMARY" because its model name was replaced with
                        // RecIdx. For example, rows (PRIMARY,id), (idx_a,a), (idx_a,b) give
                        // RecIdx[id] and idx_a[a,b]. Uniqueness is taken from the first row of
                        // each group.
                        if (tableIndex == null || !tableIndexName.equals(tableIndex.isPrimarykey() ? "PRIMARY" : tableIndex.getIndexName())) {
                            tableIndex = new TableIndex();
                            tableIndex.setTableName(tableName);
                            // 主键
                            if ("PRIMARY".equals(tableIndexName)) {
                                tableIndex.setIndexName("RecIdx");
                                tableIndex.setPrimarykey(true);
                            } else {
                                tableIndex.setIndexName(tableIndexName);
                                tableIndex.setPrimarykey(false);
                            }

                            // 0表示唯一，1表示可以重复
                            int nonUnique = rs.getInt("NON_UNIQUE");
                            tableIndex.setUnique(nonUnique == 0 ? true : false);
                            tableIndexList.add(tableIndex);
                        }

                        // 索引字段项
                        String columnName = rs.getString("COLUMN_NAME");
                        tableIndex.addIndexField(columnName);
                    }
                    return tableIndexList;
                }
            });
            table.addAllTableIndex(tableIndexList);

            return table;
        } else {
            return null;
        }
    }

    /**
     * 读取表字段信息
     *
     * @param tableName  表名
     * @param columnName 字段名
     * @return 返回字段实体
     */
    @Override
    public TableField readerColumn(String tableName, String columnName) {
        // Returns null for an ignored table or when no row matches. Unlike readerTable, it applies
        // no ignoreReadColumn filter and reads length, precision and scale for every type. SQL
        // NULL in those columns comes back as 0 through getInt.
        log.debug(String.format("Reader Column:%s %s", tableName, columnName));

        if (this.getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }

        String sql = "SELECT c.COLUMN_NAME name, c.DATA_TYPE type, c.CHARACTER_MAXIMUM_LENGTH max_length, c.NUMERIC_PRECISION percision, c.NUMERIC_SCALE scale, c.IS_NULLABLE nulllable, c.COLUMN_DEFAULT default_value, c.EXTRA identity FROM information_schema.`COLUMNS` c WHERE c.TABLE_SCHEMA=? AND c.TABLE_NAME=? AND c.COLUMN_NAME=?";
        return this.query(sql, new Object[]{this.getDatabaseName(), tableName, columnName}, new ResultSetExtractor<TableField>() {
            @Override
            public TableField extractData(ResultSet rs) throws SQLException, DataAccessException {
                TableField tableField = null;
                if (rs.next()) {
                    tableField = new TableField();
                    // 表名
                    tableField.setTableName(tableName);
                    // 字段名称
                    tableField.setFieldName(rs.getString("name"));
                    // 字段类型
                    GOTDataType gotDataType;
                    try {
                        gotDataType = getGOTDataType(rs.getString("type"));
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException(String.format("数据库%s表%s字段数据类型%s无法映射为GOT数据类别", tableField.getTableName(), tableField.getFieldName(), rs.getString("type")));
                    }
                    tableField.setDataType(gotDataType);
                    // 字符串最大长度
                    tableField.setMax_length(rs.getInt("max_length"));
                    // 整数位数、小数位数
                    tableField.setPrecision(rs.getInt("percision"));
                    tableField.setScale(rs.getInt("scale"));
                    // 是否允许为空
                    String nulllable = rs.getString("nulllable");
                    tableField.setAllowNull("no".equalsIgnoreCase(nulllable) ? false : true);
                    // 默认值
                    tableField.setDefaultValue(rs.getString("default_value"));
                    // 自增列
                    tableField.setAutoIncrement("auto_increment".equals(rs.getString("identity")));
                }
                return tableField;
            }
        });
    }




    /**
     * 读取指定索引信息
     *
     * @param tableName 表名
     * @param indexName 索引名
     * @return 返回索引实体
     */
    @Override
    public TableIndex readerIndex(String tableName, String indexName) {
        log.debug(String.format("Reader Index:%s %s", tableName, indexName));

        if (this.getDatabaseConfig().ignoreReader(tableName)) {
            return null;
        }

        String sql = "SELECT s.TABLE_NAME, s.INDEX_NAME, s.NON_UNIQUE, s.COLUMN_NAME FROM information_schema.STATISTICS s WHERE TABLE_SCHEMA=? AND s.TABLE_NAME=? AND s.INDEX_NAME=? ORDER BY s.SEQ_IN_INDEX";
        // The model's primary-key name RecIdx is translated to MySQL's PRIMARY before binding, and
        // translated back when the result is built. No matching rows means a null result.
        if ("RecIdx".equals(indexName)) {
            indexName = "PRIMARY";
        }
        return this.query(sql, new Object[]{this.getDatabaseName(), tableName, indexName}, new ResultSetExtractor<TableIndex>() {
            @Override
            public TableIndex extractData(ResultSet rs) throws SQLException, DataAccessException {
                TableIndex tableIndex = null;
                while (rs.next()) {
                    if (tableIndex == null) {
                        tableIndex = new TableIndex();
                        tableIndex.setTableName(rs.getString("TABLE_NAME"));
                        if ("PRIMARY".equals(rs.getString("INDEX_NAME"))) {
                            tableIndex.setIndexName("RecIdx");
                            tableIndex.setPrimarykey(true);
                        } else {
                            tableIndex.setIndexName(rs.getString("INDEX_NAME"));
                            tableIndex.setPrimarykey(false);
                        }
                        // 0表示唯一，1表示可以重复
                        tableIndex.setUnique(rs.getInt("NON_UNIQUE") == 0);
                    }
                    tableIndex.addIndexField(rs.getString("COLUMN_NAME"));
                }
                return tableIndex;
            }
        });
    }

    /**
     * 判断数据库是否存在
     *
     * @param databaseName 数据库名称
     * @return 存在true，不存在false
     */
    @Override
    public boolean exitDatabase(String databaseName) {
        // True only when exactly one schema row matches the name; this is the only lookup that
        // does not use the configured database.
        String sql = "SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?";
        return this.query(sql, new Object[]{databaseName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    /**
     * 判断表是否存在
     *
     * @param tableName 表名
     * @return 存在true，不存在false
     */
    @Override
    public boolean exitTable(String tableName) {
        // Counts tables and views in the configured schema; only a count of exactly one means the
        // table exists.
        String sql = "SELECT COUNT(*) FROM information_schema.`TABLES` t WHERE TABLE_SCHEMA=? AND t.TABLE_NAME=?";
        return this.query(sql, new Object[]{this.getDatabaseName(), tableName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    /**
     * 判断表字段是否存在
     *
     * @param tableName  表名
     * @param columnName 字段名
     * @return 存在true，不存在false
     */
    @Override
    public boolean exitColumn(String tableName, String columnName) {
        String sql = "SELECT COUNT(*) FROM information_schema.`COLUMNS` c WHERE TABLE_SCHEMA=? AND c.TABLE_NAME=? AND c.COLUMN_NAME=?";
        return this.query(sql, new Object[]{this.getDatabaseName(), tableName, columnName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) == 1;
            }
        });
    }

    /**
     * 判断表索引是否存在
     *
     * @param index 索引对象
     * @return 存在true，不存在false
     */
    @Override
    public boolean exitIndex(TableIndex index) {
        // A primary key is looked up as PRIMARY, since that is its name in STATISTICS; other
        // indexes are looked up by getDBIndexName.
        String tableName = index.getDBTableName();
        String indexName = index.getDBIndexName();
        if (index.isPrimarykey()) {
            indexName = "PRIMARY";
        }
        return this.exitIndex(tableName, indexName);
    }

    /**
     * 判断表索引是否存在
     *
     * @param tableName 表名
     * @param indexName 索引名称
     * @return 存在true，不存在false
     */
    @Override
    public boolean exitIndex(String tableName, String indexName) {
        // STATISTICS has one row per indexed column, and GROUP BY collapses them into one count. A
        // missing index produces no group at all, so next() returns false and the result is false.
        String sql = "SELECT COUNT(*) FROM information_schema.`STATISTICS` c WHERE TABLE_SCHEMA=? AND c.TABLE_NAME=? AND c.INDEX_NAME=? GROUP BY c.INDEX_NAME";
        return this.query(sql, new Object[]{this.getDatabaseName(), tableName, indexName}, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next() && rs.getInt(1) > 0;
            }
        });
    }

    /**
     * 字段最大长度
     *
     * @param tableName  表名
     * @param columnName 字段名
     */
    @Override
    public int maximumLength(String tableName, String columnName) {
        // CHAR_LENGTH counts characters, not bytes. An empty table, or one whose values are all
        // NULL, makes MAX return SQL NULL, which getInt turns into 0.
        long startTimeMillis = System.currentTimeMillis();

        String sql = String.format("SELECT MAX(CHAR_LENGTH(`%s`)) FROM `%s`", columnName, formatTableName(tableName));
        int maximumLength = this.query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });

        // Only queries slower than 50 ms are logged. The logged time is measured again, so it can
        // be slightly above the value that passed the test.
        if((System.currentTimeMillis()-startTimeMillis) > 50) {
            log.debug(String.format("maximumLength tableName：%s， columnName：%s，timeMillis：%s ms", tableName, columnName, (System.currentTimeMillis() - startTimeMillis)));
        }
        return maximumLength;
    }

    /**
     * 字段最大小数位数
     */
    @Override
    public int maximumScale(String tableName, String columnName) {
        long startTimeMillis = System.currentTimeMillis();

        // Counts fractional digits. Subtracting FLOOR leaves the fraction, trailing zeros are
        // trimmed, and the leading "0." is stripped. For example, 12.3400 gives 0.3400, then 0.34,
        // then "34", so 2. A whole number 5.00 reduces to "0." and then to the empty string, so 0.
        // The overall result is the MAX of these counts, and 0 for an empty table.
        String sql = String.format("SELECT MAX(CHAR_LENGTH(TRIM(LEADING '0.' " +
                "FROM TRIM(TRAILING '0' FROM %s-FLOOR(%s))))) " +
                "FROM %s", columnName, columnName, formatTableName(tableName));
        int maximumScale = this.query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            }
        });

        if((System.currentTimeMillis()-startTimeMillis) > 50) {
            log.debug(String.format("maximumScale tableName：%s， columnName：%s，timeMillis：%s ms", tableName, columnName, (System.currentTimeMillis() - startTimeMillis)));
        }
        return maximumScale;
    }

    /**
     * 数据类别映射GOT数据类别
     *
     * @param columnType 数据类别
     * @return 返回GOT数据类别枚举
     */
    @Override
    public GOTDataType getGOTDataType(String columnType) {
        // Matches information_schema DATA_TYPE base names, ignoring case. Note that tinyint maps
        // to Boolean and int to Enum. Any other type, such as char or text, throws
        // IllegalArgumentException, which the readers rethrow with the table and column named.
        if ("varchar".equalsIgnoreCase(columnType)) {
            return GOTDataType.String;
        }
        if ("bigint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Long;
        }
        if ("decimal".equalsIgnoreCase(columnType)) {
            return GOTDataType.Decimal;
        }
        if ("date".equalsIgnoreCase(columnType)) {
            return GOTDataType.Date;
        }
        if ("time".equalsIgnoreCase(columnType)) {
            return GOTDataType.Time;
        }
        if ("datetime".equalsIgnoreCase(columnType)) {
            return GOTDataType.DateTime;
        }
        if ("tinyint".equalsIgnoreCase(columnType)) {
            return GOTDataType.Boolean;
        }
        if ("int".equalsIgnoreCase(columnType)) {
            return GOTDataType.Enum;
        }
        if ("longtext".equalsIgnoreCase(columnType)) {
            return GOTDataType.Clob;
        }
        if ("longblob".equalsIgnoreCase(columnType)) {
            return GOTDataType.Blob;
        }
        throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
    }

    /**
     * GOT数据类别映射MYSQL数据类别
     *
     * @param arrayItem 若field为复合字段，需指定arrayItem字段项以指定数据类型
     * @return 返回数据列定义
     */
    @Override
    public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
        // arrayItem is read only for Component, so callers pass null for other types, as
        // getColumnDefinition does. Every type produced here maps back through getGOTDataType,
        // because DATA_TYPE reports the base name without length: VARCHAR(50) reads back as
        // varchar, which is String. Component columns therefore read back as separate String
        // fields.
        GOTDataType dataType = field.getDataType();
        if(dataType == GOTDataType.String) {
            return String.format("VARCHAR(%s)", new Object[]{field.getMax_length() });
        } else if(dataType == GOTDataType.Long) {
            return "BIGINT(20)";
        } else if(dataType == GOTDataType.Decimal) {
            // Precision is always 26 and only the scale comes from the field; for example, scale 4
            // gives DECIMAL(26,4).
            return String.format("DECIMAL(%s,%s)", 26, field.getScale());
        } else if(dataType == GOTDataType.Date) {
            return "DATE";
        } else if(dataType == GOTDataType.Time) {
            return "TIME";
        } else if(dataType == GOTDataType.Boolean) {
            return "TINYINT(1)";
        } else if(dataType == GOTDataType.Enum) {
            return "INT(11)";
        } else if (dataType == GOTDataType.Component) {
            // String is the only supported item type; any other item type stops the DDL build with
            // a RuntimeException before any SQL is sent.
            if(arrayItem.getDataType() == GOTDataType.String) {
                return String.format("VARCHAR(%s)", new Object[]{arrayItem.getMax_length() });
            } else {
                throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
            }
        } else if(dataType == GOTDataType.DateTime) {
            return "DATETIME";
        } else if(dataType == GOTDataType.Blob) {
            return "LONGBLOB";
        } else if(dataType == GOTDataType.Clob) {
            return "LONGTEXT";
        } else {
            throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
        }
    }

}
