/*
 * Tests SQLServerDatabaseImpl without a server by giving it a RecordingExecuter. Canned answers
 * are chosen by SQL fragments, which may include the "[arg, ...]" suffix the double adds to each
 * query. Assertions compare the exact statements sent through execute, or the recorded queries. A
 * query that no answer matches gets no rows, so tests of absent objects need no setup, and each
 * test method starts with a fresh executer, config and model.
 */
package info.dravedor.got.database;

import static info.dravedor.got.database.Models.describe;
import static info.dravedor.got.database.Models.describeIndexes;
import static info.dravedor.got.database.Models.field;
import static info.dravedor.got.database.Models.index;
import static info.dravedor.got.database.RecordingExecuter.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.Table;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * SQLServerDatabaseImpl through the JDBC test double: no SQL Server can be had here.
 */
class SQLServerDatabaseImplTest {

    /**
     * Each fragment ends in " [" so it matches only the query with its arguments appended. Adding
     * a name and "]" pins the argument: EXIT_TABLE + "BAcct]" matches "... t.name=? [BAcct]" but
     * not "[BACCT]".
     */
    private static final String EXIT_TABLE = "FROM sys.tables t WHERE t.name=? [";
    private static final String EXIT_COLUMN = "WHERE t.name=? AND c.name=? [";
    private static final String EXIT_INDEX = "SELECT COUNT(*) FROM sys.indexes i";
    /**
     * Completed with the index name and "]", as in "[BAcct, IdxName]", so each index gets its own
     * column list.
     */
    private static final String INDEX_COLUMNS = "ORDER BY ic.key_ordinal [BAcct, ";
    /**
     * Column labels for the canned field rows. Each row(...) below gives its values in this order.
     */
    private static final String FIELDS = "name,type,max_length,percision,scale,nulllable,default_value,autoIncrement";

    private final RecordingExecuter executer = new RecordingExecuter();
    private final DatabaseConfig config = new DatabaseConfig();
    private final AbstractDatabase db = AbstractDatabase.getInstance(DatabaseType.SQLServer, executer, config);
    private final Table account = Models.account();

    private void accountIndexes() {
        // The primary key index is looked up by its constraint name: PK_ followed by the table id.
        executer.answer(INDEX_COLUMNS + "PK_ba.acct]", "column_name", row("Id"))
                .answer(INDEX_COLUMNS + "IdxName]", "column_name", row("Name"), row("Kind"));
    }

    @Test
    void factoryCreatesTheClassWithoutLookups() {
        assertTrue(db instanceof SQLServerDatabaseImpl);
        // Constructing through the factory sends no query at all.
        assertTrue(executer.queried.isEmpty());
    }

    @Test
    void checksAndCreatesADatabase() {
        // Only got is answered with a count of 1. The query for got2 matches nothing, gets no rows
        // and reads as absent.
        executer.answer("sys.databases WHERE name=? [got]", "count", row(1));
        assertTrue(db.exitDatabase("got"));
        assertFalse(db.exitDatabase("got2"));
        db.createDatabase("got2");
        // The existence checks are queries, so CREATE DATABASE is the only statement recorded.
        assertEquals(Arrays.asList("CREATE DATABASE [got2]"), executer.executed);
    }

    @Test
    void createTableNamesTheDefaultAndPrimaryKeyConstraintsAndAppendsTheIndexes() {
        db.createTable(account);
        // The table and its non-primary indexes go out as one statement, with the indexes appended
        // directly. Each not-null column that is not auto-increment gets a DF_ constraint named
        // from the table id and the lower-case column name. The boolean becomes tinyint with
        // default '0', and the primary key is not repeated as an index.
        assertEquals(Arrays.asList("CREATE TABLE [BAcct] ([Id] bigint IDENTITY NOT NULL,[Code] nvarchar(20) CONSTRAINT [DF_ba.acct_code] DEFAULT ('') NOT NULL,"
                + "[Name] nvarchar(50) CONSTRAINT [DF_ba.acct_name] DEFAULT ('') NOT NULL,[Amount] decimal(26,4) CONSTRAINT [DF_ba.acct_amount] DEFAULT ('0') NOT NULL,"
                + "[OpenDate] date NULL,[OpenTime] time(0) NULL,[Stamp] datetime2(7) NULL,[Active] tinyint CONSTRAINT [DF_ba.acct_active] DEFAULT ('0') NOT NULL,"
                + "[Kind] int CONSTRAINT [DF_ba.acct_kind] DEFAULT ('0') NOT NULL,[Memo] nvarchar(max) NULL,[Photo] varbinary(max) NULL,"
                + "[Addr_City] nvarchar(30) CONSTRAINT [DF_ba.acct_addr_city] DEFAULT ('') NOT NULL,"
                + "[Addr_Zip] nvarchar(10) CONSTRAINT [DF_ba.acct_addr_zip] DEFAULT ('') NOT NULL,CONSTRAINT [PK_ba.acct] PRIMARY KEY (Id))"
                + "CREATE UNIQUE INDEX [IdxCode] ON [BAcct](Code)CREATE INDEX [IdxName] ON [BAcct](Name,Kind)"), executer.executed);
    }

    @Test
    void createTableKeysAndIndexesStoredFieldNames() {
        db.createTable(Models.coded());
        // Column names keep their ba$ prefix, while the constraint names show the field as ba.id
        // and ba.name.
        assertEquals(Arrays.asList("CREATE TABLE [BCode] ([ba$Id] bigint CONSTRAINT [DF_ba.code_ba.id] DEFAULT ('0') NOT NULL,"
                + "[ba$Name] nvarchar(20) CONSTRAINT [DF_ba.code_ba.name] DEFAULT ('') NOT NULL,CONSTRAINT [PK_ba.code] PRIMARY KEY (ba$Id))"
                + "CREATE INDEX [IdxName] ON [BCode](ba$Name)"), executer.executed);
    }

    @Test
    void createColumnDropsALeftoverDefaultConstraintFirst() {
        // Only Seq's default-constraint lookup finds a name, so only Seq gets a DROP CONSTRAINT
        // before its ADD. The two Tel columns are added in a single ALTER.
        executer.answer("dc.name=? [BAcct, DF_ba.acct_seq]", "name", row("DF_ba.acct_seq"));
        Models.addColumns(db, account);
        assertEquals(Arrays.asList("ALTER TABLE [BAcct] DROP CONSTRAINT  [DF_ba.acct_seq]",
                "ALTER TABLE [BAcct] ADD [Seq] bigint CONSTRAINT [DF_ba.acct_seq] DEFAULT ('0') NOT NULL ",
                "ALTER TABLE [BAcct] ADD [Tel_Home] nvarchar(20) CONSTRAINT [DF_ba.acct_tel_home] DEFAULT ('') NOT NULL,"
                        + "[Tel_Work] nvarchar(20) CONSTRAINT [DF_ba.acct_tel_work] DEFAULT ('') NOT NULL",
                "ALTER TABLE [BAcct] ADD [Addr_Street] nvarchar(40) CONSTRAINT [DF_ba.acct_addr_street] DEFAULT ('') NOT NULL",
                "ALTER TABLE [BAcct] ADD [Tel_Fax] nvarchar(20) CONSTRAINT [DF_ba.acct_tel_fax] DEFAULT ('') NOT NULL"), executer.executed);
    }

    @Test
    void createIndexAddsAnIndexAndAPrimaryKey() {
        db.createIndex(index(account, "IdxAmount", false, false, "Amount", "Kind"));
        db.createIndex(Models.lines().getPrimaryIndex());
        // An index that is not unique leaves a double space where UNIQUE would go. The BLine
        // primary index is added as a PK_ constraint instead of an index.
        assertEquals(Arrays.asList("CREATE  INDEX [IdxAmount] ON [BAcct](Amount,Kind)",
                "ALTER TABLE [BLine] ADD  CONSTRAINT [PK_ba.line] PRIMARY KEY(HeadId,LineNo)"), executer.executed);
    }

    @Test
    void changeColumnAltersTypeAndNullability() {
        Models.changeColumns(db, account);
        // Each component item is altered as a separate ALTER COLUMN statement.
        assertEquals(Arrays.asList("ALTER TABLE [BAcct] ALTER COLUMN Name nvarchar(80) NOT NULL", "ALTER TABLE [BAcct] ALTER COLUMN OpenDate date NOT NULL",
                "ALTER TABLE [BAcct] ALTER COLUMN Addr_City nvarchar(40)  NOT NULL", "ALTER TABLE [BAcct] ALTER COLUMN Addr_City nvarchar(40)  NOT NULL",
                "ALTER TABLE [BAcct] ALTER COLUMN Addr_Zip nvarchar(12)  NOT NULL"), executer.executed);
    }

    @Test
    void renameTableOnlyToAFreeName() {
        // BAcct and BLine are both answered as existing. The target BACCT does not match "BAcct]",
        // so it counts as free, and the case-only rename goes ahead.
        executer.answer(EXIT_TABLE + "BAcct]", "count", row(1)).answer(EXIT_TABLE + "BLine]", "count", row(1));
        db.renameTable("BAcct", "BACCT");
        assertEquals(Arrays.asList("EXECUTE sp_rename [BAcct], [BACCT]"), executer.executed);
        assertThrows(RuntimeException.class, () -> db.renameTable("BAcct", "BLine"));
        assertThrows(RuntimeException.class, () -> db.renameTable("BNone", "BOther"));
        // The two refused renames send no statement.
        assertEquals(1, executer.executed.size());
    }

    @Test
    void renameColumnRenamesFieldsComponentsAndItems() {
        Models.renameColumns(db, account);
        db.synchronizeColumnOrder(account);
        // Zip is renamed first to Addr_Post, and the component rename then gives Place_City and
        // Place_Post. synchronizeColumnOrder adds no statement.
        assertEquals(Arrays.asList("EXECUTE sp_rename [BAcct.Name], [Title],'COLUMN'", "EXECUTE sp_rename [BAcct.Addr_Zip], [Addr_Post],'COLUMN'",
                "EXECUTE sp_rename [BAcct.Addr_City], [Place_City],'COLUMN'", "EXECUTE sp_rename [BAcct.Addr_Post], [Place_Post],'COLUMN'"),
                executer.executed);
    }

    @Test
    void dropsTheDefaultConstraintBeforeItsColumnAndThePrimaryKeyByName() {
        // Every default lookup answers DF_ba.acct_code, which is why the Addr_City drop also drops
        // that name. answerOnce on the table check lets the first dropTable find BAcct. The second
        // finds nothing and sends nothing.
        executer.answer("c.default_object_id = dc.object_id", "name", row("DF_ba.acct_code"))
                .answer(EXIT_COLUMN, "count", row(1)).answer(EXIT_INDEX, "count", row(1)).answerOnce(EXIT_TABLE, "count", row(1));
        db.dropColumn("BAcct", "Code");
        db.dropColumn(field(account, "Addr").getArrayItems().get(0));
        db.dropIndex(account.getPrimaryIndex());
        db.dropIndex(index(account, "IdxName"));
        db.dropIndex("BAcct", "IdxCode");
        db.dropTable("BAcct");
        db.dropTable("BAcct");
        assertEquals(Arrays.asList("ALTER TABLE [BAcct] DROP CONSTRAINT  [DF_ba.acct_code]", "ALTER TABLE [BAcct] DROP COLUMN [Code]",
                "ALTER TABLE [BAcct] DROP CONSTRAINT  [DF_ba.acct_code]", "ALTER TABLE [BAcct] DROP COLUMN [Addr_City]",
                "ALTER TABLE [BAcct] DROP CONSTRAINT [PK_ba.acct]", "DROP INDEX [IdxName] ON [BAcct]", "DROP INDEX [IdxCode] ON [BAcct]",
                "DROP TABLE [BAcct]"), executer.executed);
    }

    @Test
    void readerTableNamesLeavesOutDiagramsAndIgnoredTables() {
        // sysdiagrams is always left out, and BLine is left out through the lower-case ignore
        // entry bline.
        executer.answer("SELECT name FROM sys.tables", "name", row("BAcct"), row("sysdiagrams"), row("BLine"));
        config.addIgnoreReader("bline");
        assertEquals(Arrays.asList("BAcct"), db.readerTableNames());
    }

    @Test
    void readerTableUnwrapsDefaultsAndNamesThePrimaryKeyRecIdx() {
        accountIndexes();
        // EXIT_TABLE with no name appended matches the existence check for any table.
        executer.answer(EXIT_TABLE, "count", row(1))
                .answer("_default.object_id WHERE t.name=? [BAcct]", FIELDS, row("Id", "bigint", 8, 19, 0, 0, null, 1),
                        row("Code", "nvarchar", 40, 0, 0, 0, "('abc')", 0), row("Amount", "decimal", 13, 26, 4, 0, "((0))", 0),
                        row("Memo", "nvarchar", -1, 0, 0, 1, null, 0), row("Photo", "varbinary", -1, 0, 0, 1, null, 0))
                .answer("i.is_unique indexUnique, i.is_primary_key primary_key FROM", "name,indexUnique,primary_key",
                        row("PK_ba.acct", 1, 1), row("IdxName", 0, 0));
        // Photo is answered but ignored, so it is missing from the fields read.
        config.addIgnoreReadColumn("BAcct", "Photo");
        Table table = db.readerTable("BAcct");
        // Defaults are unwrapped: ('abc') becomes abc and ((0)) becomes 0. A max_length of 40
        // gives String length 20, and -1 is kept for the nvarchar(max) Clob.
        assertEquals(Arrays.asList("Id Long 8,19,0 not-null null auto", "Code String 20,0,0 not-null abc", "Amount Decimal 13,26,4 not-null 0",
                "Memo Clob -1,0,0 null null"), describe(table.getTableFields()));
        // PK_ba.acct reads back under the name RecIdx and sorts after IdxName.
        assertEquals(Arrays.asList("IdxName [Name, Kind]", "RecIdx [Id] unique primary"), describeIndexes(table.getTableIndexs()));
    }

    @Test
    void readerColumnAndReaderIndexReadOneEach() {
        accountIndexes();
        executer.answer("and c.name=? [BAcct, Code]", FIELDS, row("Code", "nvarchar", 40, 0, 0, 0, "('abc')", 0))
                .answer("i.is_primary_key=? [BAcct, 1]", "indexName", row("PK_ba.acct"))
                .answer("AND i.name=? [BAcct, PK_ba.acct]", "tableName,indexName,indexUnique,primary_key", row("BAcct", "PK_ba.acct", 1, 1));
        assertEquals(Arrays.asList("Code String 20,0,0 not-null abc"), describe(Arrays.asList(db.readerColumn("BAcct", "Code"))));
        // Asking for RecIdx first looks up the primary key's name through is_primary_key, then
        // reads PK_ba.acct.
        assertEquals("RecIdx [Id] unique primary", describe(db.readerIndex("BAcct", "RecIdx")));
    }

    @Test
    void existenceChecks() {
        executer.answer(EXIT_TABLE + "BAcct]", "count", row(1)).answer(EXIT_COLUMN + "BAcct, Code]", "count", row(1))
                .answer(EXIT_INDEX, "count", row(1));
        assertTrue(db.exitTable("BAcct"));
        assertFalse(db.exitTable("BNone"));
        assertTrue(db.exitColumn("BAcct", "Code"));
        assertFalse(db.exitColumn("BAcct", "None"));
        assertTrue(db.exitIndex(account.getPrimaryIndex()));
        assertTrue(db.exitIndex("BAcct", "IdxName"));
        // Queries 0 to 3 are the two table checks and the two column checks. Query 4 asks for the
        // primary key by its PK_ name.
        assertEquals("SELECT COUNT(*) FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id WHERE t.name=? AND i.name=? "
                + "[BAcct, PK_ba.acct]", executer.queried.get(4));
    }

    @Test
    void measuresLongestTextAndMostDecimalPlaces() {
        // Only the scale query contains FLOOR, so the two answers cannot cross.
        executer.answer("MAX(LEN([Name]))", "max", row(11)).answer("FLOOR", "max", row(3));
        assertEquals(11, db.maximumLength("BAcct", "Name"));
        assertEquals(3, db.maximumScale("BAcct", "Amount"));
        // Scale comes from the fractional part as nvarchar, skipping the leading "0." by starting
        // at position 3, reversed and cast to int to drop trailing zeros. For example, 12.3450
        // gives "3450", then "0543", then 543, which has length 3.
        assertEquals(Arrays.asList("SELECT MAX(LEN([Name])) FROM [BAcct]", "SELECT MAX(LEN(CONVERT(int, REVERSE(SUBSTRING(CONVERt(nvarchar, "
                + "[Amount]-FLOOR([Amount])),3, LEN([Amount]-FLOOR([Amount]))))))) FROM [BAcct]"), executer.queried);
    }

    @Test
    void mapsTypesBothWaysAndBuildsIndexNames() {
        // nvarchar(max) and varbinary map to Clob and Blob, in GOT_TYPES order.
        assertEquals(Models.GOT_TYPES,
                Models.gotTypes(db, "nvarchar", "bigint", "decimal", "date", "time", "datetime2", "tinyint", "int", "nvarchar(max)", "varbinary"));
        assertEquals(Arrays.asList("bigint", "nvarchar(20)", "nvarchar(50)", "decimal(26,4)", "date", "time(0)", "datetime2(7)", "tinyint", "int",
                "nvarchar(max)", "varbinary(max)", "nvarchar(30)"), Models.columnTypes(db, account));
        // Index names on SQL Server do not get the table id as a prefix.
        assertEquals("IdxCode", db.getDBIndexName("ba.acct", "BAcct", "idxcode", "IdxCode"));
        // Only nvarchar is mapped, so varchar is refused.
        assertThrows(IllegalArgumentException.class, () -> db.getGOTDataType("varchar"));
    }

    @Test
    void ignoredTableAndMissingOnesReadAsNull() {
        config.addIgnoreReader("BACCT");
        assertNull(db.readerTable("BAcct"));
        assertNull(db.readerColumn("BAcct", "Code"));
        assertNull(db.readerIndex("BAcct", "RecIdx"));
        // A table on the ignore list is answered null before any query is sent.
        assertTrue(executer.queried.isEmpty());
        // No answers are set, so every lookup gets no rows and reads as null.
        assertNull(db.readerTable("BNone"));
        assertNull(db.readerColumn("BLine", "None"));
        assertNull(db.readerIndex("BLine", "RecIdx"));
    }
}
