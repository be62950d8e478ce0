/*
 * Describes one column or one component of a table: its ids, names, data kind, sizes, nullability,
 * default and auto-increment flag, plus an ordered list of array items. Each item keeps a
 * back-reference to its field, which addArrayItem sets. The item lookups work on the list order,
 * which DDL that places columns relative to each other depends on. Table and field names go
 * through AbstractDatabase.formatTableName to become database names.
 */
package info.dravedor.got;

import info.dravedor.got.database.AbstractDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 表字段模型，复合字段（Component）由若干维度项（ArrayItem）组成
 */
public class TableField {

    private String tableId;
    private String tableName;
    private String fieldId;
    private String fieldName;
    private GOTDataType dataType;
    /**
     * In the DM reader test a VARCHAR(20) reads as max_length 20, and DECIMAL(38,4) as precision
     * 38 and scale 4 with max_length 0, so only one of these groups is used per kind.
     */
    private int max_length;
    private int precision;
    private int scale;
    private boolean allowNull;
    private String defaultValue;
    private boolean autoIncrement;
    /**
     * Order is the item order; the DM tests expect a component Addr with items City and Zip to
     * become columns Addr_City then Addr_Zip.
     */
    private final List<ArrayItem> arrayItems = new ArrayList<>();

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public GOTDataType getDataType() {
        return dataType;
    }

    public void setDataType(GOTDataType dataType) {
        this.dataType = dataType;
    }

    public int getMax_length() {
        return max_length;
    }

    public void setMax_length(int max_length) {
        this.max_length = max_length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /**
     * 数据库表名
     */
    public String getDBTableName() {
        return AbstractDatabase.formatTableName(tableName);
    }

    /**
     * 数据库字段名
     */
    public String getDBFieldName() {
        // Field names use the same dot rule as table names, e.g. "x.y" becomes "x$y".
        return AbstractDatabase.formatTableName(fieldName);
    }

    public List<ArrayItem> getArrayItems() {
        return arrayItems;
    }

    /**
     * 增加维度项，并设置其所属字段
     */
    public void addArrayItem(ArrayItem arrayItem) {
        // The back-reference is set only here; an item added straight through getArrayItems keeps
        // a null getTableField.
        arrayItem.tableField = this;
        arrayItems.add(arrayItem);
    }

    /**
     * 最后一个维度项，没有维度项时为null
     */
    public ArrayItem getLastArrayItem() {
        // With items [City, Zip] this returns Zip.
        return arrayItems.isEmpty() ? null : arrayItems.get(arrayItems.size() - 1);
    }

    /**
     * 紧挨在arrayItem之前的维度项，arrayItem为第一项时为null
     */
    public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
        // indexOf relies on equals, which ArrayItem does not override, so the match is by
        // identity. A missing item gives -1 and, like the first item at index 0, yields null; with
        // [City, Zip], Zip yields City.
        int index = arrayItems.indexOf(arrayItem);
        return index > 0 ? arrayItems.get(index - 1) : null;
    }

    /**
     * 复合字段的维度项
     */
    public static class ArrayItem {

        private String itemId;
        private String itemName;
        private GOTDataType dataType;
        private int max_length;
        private String defaultValue;
        /**
         * Private, but the enclosing TableField writes it directly in addArrayItem; no setter
         * exists.
         */
        private TableField tableField;

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public GOTDataType getDataType() {
            return dataType;
        }

        public void setDataType(GOTDataType dataType) {
            this.dataType = dataType;
        }

        public int getMax_length() {
            return max_length;
        }

        public void setMax_length(int max_length) {
            this.max_length = max_length;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * 所属字段
         */
        public TableField getTableField() {
            return tableField;
        }
    }
}
