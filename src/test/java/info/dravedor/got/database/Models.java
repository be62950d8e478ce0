package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The table models the tests create: BAcct with every type, a Component field Addr (City, Zip), a
 * primary key, a unique and a two-column index; BLine with a composite primary key.
 */
final class Models {

    /** Every type but Component, in the order of the fields of BAcct. */
    static final List<GOTDataType> GOT_TYPES = Arrays.asList(GOTDataType.String, GOTDataType.Long, GOTDataType.Decimal, GOTDataType.Date,
            GOTDataType.Time, GOTDataType.DateTime, GOTDataType.Boolean, GOTDataType.Enum, GOTDataType.Clob, GOTDataType.Blob);

    private Models() {
    }

    static Table account() {
        Table table = table("ba.acct", "BAcct");
        // Id has no default, being auto-increment. The CREATE statement then writes AUTO_INCREMENT
        // with no DEFAULT.
        add(table, field("Id", GOTDataType.Long, 0, null)).setAutoIncrement(true);
        add(table, field("Code", GOTDataType.String, 20, ""));
        add(table, field("Name", GOTDataType.String, 50, ""));
        // Amount keeps length 0. Its size comes from the scale 4 and the type.
        add(table, field("Amount", GOTDataType.Decimal, 0, "0")).setScale(4);
        add(table, field("OpenDate", GOTDataType.Date, 0, null)).setAllowNull(true);
        add(table, field("OpenTime", GOTDataType.Time, 0, null)).setAllowNull(true);
        add(table, field("Stamp", GOTDataType.DateTime, 0, null)).setAllowNull(true);
        add(table, field("Active", GOTDataType.Boolean, 0, "0"));
        add(table, field("Kind", GOTDataType.Enum, 0, "0"));
        add(table, field("Memo", GOTDataType.Clob, 0, null)).setAllowNull(true);
        add(table, field("Photo", GOTDataType.Blob, 0, null)).setAllowNull(true);
        add(table, component("Addr", "City", 30, "Zip", 10));
        table.getTableIndexs().add(index(table, "RecIdx", true, true, "Id"));
        table.getTableIndexs().add(index(table, "IdxCode", false, true, "Code"));
        table.getTableIndexs().add(index(table, "IdxName", false, false, "Name", "Kind"));
        return table;
    }

    /** BLine (HeadId, LineNo, Qty) with its composite primary key RecIdx. */
    static Table lines() {
        Table table = table("ba.line", "BLine");
        add(table, field("HeadId", GOTDataType.Long, 0, "0"));
        add(table, field("LineNo", GOTDataType.Long, 0, "0"));
        add(table, field("Qty", GOTDataType.Decimal, 0, "0")).setScale(2);
        table.getTableIndexs().add(index(table, "RecIdx", true, true, "HeadId", "LineNo"));
        return table;
    }

    /** BCode, whose fields are stored under other names (ba.Id as ba$Id, ba.Name as ba$Name), keyed and indexed on them. */
    static Table coded() {
        Table table = table("ba.code", "BCode");
        add(table, field("ba.Id", GOTDataType.Long, 0, "0"));
        add(table, field("ba.Name", GOTDataType.String, 20, ""));
        table.getTableIndexs().add(index(table, "RecIdx", true, true, "ba.Id"));
        table.getTableIndexs().add(index(table, "IdxName", false, false, "ba.Name"));
        return table;
    }

    static Table table(String tableId, String tableName) {
        Table table = new Table();
        table.setTableId(tableId);
        table.setTableName(tableName);
        return table;
    }

    /**
     * The field takes the table's id and stored name, so the table name must be set first. The
     * field is returned so setters can chain.
     */
    static TableField add(Table table, TableField field) {
        field.setTableId(table.getTableId());
        field.setTableName(table.getDBTableName());
        table.getTableFields().add(field);
        return field;
    }

    static TableField field(String name, GOTDataType type, int length, String defaultValue) {
        TableField field = new TableField();
        // The id is the lowercased name: "ba.Id" gives "ba.id".
        field.setFieldId(name.toLowerCase());
        field.setFieldName(name);
        field.setDataType(type);
        field.setMax_length(length);
        field.setDefaultValue(defaultValue);
        return field;
    }

    static TableField component(String name, String item1, int length1, String item2, int length2) {
        // A Component has length 0 and no default; only its items carry lengths.
        TableField field = field(name, GOTDataType.Component, 0, null);
        item(field, item1, length1);
        item(field, item2, length2);
        return field;
    }

    static TableField.ArrayItem item(TableField field, String name, int length) {
        TableField.ArrayItem item = new TableField.ArrayItem();
        item.setItemId(name.toLowerCase());
        item.setItemName(name);
        // Every item is a String with default "". That is why item columns read back with DEFAULT
        // ''.
        item.setDataType(GOTDataType.String);
        item.setMax_length(length);
        item.setDefaultValue("");
        field.addArrayItem(item);
        return item;
    }

    static TableIndex index(Table table, String name, boolean primary, boolean unique, String... fields) {
        TableIndex index = new TableIndex();
        index.setTableId(table.getTableId());
        index.setTableName(table.getDBTableName());
        index.setIndexName(name);
        index.setPrimarykey(primary);
        index.setUnique(unique);
        // Fields are named as in the model, in the given order, which is the index's column order.
        index.addIndexFields(Arrays.asList(fields));
        return index;
    }

    /** Job 4 on BAcct: Seq after Code, Component Tel (Home, Work) after Addr, item Street after City, Tel's item Fax after Name. */
    static TableField addColumns(AbstractDatabase db, Table account) {
        // The second argument of createColumn is the column the new one follows. Each new field or
        // item is added to the model before it is created.
        db.createColumn(add(account, field("Seq", GOTDataType.Long, 0, "0")), field(account, "Code"));
        TableField tel = add(account, component("Tel", "Home", 20, "Work", 20));
        db.createColumn(tel, field(account, "Addr"));
        TableField addr = field(account, "Addr");
        // Street joins Addr after Zip in the model, but it is placed after City. On MySQL it lands
        // between Addr_City and Addr_Zip.
        db.createColumn(item(addr, "Street", 40), addr.getArrayItems().get(0));
        // Tel's item Fax is placed after the plain field Name, outside its own Component.
        db.createColumn(item(tel, "Fax", 20), field(account, "Name"));
        return tel;
    }

    /** Job 6 on BAcct: Name to length 80, OpenDate not null, Addr's City to 40 as an item, then Addr whole with Zip at 12. */
    static void changeColumns(AbstractDatabase db, Table account) {
        // Each change is made in the model first, because changeColumn reads the new definition
        // from it.
        field(account, "Name").setMax_length(80);
        db.changeColumn(field(account, "Name"));
        field(account, "OpenDate").setAllowNull(false);
        db.changeColumn(field(account, "OpenDate"));
        TableField addr = field(account, "Addr");
        addr.getArrayItems().get(0).setMax_length(40);
        db.changeColumn(addr.getArrayItems().get(0));
        // Only Zip changes here, but changing Addr restates City as well, at the 40 set above.
        addr.getArrayItems().get(1).setMax_length(12);
        db.changeColumn(addr);
    }

    /** Job 8 on BAcct: Name to Title, Addr's item Zip to Post, then Addr to Place. */
    static void renameColumns(AbstractDatabase db, Table account) {
        db.renameColumn(field(account, "Name"), "Title");
        TableField addr = field(account, "Addr");
        db.renameColumn(addr.getArrayItems().get(1), "Addr", "Post");
        // The model item is renamed after its column, so the rename of Addr builds Place_Post from
        // Post.
        addr.getArrayItems().get(1).setItemName("Post");
        db.renameColumn(addr, "Place");
    }

    /** getColumnDataType of each field of the table; of a Component, of its first item. */
    static List<String> columnTypes(AbstractDatabase db, Table table) {
        // Fields other than Component pass null as the item.
        return table.getTableFields().stream().map(f -> db.getColumnDataType(f, f.getDataType() == GOTDataType.Component ? f.getArrayItems().get(0) : null))
                .collect(Collectors.toList());
    }

    static List<GOTDataType> gotTypes(AbstractDatabase db, String... columnTypes) {
        return Arrays.stream(columnTypes).map(db::getGOTDataType).collect(Collectors.toList());
    }

    static TableField field(Table table, String name) {
        // Names are matched exactly. A name no field has throws NoSuchElementException.
        return table.getTableFields().stream().filter(f -> f.getFieldName().equals(name)).findFirst().get();
    }

    static TableIndex index(Table table, String name) {
        return table.getTableIndexs().stream().filter(i -> i.getIndexName().equals(name)).findFirst().get();
    }

    /** "name type length,precision,scale null|not-null default auto" of each field, for comparing. */
    static List<String> describe(List<TableField> fields) {
        // A null default prints as "null", so a missing default and the text NULL stay apart.
        return fields.stream().map(f -> String.format("%s %s %s,%s,%s %s %s%s", f.getFieldName(), f.getDataType(),
                f.getMax_length(), f.getPrecision(), f.getScale(), f.isAllowNull() ? "null" : "not-null",
                f.getDefaultValue(), f.isAutoIncrement() ? " auto" : "")).collect(Collectors.toList());
    }

    /** "name [fields] unique? primary?" of each index, for comparing. */
    static List<String> describeIndexes(List<TableIndex> indexes) {
        return indexes.stream().map(Models::describe).sorted().collect(Collectors.toList());
    }

    static String describe(TableIndex index) {
        // A missing index describes as null, so readers returning null can be compared directly.
        return index == null ? null : String.format("%s %s%s%s", index.getIndexName(), index.getIndexFields(),
                index.isUnique() ? " unique" : "", index.isPrimarykey() ? " primary" : "");
    }
}
