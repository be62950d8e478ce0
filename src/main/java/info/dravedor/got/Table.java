/*
 * Groups a table's id and name with its fields and indexes. Both lists start empty, are filled
 * through the addAll methods or directly through the getters, and are never replaced. The database
 * name comes from AbstractDatabase.formatTableName, and the primary key is found by scanning the
 * indexes.
 */
package info.dravedor.got;

import info.dravedor.got.database.AbstractDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 表模型：字段、索引
 */
public class Table {

    private String tableId;
    private String tableName;
    /**
     * The getters hand out these live lists, so callers such as Example add indexes to them
     * directly.
     */
    private final List<TableField> tableFields = new ArrayList<>();
    private final List<TableIndex> tableIndexs = new ArrayList<>();

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 数据库表名
     */
    public String getDBTableName() {
        // A name without a dot comes back unchanged, so plain names like "BAcct" are their own
        // database name.
        return AbstractDatabase.formatTableName(tableName);
    }

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public List<TableIndex> getTableIndexs() {
        return tableIndexs;
    }

    public void addAllTableField(List<TableField> tableFields) {
        this.tableFields.addAll(tableFields);
    }

    public void addAllTableIndex(List<TableIndex> tableIndexs) {
        this.tableIndexs.addAll(tableIndexs);
    }

    /**
     * 主键索引，没有主键时为null
     */
    public TableIndex getPrimaryIndex() {
        // If more than one index is flagged primary, the first in list order wins.
        for (TableIndex tableIndex : tableIndexs) {
            if (tableIndex.isPrimarykey()) {
                return tableIndex;
            }
        }
        return null;
    }
}
