/*
 * Implements the AbstractDatabase operations for a DM database and uses the connection's current
 * schema as the database. The constructor looks up the schema name and its SYSOBJECTS id once, and
 * most later catalog reads of ALL_TABLES, ALL_TAB_COLUMNS, ALL_INDEXES and ALL_CONSTRAINTS filter
 * on that name. DDL is built as quoted identifiers with String.format and run through execute,
 * while reads go through query with anonymous ResultSetExtractor callbacks. Index and primary-key
 * names are written as "tableId#name", and the existence, lookup and read helpers accept either
 * the full stored name or only the part after the last '#'. A Component field becomes one column
 * per array item, named field_item.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * 达梦数据库操作实现，以模式（SCHEMA）作为库使用。
 */
public class DMDatabaseImpl extends AbstractDatabase {

    /**
     * 当前连接使用的模式（库名）
     */
    private String currentSchema;
    /**
     * Object id of currentSchema in SYS.SYSOBJECTS (TYPE$='SCH'). Construction fails if it cannot
     * be found, so it is never null on a built instance.
     */
    private Integer currentSchemaId;

    /**
     * Runs two queries before the object is usable and throws RuntimeException if either returns
     * nothing. This stops later catalog filters from running with a null owner.
     */
    public DMDatabaseImpl (JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);

        // SYS_CONTEXT gives the schema the session uses for unqualified names, which is also where
        // the unqualified CREATE TABLE and ALTER TABLE statements below take effect. The extractor
        // returns null when there is no row, and the blank check below handles that case.
        currentSchema = query("SELECT SYS_CONTEXT('userenv', 'current_schema') FROM DUAL", new ResultSetExtractor<String>() {
            @Override
            public String extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getString( 1);
                }
                return null;
            }
        });

        if (StringUtils.isBlank(currentSchema)) {
            throw new RuntimeException("获取数据库连接当前模式名称错误");
        }
        // Looks up the id by exact schema name. getInt gives an int for a found row, so a null
        // result only means no row matched.
        currentSchemaId = query("SELECT ID FROM \"SYS\".\"SYSOBJECTS\" WHERE TYPE$='SCH' AND NAME=?", new Object[] {
                currentSchema
        }, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getInt( 1);
                }
                return null;
            }
        });
        if (currentSchemaId == null) {
            throw new RuntimeException("获取数据库连接当前模式编号错误");
        }
    }

    @Override
    public DatabaseType getDatabaseType () {
        return DatabaseType.DM;
    }

    /**
     * Both the public and the protected names give the same list of tables in the current schema.
     */
    @Override
    public List<String> readerTableNames () {
        return readTableNames();
    }

    /**
     * True when at least one schema object has exactly this name. The name is bound as given, so
     * case must match the catalog.
     */
    @Override
    public boolean exitDatabase (String databaseName) {
        return query("SELECT * FROM \"SYS\".\"SYSOBJECTS\" WHERE TYPE$='SCH' AND NAME=?", new Object[] {
                databaseName
        }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                return resultSet.next();
            }
        });
    }

    /**
     * Checks the column in the current schema only. Table and column names must match the stored
     * catalog case, because they are bound as parameters without folding.
     */
    @Override
    public boolean exitColumn (String tableName, String columnName) {
        return query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME=?", new Object[] {
                currentSchema,
                tableName, columnName
        }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                return resultSet.next();
            }
        });
    }

    /**
     * Reads every user-created index on the table (GENERATED='N' drops system-generated ones) and
     * matches names in Java. This lets a caller pass either the stored name or only its logical
     * part.
     */
    @Override
    public boolean exitIndex (String tableName, String indexName) {
        return query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'", new Object[] {
                currentSchema,
                tableName,
        }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                while (resultSet.next()) {
                    String dbIndexName = resultSet.getString("INDEX_NAME");
                    // Match rule, ignoring case: the whole stored name, or the part after the last
                    // '#' when the caller's name has no '#'. For example, "idx_code" matches
                    // stored "crm_order#IDX_CODE", but "x#idx_code" only matches a stored name
                    // equal to it.
                    if (dbIndexName.equalsIgnoreCase(indexName) || (!indexName.contains("#") && dbIndexName.contains("#") && dbIndexName.substring(
                            dbIndexName.lastIndexOf("#") + 1).equalsIgnoreCase(indexName))) {
                        return true;
                    }
                }
                // When no index row matches, the name is checked against the table's primary-key
                // constraint name instead, because that name is what this class reports for a
                // primary key.
                return isDMPrimaryKey(tableName, indexName);
            }
        });
    }

    /**
     * Refuses to create a schema that already exists. The name is quoted, so its case is kept as
     * given.
     */
    @Override
    public void createDatabase (String databaseName) {
        if (exitDatabase(databaseName)) {
            throw new RuntimeException( String.format("模式【%s】已存在，不允许重复新建", databaseName));
        }
        String sql = String.format("CREATE SCHEMA \"%s\"", databaseName);
        execute(sql);
    }

    /**
     * Builds one CREATE TABLE statement holding every column and at most one inline primary key,
     * runs it, then creates the other indexes one by one. The table name is not schema-qualified,
     * so the table lands in the session's current schema.
     */
    @Override
    public void createTable (Table table) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(String.format("CREATE TABLE \"%s\" (", table.getDBTableName()));

        for (int i = 0; i < table.getTableFields().size(); i++) {
            if (i > 0) {
                sqlBuilder.append(",");
            }
            TableField tableField = table.getTableFields().get( i);
            // A Component field writes one column per array item, each joined with a comma, in the
            // same place in the column list.
            if (tableField.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
                for (int j = 0; j < arrayItems.size(); j++) {
                    if (j > 0) {
                        sqlBuilder.append(",");
                    }
                    sqlBuilder.append(getColumnDefineClause(tableField, arrayItems.get( j)));
                }

            } else {
                sqlBuilder.append(getColumnDefineClause(tableField, null));
            }
        }

        // Only the first index flagged as primary key is written inline. The loop stops there, and
        // the later non-primary pass skips every primary index.
        for (TableIndex tableIndex : table.getTableIndexs()) {
            if (tableIndex.isPrimarykey()) {
                // 主键，且没有大字段则为聚簇主键
                boolean clusterPrimaryKey = table.getTableFields().stream().filter( e -> e.getDataType() == GOTDataType.Blob || e.getDataType() == GOTDataType.Clob).count() <= 0;
                // The constraint name carries the tableId prefix from getDBIndexName. For example,
                // a table with a Clob column gives `,CONSTRAINT "crm_order#pk"  PRIMARY KEY(
                // "ID")`, and one without gives `... CLUSTER PRIMARY KEY`.
                sqlBuilder.append(String.format(",CONSTRAINT \"%s\" %s PRIMARY KEY", getDBIndexName(tableIndex), clusterPrimaryKey ? "CLUSTER" : ""));
                sqlBuilder.append("(");
                List<String> indexFields = tableIndex.getDBIndexFields();
                for (int i = 0; i < indexFields.size(); i++) {
                    if (i > 0) {
                        sqlBuilder.append(", ");
                    }
                    sqlBuilder.append(String.format(" \"%s\"", indexFields.get( i)));
                }
                sqlBuilder.append(")");
                //主键只取第一个
                break;
            }
        }
        sqlBuilder.append(")");

        String sql = sqlBuilder.toString();
        execute(sql);
        // Secondary indexes need the table to exist, so they are created only after the CREATE
        // TABLE has run. A failure here leaves the table created with only part of its indexes.
        table.getTableIndexs().stream().filter( e -> ! e.isPrimarykey()).forEach( e -> createIndex( e));
    }

    /**
     * Returns the column fragment `"name" TYPE [default] NULL|NOT NULL` that createTable, ALTER
     * TABLE ADD COLUMN and MODIFY all share. This keeps the three paths in step. For a Component
     * the fragment describes one array item and arrayItem must be non-null.
     */
    private String getColumnDefineClause (TableField tableField, TableField.ArrayItem arrayItem) {
        StringBuilder clauseBuilder = new StringBuilder();
        if (tableField.getDataType() == GOTDataType.Component) {
            Objects.requireNonNull( arrayItem, "维度项为空");
            // Component columns are named field_item, the same pattern that dropColumn and
            // renameColumn use. They always get DEFAULT '' NOT NULL, and getColumnDataType accepts
            // only String items.
            clauseBuilder.append(String.format("\"%s_%s\" %s", tableField.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableField, arrayItem)));
            clauseBuilder.append(" ").append("DEFAULT ''");
            clauseBuilder.append(" ").append("NOT NULL");
        } else {
            clauseBuilder.append(String.format("\"%s\" %s", tableField.getDBFieldName(), getColumnDataType(tableField, null)));
            // An auto-increment column gets IDENTITY(1, 1) and no default. A String gets an
            // empty-string default, the numeric, enum and boolean types default to 0, and the
            // date, time and large-object types get no default.
            if (tableField.isAutoIncrement()) {
                clauseBuilder.append(" identity(1, 1)");
            } else if (tableField.getDataType() == GOTDataType.String) {
                clauseBuilder.append(" ").append("DEFAULT ''");
            } else if (tableField.getDataType() == GOTDataType.Long || tableField.getDataType() == GOTDataType.Decimal || tableField
                    .getDataType() == GOTDataType.Enum || tableField.getDataType() == GOTDataType.Boolean) {
                clauseBuilder.append(" ").append("DEFAULT 0");
            }

            // Only Date, Time, DateTime, Blob and Clob follow isAllowNull. Every other type is
            // forced to NOT NULL, which is why those types get a default above. For example, a
            // Long with allowNull true still becomes "BIGINT DEFAULT 0 NOT NULL".
            if (tableField.getDataType().equals(GOTDataType.Date) || tableField.getDataType().equals(GOTDataType.Time) || tableField
                    .getDataType().equals(GOTDataType.DateTime) || tableField.getDataType().equals(GOTDataType.Blob) || tableField.getDataType()
                    .equals(GOTDataType.Clob)) {
                if (tableField.isAllowNull()) {
                    clauseBuilder.append(" NULL");
                } else {
                    clauseBuilder.append(" NOT NULL");
                }
            } else {
                clauseBuilder.append(" NOT NULL");
            }
        }
        return clauseBuilder.toString();
    }

    /**
     * For a Component, each array item is added through the ArrayItem overload. Any other field is
     * added with one ALTER TABLE ADD COLUMN statement.
     */
    @Override
    public void createColumn (TableField tableColumn, TableField beforeColumn) {
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                createColumn(arrayItems.get( j), (TableField) null);
            }
        } else {
            // A Blob or Clob column is refused when the table already has a user-created CLUSTER
            // index. This matches the rule in createTable and createIndex that a clustered key is
            // used only on tables without large columns.
            if (tableColumn.getDataType() == GOTDataType.Blob || tableColumn.getDataType() == GOTDataType.Clob) {
                String clusterIndexName = query(
                        "SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_TYPE='CLUSTER' AND GENERATED='N'", new Object[] {
                                currentSchema,
                                tableColumn
                                        .getDBTableName()
                        }, new ResultSetExtractor<String>() {
                            @Override
                            public String extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                                if (resultSet.next()) {
                                    return resultSet.getString("INDEX_NAME");
                                }
                                return null;
                            }
                        });
                if (StringUtils.isNotBlank(clusterIndexName)) {
                    throw new ERPException(ERPExceptionType.ERROR, "操作不支持，大字段仅支持在新建表时增加");
                }
            }
            StringBuilder sqlBuilder = new StringBuilder();
            // Produces, for example, ALTER TABLE "T_ORDER" ADD COLUMN("REMARK" VARCHAR(200)
            // DEFAULT '' NOT NULL). The table name is not schema-qualified.
            sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD COLUMN(", tableColumn.getDBTableName()));
            sqlBuilder.append(getColumnDefineClause(tableColumn, null));
            sqlBuilder.append(")");
            execute(sqlBuilder.toString());
        }
    }

    /**
     * Adds one array-item column through the parent field, so the name becomes field_item. Blob
     * and Clob items are rejected before any SQL is built.
     */
    @Override
    public void createColumn (TableField.ArrayItem arrayItem, TableField beforeColumn) {
        if (arrayItem.getDataType() == GOTDataType.Blob || arrayItem.getDataType() == GOTDataType.Clob) {
            throw new ERPException("此功能暂未实现");
        }
        StringBuilder sqlBuilder = new StringBuilder();
        TableField tableField = arrayItem.getTableField();
        sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD COLUMN(", tableField.getDBTableName()));
        sqlBuilder.append(getColumnDefineClause(tableField, arrayItem));
        sqlBuilder.append(")");
        execute(sqlBuilder.toString());
    }

    /**
     * The array-item position argument is dropped. The item is added the same way as through the
     * TableField overload.
     */
    @Override
    public void createColumn (TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
        createColumn(arrayItem, (TableField) null);
    }

    /**
     * 表中已有大字段或聚簇索引时，主键建为非聚簇主键，否则建为聚簇主键。
     */
    @Override
    public void createIndex (TableIndex tableIndex) {
        // Both branches below build a single statement that is run once at the end.
        StringBuilder sqlBuilder = new StringBuilder();
        if (tableIndex.isPrimarykey()) {
            // Two catalog checks on the current schema decide the primary key type: does any BLOB
            // or CLOB column exist, and does any user-created CLUSTER index exist.
            boolean existBigColumn = query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? AND (DATA_TYPE='BLOB' OR DATA_TYPE='CLOB')", new Object[] {
                    currentSchema,
                    tableIndex.getDBTableName()
            }, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                    return resultSet.next();
                }
            });
            Boolean existClusterIndex = query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_TYPE='CLUSTER' AND GENERATED='N'", new Object[] {
                    currentSchema,
                    tableIndex
                            .getDBTableName()
            }, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                    return resultSet.next();
                }
            });
            // If either check is true, the key is made NOT CLUSTER. For example, a table holding a
            // CLOB gets ALTER TABLE "T" ADD CONSTRAINT "a_t#pk" NOT CLUSTER PRIMARY KEY( "ID").
            if (existBigColumn || existClusterIndex) {
                sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" NOT CLUSTER PRIMARY KEY(", tableIndex
                        .getDBTableName(), getDBIndexName(tableIndex)));
            } else {
                sqlBuilder.append(
                        String.format("ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" CLUSTER PRIMARY KEY(", tableIndex.getDBTableName(), getDBIndexName(tableIndex)));
            }
            List<String> indexFields = tableIndex.getDBIndexFields();
            for (int i = 0; i < indexFields.size(); i++) {
                if (i > 0) {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append(String.format(" \"%s\"", indexFields.get( i)));
            }
            sqlBuilder.append(")");
        } else {
            // Non-primary indexes are created with every column ascending. For example, a unique
            // index on [A, B] gives CREATE  UNIQUE  INDEX "a_t#uk" ON "T" ( "A" ASC,  "B" ASC).
            sqlBuilder.append("CREATE ");
            if (tableIndex.isUnique()) {
                sqlBuilder.append(" UNIQUE ");
            }
            sqlBuilder.append(String.format(" INDEX \"%s\" ON \"%s\" (", getDBIndexName(tableIndex), tableIndex.getDBTableName()));
            List<String> indexFields = tableIndex.getDBIndexFields();

            for (int i = 0; i < indexFields.size(); i++) {
                if (i > 0) {
                    sqlBuilder.append(", ");
                }
                sqlBuilder.append(String.format(" \"%s\" ASC", indexFields.get( i)));
            }
            sqlBuilder.append(")");
        }
        String sql = sqlBuilder.toString();
        execute(sql);
    }

    /**
     * Builds the stored name from the tableId with dots turned into underscores, then '#', then
     * the index's DB name. For example, tableId "crm.order" and "idx_no" give "crm_order#idx_no".
     * Calling replace needs a non-null tableId, unlike the public overload, which falls back when
     * it is null.
     */
    private String getDBIndexName (TableIndex index) {
        return index.getTableId().replace(".", "_") + "#" + index.getDBIndexName();
    }

    /**
     * Does nothing when the table is missing. RESTRICT asks the database to refuse the drop when
     * other objects depend on the table.
     */
    @Override
    public void dropTable (String tableName) {
        if (exitTable(tableName)) {
            String sql = String.format("DROP TABLE \"%s\".\"%s\" RESTRICT", currentSchema, tableName);
            execute(sql);
        }
    }


    /**
     * A Component drops one column per array item. Other fields drop their single column by DB
     * name.
     */
    @Override
    public void dropColumn (TableField column) {
        if (column.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = column.getArrayItems();
            for (int j = 0; j < arrayItems.size(); j++) {
                dropColumn(arrayItems.get( j));
            }
        } else {
            dropColumn(column.getDBTableName(), column.getDBFieldName());
        }
    }

    @Override
    public void dropColumn (TableField.ArrayItem arrayItem) {
        // Rebuilds the field_item column name that getColumnDefineClause used when it created the
        // column.
        dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
    }

    /**
     * Quietly does nothing when the column does not exist in the current schema.
     */
    @Override
    public void dropColumn (String tableName, String columnName) {
        if (exitColumn(tableName, columnName)) {
            execute(String.format("ALTER TABLE \"%s\".\"%s\" DROP COLUMN \"%s\"", currentSchema, tableName, columnName));
        }
    }

    /**
     * Passes the logical index name. The two-argument overload resolves it to the stored name.
     */
    @Override
    public void dropIndex (TableIndex index) {
        dropIndex(index.getDBTableName(), index.getDBIndexName());
    }

    /**
     * Finds the stored name before dropping, because the caller may pass only the part after '#'.
     * A missing index is a no-op.
     */
    @Override
    public void dropIndex (String tableName, String indexName) {
        if (exitIndex(tableName, indexName)) {
            String dbIndexName = queryDMIndexName(tableName, indexName);
            boolean primaryKey = isDMPrimaryKey(tableName, indexName);
            // A primary key is removed by dropping its constraint, using the name read from
            // ALL_CONSTRAINTS, and not by dropping its index.
            if (primaryKey) {
                Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(tableName);
                execute(String.format("ALTER TABLE \"%s\".\"%s\" DROP CONSTRAINT \"%s\"", currentSchema, tableName,
                        primaryKeyInfo.get( "CONSTRAINT_NAME")));
            } else {
                execute(String.format("DROP INDEX \"%s\".\"%s\"", currentSchema, dbIndexName));
            }
        }
    }

    /**
     * Throws IllegalArgumentException when the source table is missing. A rename that differs only
     * in case is split into two renames through a temporary name.
     */
    @Override
    public void renameTable (String sourceName, String targetName) {
        if (!exitTable(sourceName)) {
            throw new IllegalArgumentException( String.format("数据库模式【%s】不存在表【%s】", currentSchema, sourceName));
        }
        if (sourceName.equalsIgnoreCase(targetName)) {
            // The temporary name is sourceName plus System.nanoTime(). If a table with that name
            // exists, the loop waits 100 ms and tries a new one, and an interrupt ends it with a
            // RuntimeException. For example, "Order" to "ORDER" goes "Order" → "Order81234…" →
            // "ORDER", and the second call takes the direct branch because the names now differ
            // ignoring case.
            String tempName = null;
            while (exitTable(tempName = sourceName + System.nanoTime())) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException( String.format("数据库模式【%s】表【%s】重命名错误", currentSchema, sourceName));
                }
            }
            renameTable(sourceName, tempName);
            renameTable(tempName, targetName);
        } else {
            execute(String.format("ALTER TABLE \"%s\".\"%s\" RENAME TO \"%s\"", currentSchema, sourceName, targetName));
        }
    }

    /**
     * For a Component, each item column becomes targetColumnName_itemName, keeping the item names.
     * Otherwise one column is renamed. The table name is not schema-qualified.
     */
    @Override
    public void renameColumn (TableField tableColumn, String targetColumnName) {
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (TableField.ArrayItem arrayItem : arrayItems) {
                renameColumn(arrayItem, targetColumnName, arrayItem.getItemName());
            }
        } else {
            String sql = String.format("ALTER TABLE \"%s\" ALTER COLUMN \"%s\" RENAME TO \"%s\";", tableColumn.getDBTableName(), tableColumn
                    .getDBFieldName(), targetColumnName);
            execute(sql);
        }
    }

    @Override
    public void renameColumn (TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        TableField tableColumn = arrayItem.getTableField();
        // Renames field_item to target_targetItem. For example, "ADDR_CITY" renamed with "LOC" and
        // "CITY" becomes "LOC_CITY".
        String sql = String.format("ALTER TABLE \"%s\" ALTER COLUMN \"%s_%s\" RENAME TO \"%s_%s\";", tableColumn.getDBTableName(), tableColumn
                .getDBFieldName(), arrayItem.getItemName(), targetColumnName, targetArrayItemName);
        execute(sql);
    }

    /**
     * MODIFY restates the full column definition, so type, default and nullability are all
     * re-applied from the field. A Component is changed item by item.
     */
    @Override
    public void changeColumn (TableField tableColumn) {
        if (tableColumn.getDataType() == GOTDataType.Component) {
            List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
            for (TableField.ArrayItem arrayItem : arrayItems) {
                changeColumn(arrayItem);
            }
        } else {
            String sql = String.format("ALTER TABLE \"%s\" MODIFY %s", tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, null));
            execute(sql);
        }
    }

    @Override
    public void changeColumn (TableField.ArrayItem arrayItem) {
        TableField tableColumn = arrayItem.getTableField();
        // The item column is identified by the field_item name that getColumnDefineClause derives.
        String sql = String.format("ALTER TABLE \"%s\" MODIFY %s", tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, arrayItem));
        execute(sql);
    }

    @Override
    public void synchronizeColumnOrder (Table table) {

    }

    /**
     * 求字段内容的最大长度
     */
    @Override
    public int maximumLength (String tableName, String columnName) {
        String sql;
        // CHARACTER_LENGTH counts characters. On an empty table or all-NULL column MAX returns SQL
        // NULL, and JDBC getInt maps that to 0.
        sql = String.format("SELECT MAX(CHARACTER_LENGTH(\"%s\")) FROM \"%s\"", columnName, tableName);
        return query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData (ResultSet rs) throws SQLException, DataAccessException {
                if (rs.next()) {
                    return rs.getInt( 1);
                }
                return 0;
            }
        });
    }

    /**
     * 求字段内容的小数位最大数
     */
    @Override
    public int maximumScale (String tableName, String columnName) {
        String sql;
        // Scale is measured as the length of the fractional part written as text without its "0."
        // prefix. For example, 12.345 gives 0.345, then "345", so the result is 3. Rows with no
        // fraction are filtered out, so a whole-number column gives NULL, which getInt reads as 0.
        sql = String.format(
                "SELECT MAX(CHARACTER_LENGTH(REPLACE(c, '0.',''))) FROM (SELECT (%s - FLOOR(%s)) AS c FROM \"%s\".\"%s\") WHERE c > 0", columnName,
                columnName, currentSchema, tableName);
        return query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getInt( 1);
                }
                return 0;
            }
        });
    }

    /**
     * Reverses getColumnDataType for the DATA_TYPE names found in the catalog. Any other type
     * throws IllegalArgumentException, so readerTable and readerColumn fail on a column of another
     * type.
     */
    @Override
    public GOTDataType getGOTDataType (String columnType) {
        if ("VARCHAR".equalsIgnoreCase( columnType)) {
            return GOTDataType.String;
        } else if ("BIGINT".equalsIgnoreCase( columnType)) {
            return GOTDataType.Long;
        } else if ("DECIMAL".equalsIgnoreCase( columnType)) {
            return GOTDataType.Decimal;
        } else if ("DATE".equalsIgnoreCase( columnType)) {
            return GOTDataType.Date;
        } else if ("TIME".equalsIgnoreCase( columnType)) {
            return GOTDataType.Time;
        } else if ("DATETIME".equalsIgnoreCase( columnType)) {
            return GOTDataType.DateTime;
        } else if ("TINYINT".equalsIgnoreCase( columnType)) {
            return GOTDataType.Boolean;
        } else if ("INT".equalsIgnoreCase( columnType)) {
            return GOTDataType.Enum;
        } else if ("CLOB".equalsIgnoreCase( columnType)) {
            return GOTDataType.Clob;
        } else if ("BLOB".equalsIgnoreCase( columnType)) {
            return GOTDataType.Blob;
        } else {
            throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
        }
    }

    /**
     * Maps a field to its DM column type. For example, a String with max_length 50 gives
     * VARCHAR(50), and a Decimal with scale 2 gives DECIMAL(38,2), because precision is always 38.
     * Time and DateTime have zero fractional-second digits.
     */
    @Override
    public String getColumnDataType (TableField field, TableField.ArrayItem arrayItem) {
        GOTDataType dataType = field.getDataType();
        if (dataType == GOTDataType.String) {
            return String.format("VARCHAR(%s)", field.getMax_length());
        } else if (dataType == GOTDataType.Long) {
            return "BIGINT";
        } else if (dataType == GOTDataType.Decimal) {
            return String.format("DECIMAL(38,%s)", field.getScale());
        } else if (dataType == GOTDataType.Date) {
            return "DATE";
        } else if (dataType == GOTDataType.Time) {
            return "TIME(0)";
        } else if (dataType == GOTDataType.DateTime) {
            return "DATETIME(0)";
        } else if (dataType == GOTDataType.Boolean) {
            return "TINYINT";
        } else if (dataType == GOTDataType.Enum) {
            return "INT";
        } else if (dataType == GOTDataType.Component) {
            // For a Component the type comes from the array item, not the field, and the item must
            // be non-null. Only String items are supported, and any other type throws.
            if (arrayItem.getDataType() == GOTDataType.String) {
                return String.format("VARCHAR(%s)", arrayItem.getMax_length());
            }

            throw new RuntimeException( String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
        } else if (dataType == GOTDataType.Blob) {
            return "BLOB";
        } else if (dataType == GOTDataType.Clob) {
            return "CLOB";
        } else {
            throw new RuntimeException( String.format("不支持的数据类型【%s】", dataType));
        }
    }

    /**
     * Returns null when the config ignores the table or it does not exist. Otherwise it builds a
     * Table from the table row, its columns, and its user-created indexes, each index reading its
     * own columns.
     */
    @Override
    public Table readerTable (String tableName) {
        if (getDatabaseConfig().ignoreReader( tableName)) {
            return null;
        }
        if (!exitTable(tableName)) {
            return null;
        }
        // 读取表基础信息
        Table table = query("SELECT * FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=? AND TABLE_NAME=?", new Object[] {
                currentSchema,
                tableName,
        }, new ResultSetExtractor<Table>() {
            @Override
            public Table extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    Table table = new Table();
                    table.setTableName( resultSet.getString( "TABLE_NAME"));
                    return table;
                }
                return null;
            }
        });
        if (table == null) {
            return null;
        }

        // 读取字段列表
        List<TableField> tableFields = query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=?", new Object[] {
                currentSchema,
                tableName
        }, new ResultSetExtractor<List<TableField>>() {
            @Override
            public List<TableField> extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                List<TableField> tableFields = new ArrayList<>();
                while (resultSet.next()) {
                    // Columns the config marks as ignored are left out of the field list.
                    if (getDatabaseConfig().ignoreReadColumn(resultSet.getString( "TABLE_NAME"), resultSet.getString( "COLUMN_NAME"))) {
                        continue;
                    }
                    TableField tableField = new TableField();
                    tableField.setTableName( resultSet.getString( "TABLE_NAME"));
                    tableField.setFieldName( resultSet.getString( "COLUMN_NAME"));
                    tableField.setDataType( getGOTDataType( resultSet.getString( "DATA_TYPE")));
                    if (tableField.getDataType() == GOTDataType.String) {
                        // DATA_LENGTH becomes the String max length, or the Decimal precision
                        // together with DATA_SCALE. NULLABLE 'Y' means nullable, and the default
                        // is kept as the raw catalog text.
                        tableField.setMax_length( resultSet.getInt( "DATA_LENGTH"));
                    } else if (tableField.getDataType() == GOTDataType.Decimal) {
                        tableField.setPrecision( resultSet.getInt( "DATA_LENGTH"));
                        tableField.setScale( resultSet.getInt( "DATA_SCALE"));
                    }
                    tableField.setAllowNull( "Y".equalsIgnoreCase( resultSet.getString( "NULLABLE")));
                    tableField.setDefaultValue( resultSet.getString( "DATA_DEFAULT"));
                    tableFields.add( tableField);
                }
                return tableFields;
            }
        });
        table.addAllTableField( tableFields);

        // 读取索引
        Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(table.getDBTableName());
        List<TableIndex> tableIndexs = query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'", new Object[] {
                currentSchema,
                tableName
        }, new ResultSetExtractor<List<TableIndex>>() {
            @Override
            public List<TableIndex> extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                List<TableIndex> tableIndexs = new ArrayList<TableIndex>();
                while (resultSet.next()) {
                    // Index names are filtered through the same ignoreReadColumn check as columns.
                    if (getDatabaseConfig().ignoreReadColumn( table.getDBTableName(), resultSet.getString( "INDEX_NAME"))) {
                        continue;
                    }
                    TableIndex tableIndex = new TableIndex();
                    tableIndex.setTableName( tableName);
                    String indexName = resultSet.getString( "INDEX_NAME");
                    // The index that backs the primary key is reported under its constraint name,
                    // keeping only the part after the last '#'. For example, constraint
                    // "crm_order#pk_id" with index "IDX_SYS1" gives index name "pk_id" with
                    // primarykey true.
                    if(primaryKeyInfo != null && primaryKeyInfo.containsKey("INDEX_NAME") && indexName.equalsIgnoreCase(primaryKeyInfo.get("INDEX_NAME"))) {
                        tableIndex.setPrimarykey(true);
                        String constraint_name = primaryKeyInfo.get("CONSTRAINT_NAME");
                        if (constraint_name.contains("#")) {
                            tableIndex.setIndexName( constraint_name.substring( constraint_name.lastIndexOf( "#") + 1));
                        } else {
                            tableIndex.setIndexName( constraint_name);
                        }
                    } else {
                        tableIndex.setPrimarykey(false);
                        if (indexName.contains("#")) {
                            tableIndex.setIndexName( indexName.substring( indexName.lastIndexOf( "#") + 1));
                        } else {
                            tableIndex.setIndexName( indexName);
                        }
                    }

                    tableIndex.setCluster( "CLUSTER".equalsIgnoreCase( resultSet.getString("INDEX_TYPE")));
                    tableIndex.setUnique( "UNIQUE".equalsIgnoreCase( resultSet.getString("UNIQUENESS")));

                    // Runs a nested query for each index while the outer result set is still being
                    // read. COLUMN_POSITION ordering keeps the key columns in their defined order.
                    List<String> indexColumns = query(
                            "SELECT COLUMN_NAME,DESCEND FROM \"SYS\".\"ALL_IND_COLUMNS\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? ORDER BY COLUMN_POSITION ASC",
                            new Object[] {
                                    currentSchema,
                                    tableName,
                                    resultSet.getString( "INDEX_NAME")
                            }, new ResultSetExtractor<List<String>>() {
                                @Override
                                public List<String> extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                                    List<String> indexColumns = new ArrayList<>();
                                    while (resultSet.next()) {
                                        indexColumns.add( resultSet.getString( "COLUMN_NAME"));
                                    }
                                    return indexColumns;
                                }
                            });
                    tableIndex.addIndexFields( indexColumns);
                    tableIndexs.add( tableIndex);
                }
                return tableIndexs;
            }
        });
        table.addAllTableIndex( tableIndexs);

        return table;
    }

    /**
     * Reads one column of the current schema with the same field mapping as readerTable. It
     * returns null when the table is ignored or the column is not found.
     */
    @Override
    public TableField readerColumn (String tableName, String columnName) {
        log.debug( String.format( "Reader Column:%s %s", tableName, columnName));
        if (getDatabaseConfig().ignoreReader( tableName)) {
            return null;
        }
        return query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME=?", new Object[] {
                currentSchema,
                tableName,
                columnName
        }, new ResultSetExtractor<TableField>() {
            @Override
            public TableField extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (!resultSet.next()) {
                    return null;
                }
                TableField tableField = new TableField();
                tableField.setTableName( resultSet.getString( "TABLE_NAME"));
                tableField.setFieldName( resultSet.getString( "COLUMN_NAME"));
                tableField.setDataType( getGOTDataType( resultSet.getString( "DATA_TYPE")));
                if (tableField.getDataType() == GOTDataType.String) {
                    tableField.setMax_length( resultSet.getInt( "DATA_LENGTH"));
                } else if (tableField.getDataType() == GOTDataType.Decimal) {
                    tableField.setPrecision( resultSet.getInt( "DATA_LENGTH"));
                    tableField.setScale( resultSet.getInt( "DATA_SCALE"));
                }
                tableField.setAllowNull( "Y".equalsIgnoreCase( resultSet.getString( "NULLABLE")));
                tableField.setDefaultValue( resultSet.getString( "DATA_DEFAULT"));
                return tableField;
            }
        });
    }

    /**
     * Turns a logical name into the stored index or primary-key index name and reads it. Returns
     * null when the table is ignored or exitIndex finds nothing.
     */
    @Override
    public TableIndex readerIndex (String tableName, String indexName) {
        log.debug( String.format( "Reader Index:%s %s", tableName, indexName));
        if (getDatabaseConfig().ignoreReader( tableName)) {
            return null;
        }
        if(!this.exitIndex(tableName, indexName)) {
            return null;
        }

        String dbIndexName = queryDMIndexName(tableName, indexName);
        if (StringUtils.isBlank(dbIndexName)) {
            throw new IllegalArgumentException(String.format("数据库表【%s】不存在索引【%s】", tableName, indexName));
        }
        return doReaderIndex( tableName, dbIndexName);
    }

    /**
     * Reads one index by its exact stored name. Returns null when no user-created index has that
     * name, and otherwise names it the same way readerTable does.
     */
    private TableIndex doReaderIndex (String tableName, String indexName) {
        return query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? AND GENERATED='N'", new Object[] {
                currentSchema,
                tableName,
                indexName
        }, new ResultSetExtractor<TableIndex>() {
            @Override
            public TableIndex extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (!resultSet.next()) {
                    return null;
                }
                TableIndex tableIndex = new TableIndex();
                tableIndex.setTableName( resultSet.getString( "TABLE_NAME"));
                String _indexName = resultSet.getString( "INDEX_NAME");
                Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo( tableIndex.getDBTableName());
                // No containsKey check is needed here. With no primary key, get returns null and
                // equalsIgnoreCase(null) is false.
                if (primaryKeyInfo != null && _indexName.equalsIgnoreCase( primaryKeyInfo.get( "INDEX_NAME"))) {
                    String constraint_name = primaryKeyInfo.get( "CONSTRAINT_NAME");
                    if (constraint_name.contains( "#")) {
                        tableIndex.setIndexName( constraint_name.substring( constraint_name.lastIndexOf( "#") + 1));
                    } else {
                        tableIndex.setIndexName( constraint_name);
                    }
                    tableIndex.setPrimarykey( true);
                } else {
                    if (_indexName.contains( "#")) {
                        tableIndex.setIndexName( _indexName.substring( _indexName.lastIndexOf( "#") + 1));
                    } else {
                        tableIndex.setIndexName( _indexName);
                    }
                    tableIndex.setPrimarykey( false);
                }

                tableIndex.setCluster( "CLUSTER".equalsIgnoreCase( resultSet.getString("INDEX_TYPE")));
                tableIndex.setUnique( "UNIQUE".equalsIgnoreCase( resultSet.getString("UNIQUENESS")));

                List<String> indexColumns = query(
                        "SELECT COLUMN_NAME,DESCEND FROM \"SYS\".\"ALL_IND_COLUMNS\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? ORDER BY COLUMN_POSITION ASC",
                        new Object[] {
                                currentSchema,
                                tableIndex.getDBTableName(),
                                resultSet.getString( "INDEX_NAME")
                        }, new ResultSetExtractor<List<String>>() {
                            @Override
                            public List<String> extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                                List<String> indexColumns = new ArrayList<>();
                                while (resultSet.next()) {
                                    indexColumns.add( resultSet.getString( "COLUMN_NAME"));
                                }
                                return indexColumns;
                            }
                        });
                tableIndex.addIndexFields( indexColumns);
                return tableIndex;
            }
        });
    }

    /**
     * COUNT(*) always returns one row, so the result is just whether it is above zero. The table
     * name must match the catalog case.
     */
    @Override
    public boolean exitTable (String tableName) {
        return query("SELECT COUNT(*) FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=? AND TABLE_NAME=?", new Object[] {
                currentSchema,
                tableName
        }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                if (resultSet.next()) {
                    return resultSet.getInt(1) > 0;
                }
                return false;
            }
        });
    }

    @Override
    public boolean exitIndex (TableIndex index) {
        return exitIndex(index.getDBTableName(), index.getDBIndexName());
    }

    /**
     * Lists every table owned by the current schema, with no ignore filtering.
     */
    @Override
    protected List<String> readTableNames () {
        return query("SELECT TABLE_NAME FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=?", new Object[] {
                currentSchema
        }, new ResultSetExtractor<List<String>>() {
            @Override
            public List<String> extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                List<String> tableNames = new ArrayList<>();
                while (resultSet.next()) {
                    tableNames.add( resultSet.getString( 1));
                }
                return tableNames;
            }
        });
    }

    /**
     * A null tableId returns the base name unchanged. Otherwise the base name gets the same prefix
     * as the private overload, for example "crm.order" gives "crm_order#" followed by the base
     * result.
     */
    @Override
    public String getDBIndexName (String tableId, String tableName, String indexId, String indexName) {
        if (tableId == null) {
            return super.getDBIndexName(tableId, tableName, indexId, indexName);
        }
        return tableId.replace(".", "_") + "#" + super.getDBIndexName(tableId, tableName, indexId, indexName);
    }

    /**
     * Resolves a logical or full name to the INDEX_NAME stored in the catalog, checking the
     * primary-key constraint first and then user-created indexes. Returns null when exitIndex
     * finds nothing.
     */
    private String queryDMIndexName (String tableName, String indexName) {
        if(!exitIndex(tableName, indexName)) {
            return null;
        }

        String dbIndexName = null;
        // 先判断是否为主键
        Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo( tableName);

        // queryDMPrimaryKeyInfo returns an empty map, not null, when the table has no primary key,
        // so isEmpty is the check that matters here.
        if (primaryKeyInfo != null && !primaryKeyInfo.isEmpty()) {
            String constraint_name = primaryKeyInfo.get( "CONSTRAINT_NAME");
            // A match on the constraint name returns the backing index name. For example, "pk_id"
            // matches constraint "crm_order#PK_ID", and the method returns that constraint's
            // INDEX_NAME.
            if (constraint_name.equalsIgnoreCase( indexName) || (constraint_name.contains( "#") && ! indexName.contains( "#") && constraint_name.substring( constraint_name.lastIndexOf( "#") + 1).equalsIgnoreCase( indexName))) {
                dbIndexName = primaryKeyInfo.get( "INDEX_NAME");
            }
        }

        if(StringUtils.isNotBlank(dbIndexName)) {
            return dbIndexName;
        }

        return query("SELECT INDEX_NAME FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'",
                new Object[]{
                        currentSchema,
                        tableName,
                }, new ResultSetExtractor<String>() {
                    @Override
                    public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                        while (resultSet.next()) {
                            String name = resultSet.getString(1);
                            // As in exitIndex, the suffix after '#' is compared ignoring case.
                            if (name.equalsIgnoreCase(indexName)
                                    || (name.contains("#") && name.substring(name.lastIndexOf("#") + 1).equalsIgnoreCase(indexName))) {
                                return name;
                            }
                        }
                        return null;
                    }
                });
    }
    /**
     * True when the name refers to the table's primary-key constraint. A name containing '#' must
     * equal the whole constraint name. A name without '#' is compared with the part after the
     * constraint's last '#', or with the whole name if the constraint has no '#'.
     */
    private boolean isDMPrimaryKey (String tableName, String indexName) {
        Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(tableName);
        if (primaryKeyInfo != null && !primaryKeyInfo.isEmpty()) {
            if (primaryKeyInfo.containsKey( "CONSTRAINT_NAME")) {
                String constraintName = primaryKeyInfo.get( "CONSTRAINT_NAME");
                if(indexName.contains("#")) {
                    return constraintName.equalsIgnoreCase(indexName);
                } else {
                    if(constraintName.contains("#")) {
                        return constraintName.substring(constraintName.lastIndexOf("#") + 1).equalsIgnoreCase(indexName);
                    }
                    return constraintName.equalsIgnoreCase(indexName);
                }
            }
        }
        return false;
    }

    /**
     * Reads the primary-key constraint of a table in the current schema into a map with
     * CONSTRAINT_NAME and INDEX_NAME. Only the first row is used, and a table with no key gives an
     * empty map.
     */
    private Map<String, String> queryDMPrimaryKeyInfo (String tableName) {
        return query(
                "SELECT * FROM \"SYS\".\"ALL_CONSTRAINTS\" WHERE OWNER=? AND TABLE_NAME=? AND CONSTRAINT_TYPE='P'", new Object[] {
                currentSchema,
                tableName
        }, new ResultSetExtractor<Map<String, String>>() {
            @Override
            public Map<String, String> extractData (ResultSet resultSet) throws SQLException, DataAccessException {
                Map<String, String> primaryKeyInfo = new HashMap<String, String>();
                if (resultSet.next()) {
                    primaryKeyInfo.put( "CONSTRAINT_NAME", resultSet.getString( "CONSTRAINT_NAME"));
                    primaryKeyInfo.put( "INDEX_NAME", resultSet.getString( "INDEX_NAME"));
                }
                return primaryKeyInfo;
            }
        });
    }
}
