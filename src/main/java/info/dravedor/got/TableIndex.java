/*
 * Describes one index by table, name, flags and ordered field names. Field names pass through
 * AbstractDatabase.formatTableName on the way out, while the index name is returned as stored. Any
 * database-specific prefix is added by the database classes, not here.
 */
package info.dravedor.got;

import info.dravedor.got.database.AbstractDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 表索引模型
 */
public class TableIndex {

    private String tableId;
    private String tableName;
    private String indexName;
    private boolean unique;
    private boolean primarykey;
    private boolean cluster;
    /**
     * Index column order; duplicates are not filtered out.
     */
    private final List<String> indexFields = new ArrayList<>();

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimarykey() {
        return primarykey;
    }

    public void setPrimarykey(boolean primarykey) {
        this.primarykey = primarykey;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public List<String> getIndexFields() {
        return indexFields;
    }

    public void addIndexField(String indexField) {
        indexFields.add(indexField);
    }

    public void addIndexFields(List<String> indexFields) {
        this.indexFields.addAll(indexFields);
    }

    /**
     * 数据库表名
     */
    public String getDBTableName() {
        return AbstractDatabase.formatTableName(tableName);
    }

    /**
     * 数据库索引名
     */
    public String getDBIndexName() {
        // Unlike the table and field names, this is not passed through formatTableName, so a
        // dotted index name keeps its dots.
        return indexName;
    }

    /**
     * 数据库索引字段名
     */
    public List<String> getDBIndexFields() {
        // Builds a fresh list on every call, so edits to the result do not reach indexFields.
        return indexFields.stream().map(AbstractDatabase::formatTableName).collect(Collectors.toList());
    }
}
