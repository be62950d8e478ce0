/*
 * Runs MySQLDatabaseImpl through the factory against a live MariaDB server from Servers.mysql().
 * Each result is checked by reading information_schema through a JdbcTemplate on the same data
 * source. Before each test every table in the current database is dropped and BAcct is created
 * from the model, so every test starts from the same table. Unlike the Kingbase tests, these check
 * the resulting schema and not the SQL text.
 */
package info.dravedor.got.database;

import static info.dravedor.got.database.Models.describe;
import static info.dravedor.got.database.Models.describeIndexes;
import static info.dravedor.got.database.Models.field;
import static info.dravedor.got.database.Models.index;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MySQLDatabaseImpl on MariaDB, the MySQL stand-in, through the factory.
 */
class MySQLDatabaseImplTest {

    /**
     * One data source for the class, shared by the JdbcTemplate and the JDBC executer, so changes
     * made through db are visible to the checks at once.
     */
    private static final DataSource DATA_SOURCE = Servers.mysql();

    private final JdbcTemplate jdbc = new JdbcTemplate(DATA_SOURCE);
    /**
     * Per-test config: ignore rules added in one test do not carry over, since JUnit builds a new
     * instance per test method.
     */
    private final DatabaseConfig config = new DatabaseConfig();
    private final AbstractDatabase db = AbstractDatabase.getInstance(DatabaseType.MySQL, new JDBCExecuter(DATA_SOURCE), config);
    private final Table account = Models.account();

    @BeforeEach
    void createAccount() {
        // Drops every table of the current database, including tables created by other tests such
        // as BLine, BCode or BOdd, before BAcct is recreated.
        for (String table : jdbc.queryForList("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE()", String.class)) {
            jdbc.execute("DROP TABLE `" + table + "`");
        }
        db.createTable(account);
    }

    private List<String> columns(String table) {
        // Gives "name type nullability" per column in ordinal order, so both column order and
        // types are checked.
        return jdbc.queryForList("SELECT CONCAT_WS(' ', COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE) FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", String.class, table);
    }

    private List<String> columnNames(String table) {
        return jdbc.queryForList("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? "
                + "ORDER BY ORDINAL_POSITION", String.class, table);
    }

    @Test
    void checksAndCreatesADatabase() {
        // Drops any leftover got_created first, so exitDatabase starts out false.
        jdbc.execute("DROP DATABASE IF EXISTS got_created");
        assertTrue(db.exitDatabase("got"));
        assertFalse(db.exitDatabase("got_created"));
        db.createDatabase("got_created");
        assertTrue(db.exitDatabase("got_created"));
        jdbc.execute("DROP DATABASE got_created");
    }

    @Test
    void createTableWritesEveryTypeTheComponentItemsAndTheIndexes() {
        // Decimal with scale 4 maps to decimal(26,4), Boolean to tinyint(1), Enum to int(11), Clob
        // to longtext and Blob to longblob. Addr becomes Addr_City and Addr_Zip.
        assertEquals(Arrays.asList("Id bigint(20) NO", "Code varchar(20) NO", "Name varchar(50) NO", "Amount decimal(26,4) NO",
                "OpenDate date YES", "OpenTime time YES", "Stamp datetime YES", "Active tinyint(1) NO", "Kind int(11) NO",
                "Memo longtext YES", "Photo longblob YES", "Addr_City varchar(30) NO", "Addr_Zip varchar(10) NO"), columns("BAcct"));
        // The primary key appears under MySQL's own name PRIMARY, and IdxName spans two columns
        // with NON_UNIQUE 1.
        assertEquals(Arrays.asList("IdxCode Code 0", "IdxName Name 1", "IdxName Kind 1", "PRIMARY Id 0"),
                jdbc.queryForList("SELECT CONCAT_WS(' ', INDEX_NAME, COLUMN_NAME, NON_UNIQUE) FROM information_schema.STATISTICS "
                        + "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='BAcct' ORDER BY INDEX_NAME, SEQ_IN_INDEX", String.class));
    }

    @Test
    void createTableKeysStoredFieldNamesAndNeedsNoIndex() {
        db.createTable(Models.coded());
        assertEquals(Arrays.asList("ba$Id bigint(20) NO", "ba$Name varchar(20) NO"), columns("BCode"));
        // The indexes are read back under the model names, on the stored column names.
        assertEquals(Arrays.asList("IdxName [ba$Name]", "RecIdx [ba$Id] unique primary"), describeIndexes(db.readerTable("BCode").getTableIndexs()));
        Table lines = Models.lines();
        // With its indexes cleared, BLine is still created with its three columns.
        lines.getTableIndexs().clear();
        db.createTable(lines);
        assertEquals(Arrays.asList("HeadId", "LineNo", "Qty"), columnNames("BLine"));
    }

    @Test
    void createColumnPlacesFieldsComponentsAndItems() {
        TableField tel = Models.addColumns(db, account);
        // A null after-field puts Tel_Mobile first. The other placements follow addColumns: after
        // a Component means after its last item, so Tel_Home and Tel_Work end up last.
        db.createColumn(Models.item(tel, "Mobile", 20), (TableField) null);
        assertEquals(Arrays.asList("Tel_Mobile", "Id", "Code", "Seq", "Name", "Tel_Fax", "Amount", "OpenDate", "OpenTime", "Stamp",
                "Active", "Kind", "Memo", "Photo", "Addr_City", "Addr_Street", "Addr_Zip", "Tel_Home", "Tel_Work"), columnNames("BAcct"));
    }

    @Test
    void createIndexAddsAnIndexAndAPrimaryKey() {
        TableIndex amount = index(account, "IdxAmount", false, false, "Amount", "Kind");
        db.createIndex(amount);
        assertEquals("IdxAmount [Amount, Kind]", describe(db.readerIndex("BAcct", "IdxAmount")));

        Table lines = Models.lines();
        db.createTable(lines);
        // The primary key is removed with plain SQL, so exitIndex is false before createIndex puts
        // it back.
        jdbc.execute("ALTER TABLE BLine DROP PRIMARY KEY");
        TableIndex primary = lines.getPrimaryIndex();
        assertFalse(db.exitIndex(primary));
        db.createIndex(primary);
        assertEquals("RecIdx [HeadId, LineNo] unique primary", describe(db.readerIndex("BLine", "RecIdx")));
    }

    @Test
    void changeColumnAltersTypeLengthAndNullability() {
        // The same changes as the Kingbase test, checked on the table: Name at 80, OpenDate NOT
        // NULL, City at 40 and Zip at 12.
        Models.changeColumns(db, account);
        assertEquals(Arrays.asList("Id bigint(20) NO", "Code varchar(20) NO", "Name varchar(80) NO", "Amount decimal(26,4) NO",
                "OpenDate date NO", "OpenTime time YES", "Stamp datetime YES", "Active tinyint(1) NO", "Kind int(11) NO",
                "Memo longtext YES", "Photo longblob YES", "Addr_City varchar(40) NO", "Addr_Zip varchar(12) NO"), columns("BAcct"));
    }

    @Test
    void renameTableAlsoWhenOnlyTheCaseChanges() {
        db.renameTable("BAcct", "BAcctOld");
        assertFalse(db.exitTable("BAcct"));
        assertTrue(db.exitTable("BAcctOld"));
        // Renaming to a name differing only in case leaves BACCTOLD as the only table.
        db.renameTable("BAcctOld", "BACCTOLD");
        assertEquals(Arrays.asList("BACCTOLD"), db.readerTableNames());
    }

    @Test
    void renameColumnRenamesFieldsComponentsAndItems() {
        Models.renameColumns(db, account);
        assertEquals(Arrays.asList("Id", "Code", "Title", "Amount", "OpenDate", "OpenTime", "Stamp", "Active", "Kind", "Memo", "Photo",
                "Place_City", "Place_Post"), columnNames("BAcct"));
    }

    @Test
    void synchronizeColumnOrderFollowsTheModel() {
        List<TableField> fields = account.getTableFields();
        // Moves Addr from last to first. Index 2 is then Code, which is moved to the end, giving
        // Addr, Id, Name, …, Photo, Code.
        fields.add(0, fields.remove(fields.size() - 1));
        fields.add(fields.remove(2));
        db.synchronizeColumnOrder(account);
        // Addr's items come first as Addr_City and Addr_Zip, following the model order.
        assertEquals(Arrays.asList("Addr_City", "Addr_Zip", "Id", "Name", "Amount", "OpenDate", "OpenTime", "Stamp", "Active", "Kind",
                "Memo", "Photo", "Code"), columnNames("BAcct"));
    }

    @Test
    void dropsColumnsComponentsItemsIndexesAndTables() {
        db.dropColumn(field(account, "Memo"));
        // Drops by stored column name, with no model field.
        db.dropColumn("BAcct", "Photo");
        TableField addr = field(account, "Addr");
        // Zip is removed from the model and dropped, so Addr keeps only City.
        db.dropColumn(addr.getArrayItems().remove(1));
        Models.add(account, Models.component("Tel", "Home", 20, "Work", 20));
        db.createColumn(field(account, "Tel"), addr);
        // Tel is placed after Addr and then dropped whole, which removes both of its item columns.
        db.dropColumn(field(account, "Tel"));
        assertEquals(Arrays.asList("Id", "Code", "Name", "Amount", "OpenDate", "OpenTime", "Stamp", "Active", "Kind", "Addr_City"),
                columnNames("BAcct"));

        db.dropIndex(index(account, "IdxName"));
        db.dropIndex("BAcct", "IdxCode");
        // After both drops only the primary key is left.
        assertEquals(Arrays.asList("RecIdx [Id] unique primary"), describeIndexes(db.readerTable("BAcct").getTableIndexs()));
        db.dropTable("BAcct");
        assertFalse(db.exitTable("BAcct"));
        // A second drop of the absent table must not throw.
        db.dropTable("BAcct");
    }

    @Test
    void readerTableNamesLeavesOutIgnoredTables() {
        db.createTable(Models.lines());
        assertEquals(Arrays.asList("BAcct", "BLine"), db.readerTableNames());
        // The ignore entry bline matches BLine regardless of case.
        config.addIgnoreReader("bline");
        assertEquals(Arrays.asList("BAcct"), db.readerTableNames());
    }

    @Test
    void readerTableReadsFieldsAndIndexes() {
        Table table = db.readerTable("BAcct");
        assertEquals("BAcct", table.getDBTableName());
        // Defaults come back as MySQL reports them: '' with its quotes, 0.0000 at scale 4 and NULL
        // for nullable columns without one. Id is read back as auto-increment.
        assertEquals(Arrays.asList("Id Long 0,0,0 not-null null auto", "Code String 20,0,0 not-null ''",
                "Name String 50,0,0 not-null ''", "Amount Decimal 0,26,4 not-null 0.0000", "OpenDate Date 0,0,0 null NULL",
                "OpenTime Time 0,0,0 null NULL", "Stamp DateTime 0,0,0 null NULL", "Active Boolean 0,0,0 not-null 0",
                "Kind Enum 0,0,0 not-null 0", "Memo Clob 0,0,0 null NULL", "Photo Blob 0,0,0 null NULL",
                "Addr_City String 30,0,0 not-null ''", "Addr_Zip String 10,0,0 not-null ''"), describe(table.getTableFields()));
        assertEquals(Arrays.asList("IdxCode [Code] unique", "IdxName [Name, Kind]", "RecIdx [Id] unique primary"),
                describeIndexes(table.getTableIndexs()));
    }

    @Test
    void readerColumnAndReaderIndexReadOneEach() {
        // readerColumn reads the single column Amount with the same mapping as readerTable.
        assertEquals(Arrays.asList("Amount Decimal 0,26,4 not-null 0.0000"), describe(Arrays.asList(db.readerColumn("BAcct", "Amount"))));
        assertEquals("IdxName [Name, Kind]", describe(db.readerIndex("BAcct", "IdxName")));
        assertEquals("RecIdx [Id] unique primary", describe(db.readerIndex("BAcct", "RecIdx")));
    }

    @Test
    void existenceChecks() {
        assertTrue(db.exitTable("BAcct"));
        assertFalse(db.exitTable("BNone"));
        assertTrue(db.exitColumn("BAcct", "Addr_City"));
        // Only stored columns exist, so the Component name Addr is not a column.
        assertFalse(db.exitColumn("BAcct", "Addr"));
        assertTrue(db.exitIndex(index(account, "IdxCode")));
        assertTrue(db.exitIndex(index(account, "RecIdx")));
        // exitIndex also takes a table and index name directly.
        assertTrue(db.exitIndex("BAcct", "IdxName"));
        assertFalse(db.exitIndex("BAcct", "IdxNone"));
    }

    @Test
    void measuresLongestTextAndMostDecimalPlaces() {
        // With no rows the scale reads as 0.
        assertEquals(0, db.maximumScale("BAcct", "Amount"));
        for (Object[] row : new Object[][]{{"A", "Ann", "12.345"}, {"B", "Bartholomew", "3.5"}, {"C", "Cy", "7"}}) {
            jdbc.update("INSERT INTO BAcct (Code, Name, Amount) VALUES (?, ?, ?)", row);
        }
        // The longest name is Bartholomew, with 11 characters. The scales are 3 for 12.345, 1 for
        // 3.5 and 0 for 7, so the maximum is 3.
        assertEquals(11, db.maximumLength("BAcct", "Name"));
        assertEquals(3, db.maximumScale("BAcct", "Amount"));
    }

    @Test
    void mapsTypesBothWaysAndBuildsIndexNames() {
        assertEquals(Arrays.asList("BIGINT(20)", "VARCHAR(20)", "VARCHAR(50)", "DECIMAL(26,4)", "DATE", "TIME", "DATETIME", "TINYINT(1)", "INT(11)",
                "LONGTEXT", "LONGBLOB", "VARCHAR(30)"), Models.columnTypes(db, account));
        assertEquals(Models.GOT_TYPES, Models.gotTypes(db, "varchar", "bigint", "decimal", "date", "time", "datetime", "tinyint", "int", "longtext", "longblob"));
        // On MySQL the index name keeps the model name, with no table prefix.
        assertEquals("IdxCode", db.getDBIndexName("ba.acct", "BAcct", "idxcode", "IdxCode"));
    }

    @Test
    void ignoredTableAndColumnAreNotRead() {
        // A column ignore rule in lower case drops Memo from readerTable; a table rule in upper
        // case then makes all three readers return null.
        config.addIgnoreReadColumn("bacct", "memo");
        assertFalse(db.readerTable("BAcct").getTableFields().stream().anyMatch(f -> f.getFieldName().equals("Memo")));
        config.addIgnoreReader("BACCT");
        assertNull(db.readerTable("BAcct"));
        assertNull(db.readerColumn("BAcct", "Code"));
        assertNull(db.readerIndex("BAcct", "IdxCode"));
    }

    @Test
    void missingTableColumnAndIndexReadAsNull() {
        assertNull(db.readerTable("BNone"));
        assertNull(db.readerColumn("BAcct", "None"));
        // Missing table, column and index read as null, not as an error.
        assertNull(db.readerIndex("BAcct", "IdxNone"));
    }

    @Test
    void unmappedTypesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> db.getGOTDataType("json"));
        // TEXT has no mapping (longtext does), so readerTable fails, and its message names the
        // table.
        jdbc.execute("CREATE TABLE BOdd (Doc TEXT)");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> db.readerTable("BOdd"));
        assertTrue(e.getMessage().contains("BOdd"), e.getMessage());
        TableField addr = field(account, "Addr");
        addr.getArrayItems().get(0).setDataType(GOTDataType.Long);
        assertThrows(RuntimeException.class, () -> db.getColumnDataType(addr, addr.getArrayItems().get(0)));
    }

    @Test
    void compositePrimaryKeyReadsBackAsOneIndex() {
        db.createTable(Models.lines());
        // Both columns of the composite primary key come back in one index, in order HeadId,
        // LineNo.
        assertEquals(Arrays.asList("RecIdx [HeadId, LineNo] unique primary"), describeIndexes(db.readerTable("BLine").getTableIndexs()));
    }
}
