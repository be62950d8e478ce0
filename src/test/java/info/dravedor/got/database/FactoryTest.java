/*
 * Asks AbstractDatabase.getInstance for a MySQL and a PostgreSQL implementation, each over a JDBC
 * executer on a server from Servers. It then runs the same sequence on both: drop, create, read
 * back and drop again. The read-back must give the same two columns and the one index.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The factory gives the MySQL class on MariaDB and the PostgreSQL class on PostgreSQL, and each
 * creates and reads back a table on its running server.
 */
class FactoryTest {

    @Test
    void createsTheMySQLAndPostgreSQLClassesThatCreateAndReadBackATable() {
        AbstractDatabase mysql = AbstractDatabase.getInstance(DatabaseType.MySQL, new JDBCExecuter(Servers.mysql()), new DatabaseConfig());
        AbstractDatabase postgres = AbstractDatabase.getInstance(DatabaseType.PostgreSQL, new JDBCExecuter(Servers.postgres("")), new DatabaseConfig());
        assertTrue(mysql instanceof MySQLDatabaseImpl);
        assertTrue(postgres instanceof PostgreSQLDatabaseImpl);
        // The MySQL data source's current database is got, and getDatabaseName reports it.
        assertEquals("got", mysql.getDatabaseName());
        for (AbstractDatabase db : Arrays.asList(mysql, postgres)) {
            Table table = Models.table("ba.factory", "BFactory");
            Models.add(table, Models.field("Id", GOTDataType.Long, 0, "0"));
            Models.add(table, Models.field("Name", GOTDataType.String, 20, ""));
            table.getTableIndexs().add(Models.index(table, "RecIdx", true, true, "Id"));
            // Drops any BFactory left on the server first, so createTable always starts from no
            // table.
            db.dropTable("BFactory");
            db.createTable(table);
            Table read = db.readerTable("BFactory");
            // Dropped before the assertions, so a failed check still leaves no BFactory behind.
            db.dropTable("BFactory");
            // Names are compared in lower case, so the check holds however either server reports
            // the case of Id and Name.
            assertEquals(Arrays.asList("id", "name"), read.getTableFields().stream().map(f -> f.getFieldName().toLowerCase()).collect(Collectors.toList()));
            // The primary key comes back under its model name RecIdx on both servers.
            assertEquals(Arrays.asList("RecIdx"), read.getTableIndexs().stream().map(i -> i.getIndexName()).collect(Collectors.toList()));
        }
    }
}
