/*
 * Makes one round trip against a live database through whichever AbstractDatabase implementation
 * the first argument selects: model, DDL, catalog read-back, printout and cleanup. Every step goes
 * through the factory-built object, so the same code exercises each supported database.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Builds a table model, creates the table, reads it back, prints its fields and indexes and drops
 * it. Arguments: a DatabaseType (MySQL or PostgreSQL), then optionally a JDBC URL, user and
 * password; without them it connects to the test servers (see Servers).
 */
public class Example {

    public static void main(String[] args) {
        // args[0] must match a DatabaseType constant exactly, or valueOf throws
        // IllegalArgumentException.
        DatabaseType databaseType = DatabaseType.valueOf(args[0]);
        // With more than one argument, all three of URL, user and password must be given. The
        // final true asks SingleConnectionDataSource to suppress close, so its single connection
        // serves every call.
        DataSource dataSource = args.length > 1 ? new SingleConnectionDataSource(args[1], args[2], args[3], true)
                : databaseType == DatabaseType.MySQL ? Servers.mysql() : Servers.postgres("");
        AbstractDatabase database = AbstractDatabase.getInstance(databaseType, new JDBCExecuter(dataSource), new DatabaseConfig());

        // The model has an auto-increment Long key, a String of 20, a Decimal with scale 2, a
        // nullable Date and a component with two items, plus two indexes on Id and Code.
        Table table = Models.table("ex.order", "ExOrder");
        Models.add(table, Models.field("Id", GOTDataType.Long, 0, null)).setAutoIncrement(true);
        Models.add(table, Models.field("Code", GOTDataType.String, 20, ""));
        Models.add(table, Models.field("Total", GOTDataType.Decimal, 0, "0")).setScale(2);
        Models.add(table, Models.field("Shipped", GOTDataType.Date, 0, null)).setAllowNull(true);
        Models.add(table, Models.component("Ship", "City", 30, "Zip", 10));
        table.getTableIndexs().add(Models.index(table, "RecIdx", true, true, "Id"));
        table.getTableIndexs().add(Models.index(table, "IdxCode", false, true, "Code"));

        // Removes any table left over from an earlier run before creating it.
        database.dropTable("ExOrder");
        database.createTable(table);
        // The printout comes from this read-back, so it shows the types, lengths and defaults the
        // database reports rather than the model's values.
        Table read = database.readerTable("ExOrder");
        System.out.printf("%s table %s%n", databaseType, read.getDBTableName());
        for (TableField field : read.getTableFields()) {
            System.out.printf("  field %-12s %-8s length %d, precision %d, scale %d, %s, default %s%s%n", field.getFieldName(), field.getDataType(),
                    field.getMax_length(), field.getPrecision(), field.getScale(), field.isAllowNull() ? "null" : "not null",
                    field.getDefaultValue(), field.isAutoIncrement() ? ", auto-increment" : "");
        }
        for (TableIndex index : read.getTableIndexs()) {
            System.out.printf("  index %-12s %s%s%s%n", index.getIndexName(), index.getIndexFields(), index.isUnique() ? " unique" : "",
                    index.isPrimarykey() ? " primary" : "");
        }
        // Drops the table again so that the run leaves nothing behind.
        database.dropTable("ExOrder");
    }
}
