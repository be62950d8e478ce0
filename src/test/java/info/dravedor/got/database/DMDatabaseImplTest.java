/*
 * Checks the exact DDL and catalog SQL the DM implementation produces, running it against a
 * RecordingExecuter that supplies canned rows for SQL fragments and records executed statements
 * and queries. Each test gets a fresh instance through getInstance, which first reads the current
 * schema and its id; db() then clears those reads. Models supplies the account and lines tables
 * plus helpers to add, change and rename columns. Because whole statement strings are compared,
 * spacing, quoting and statement order in the implementation are all part of what is checked.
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

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * DMDatabaseImpl through the JDBC test double: no Dameng server can be had here.
 */
class DMDatabaseImplTest {

    /**
     * These fragments of the catalog SQL the implementation is expected to issue select the canned
     * answers, so rewording that SQL means updating them here.
     */
    private static final String INDEXES = "ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'";
    private static final String CLUSTER_INDEXES = "INDEX_TYPE='CLUSTER'";
    private static final String PRIMARY_KEY = "CONSTRAINT_TYPE='P'";
    private static final String EXIT_TABLE = "SELECT COUNT(*) FROM \"SYS\".\"ALL_TABLES\"";
    private static final String COLUMNS = "TABLE_NAME,COLUMN_NAME,DATA_TYPE,DATA_LENGTH,DATA_SCALE,NULLABLE,DATA_DEFAULT";

    /**
     * Construction reads the current schema and then its id. Answering both lets db() succeed, and
     * SCH becomes the schema that qualifies later statements.
     */
    private final RecordingExecuter executer = new RecordingExecuter()
            .answer("SYS_CONTEXT('userenv', 'current_schema')", "schema", row("SCH"))
            .answer("SELECT ID FROM \"SYS\".\"SYSOBJECTS\"", "ID", row(150));
    private final DatabaseConfig config = new DatabaseConfig();
    private final Table account = Models.account();

    private AbstractDatabase db() {
        AbstractDatabase db = AbstractDatabase.getInstance(DatabaseType.DM, executer, config);
        // Drops the constructor's two lookups so that assertions on queried see only the test's
        // own queries.
        executer.queried.clear();
        return db;
    }

    /** BAcct's indexes as DM lists them: the primary key's index under a generated name. */
    private RecordingExecuter accountIndexes() {
        // The primary key is constraint ba_acct#RecIdx, backed by an index with a generated name,
        // beside one normal two-column index. The column lookups are keyed by their bound
        // arguments, schema, table and index name, shown in brackets.
        return executer.answer(PRIMARY_KEY, "CONSTRAINT_NAME,INDEX_NAME", row("ba_acct#RecIdx", "INDEX33555"))
                .answer(INDEXES, "INDEX_NAME,INDEX_TYPE,UNIQUENESS", row("INDEX33555", "CLUSTER", "UNIQUE"),
                        row("ba_acct#IdxName", "NORMAL", "NONUNIQUE"))
                .answer("ASC [SCH, BAcct, INDEX33555]", "COLUMN_NAME,DESCEND", row("Id", "ASC"))
                .answer("ASC [SCH, BAcct, ba_acct#IdxName]", "COLUMN_NAME,DESCEND", row("Name", "ASC"), row("Kind", "ASC"));
    }

    @Test
    void constructorReadsTheSchemaAndFailsWithoutOne() {
        assertTrue(db() instanceof DMDatabaseImpl);
        // A blank schema name fails with the schema-name error before any id lookup. A schema with
        // no id row fails with the schema-id error.
        RecordingExecuter blank = new RecordingExecuter().answer("SYS_CONTEXT", "schema", row(""));
        assertEquals("获取数据库连接当前模式名称错误", assertThrows(RuntimeException.class,
                () -> AbstractDatabase.getInstance(DatabaseType.DM, blank, config)).getMessage());
        RecordingExecuter noId = new RecordingExecuter().answer("SYS_CONTEXT", "schema", row("SCH"));
        assertEquals("获取数据库连接当前模式编号错误", assertThrows(RuntimeException.class,
                () -> AbstractDatabase.getInstance(DatabaseType.DM, noId, config)).getMessage());
        // The second recorded query is the id lookup, with its bound arguments appended in
        // brackets.
        assertEquals("SELECT ID FROM \"SYS\".\"SYSOBJECTS\" WHERE TYPE$='SCH' AND NAME=? [SCH]", noId.queried.get(1));
    }

    @Test
    void checksAndCreatesASchema() {
        AbstractDatabase db = db();
        // Only SCH has an id row, so exitDatabase is true for SCH and false for NEW. Creating SCH
        // again throws without emitting a statement, leaving just CREATE SCHEMA for NEW.
        executer.answer("SYSOBJECTS\" WHERE TYPE$='SCH' AND NAME=? [SCH]", "ID", row(150));
        assertTrue(db.exitDatabase("SCH"));
        assertFalse(db.exitDatabase("NEW"));
        db.createDatabase("NEW");
        assertThrows(RuntimeException.class, () -> db.createDatabase("SCH"));
        assertEquals(Arrays.asList("CREATE SCHEMA \"NEW\""), executer.executed);
    }

    @Test
    void createTableClustersThePrimaryKeyOnlyWithoutLargeColumns() {
        AbstractDatabase db = db();
        // Account has CLOB and BLOB columns, so its primary key is declared without CLUSTER, while
        // lines has none and gets CLUSTER PRIMARY KEY. The expected text also shows the
        // auto-increment Long as BIGINT identity(1, 1), component Addr split into one column per
        // item, and indexes created after the table under names prefixed from the table id.
        db.createTable(account);
        db.createTable(Models.lines());
        assertEquals(Arrays.asList("CREATE TABLE \"BAcct\" (\"Id\" BIGINT identity(1, 1) NOT NULL,\"Code\" VARCHAR(20) DEFAULT '' NOT NULL,"
                        + "\"Name\" VARCHAR(50) DEFAULT '' NOT NULL,\"Amount\" DECIMAL(38,4) DEFAULT 0 NOT NULL,\"OpenDate\" DATE NULL,"
                        + "\"OpenTime\" TIME(0) NULL,\"Stamp\" DATETIME(0) NULL,\"Active\" TINYINT DEFAULT 0 NOT NULL,\"Kind\" INT DEFAULT 0 NOT NULL,"
                        + "\"Memo\" CLOB NULL,\"Photo\" BLOB NULL,\"Addr_City\" VARCHAR(30) DEFAULT '' NOT NULL,\"Addr_Zip\" VARCHAR(10) DEFAULT '' NOT NULL,"
                        + "CONSTRAINT \"ba_acct#RecIdx\"  PRIMARY KEY( \"Id\"))",
                "CREATE  UNIQUE  INDEX \"ba_acct#IdxCode\" ON \"BAcct\" ( \"Code\" ASC)",
                "CREATE  INDEX \"ba_acct#IdxName\" ON \"BAcct\" ( \"Name\" ASC,  \"Kind\" ASC)",
                "CREATE TABLE \"BLine\" (\"HeadId\" BIGINT DEFAULT 0 NOT NULL,\"LineNo\" BIGINT DEFAULT 0 NOT NULL,\"Qty\" DECIMAL(38,2) DEFAULT 0 NOT NULL,"
                        + "CONSTRAINT \"ba_line#RecIdx\" CLUSTER PRIMARY KEY( \"HeadId\",  \"LineNo\"))"), executer.executed);
    }

    @Test
    void createColumnAddsFieldsComponentsAndItems() {
        AbstractDatabase db = db();
        // Every new field and every array item gets its own ADD COLUMN. The Blob field carries no
        // DEFAULT but is still NOT NULL.
        Models.addColumns(db, account);
        db.createColumn(Models.add(account, field("Scan", GOTDataType.Blob, 0, null)), null);
        assertEquals(Arrays.asList("ALTER TABLE \"BAcct\" ADD COLUMN(\"Seq\" BIGINT DEFAULT 0 NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Tel_Home\" VARCHAR(20) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Tel_Work\" VARCHAR(20) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Addr_Street\" VARCHAR(40) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Tel_Fax\" VARCHAR(20) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Scan\" BLOB NOT NULL)"), executer.executed);
    }

    @Test
    void largeColumnsAreRefusedOnceAClusterIndexExistsAndAsItems() {
        AbstractDatabase db = db();
        // With a cluster index reported, adding a CLOB field throws ERPException, and a BLOB array
        // item is refused as well; neither emits a statement.
        executer.answer(CLUSTER_INDEXES, "INDEX_NAME", row("INDEX33555"));
        assertThrows(ERPException.class, () -> db.createColumn(Models.add(account, field("Scan", GOTDataType.Clob, 0, null)), null));
        TableField.ArrayItem item = Models.item(field(account, "Addr"), "Doc", 0);
        item.setDataType(GOTDataType.Blob);
        assertThrows(ERPException.class, () -> db.createColumn(item, (TableField) null));
        assertTrue(executer.executed.isEmpty());
    }

    @Test
    void createIndexAddsAnIndexAndAClusteredOrNonClusteredPrimaryKey() {
        AbstractDatabase db = db();
        // A plain index gets the same prefixed name and ASC columns as in createTable.
        db.createIndex(index(account, "IdxAmount", false, false, "Amount", "Kind"));
        db.createIndex(Models.lines().getPrimaryIndex());
        // The lines key is created before any large column is reported and comes out clustered.
        // After Memo is reported as a CLOB, the account key is added as NOT CLUSTER.
        executer.answer("DATA_TYPE='BLOB' OR DATA_TYPE='CLOB'", COLUMNS, row("BAcct", "Memo", "CLOB", 0, 0, "Y", null));
        db.createIndex(account.getPrimaryIndex());
        assertEquals(Arrays.asList("CREATE  INDEX \"ba_acct#IdxAmount\" ON \"BAcct\" ( \"Amount\" ASC,  \"Kind\" ASC)",
                "ALTER TABLE \"BLine\" ADD CONSTRAINT \"ba_line#RecIdx\" CLUSTER PRIMARY KEY( \"HeadId\",  \"LineNo\")",
                "ALTER TABLE \"BAcct\" ADD CONSTRAINT \"ba_acct#RecIdx\" NOT CLUSTER PRIMARY KEY( \"Id\")"), executer.executed);
    }

    @Test
    void changeColumnRestatesTheDefinition() {
        // Every change restates the full column definition, with type, default and nullability,
        // through MODIFY.
        Models.changeColumns(db(), account);
        assertEquals(Arrays.asList("ALTER TABLE \"BAcct\" MODIFY \"Name\" VARCHAR(80) DEFAULT '' NOT NULL", "ALTER TABLE \"BAcct\" MODIFY \"OpenDate\" DATE NOT NULL",
                "ALTER TABLE \"BAcct\" MODIFY \"Addr_City\" VARCHAR(40) DEFAULT '' NOT NULL",
                "ALTER TABLE \"BAcct\" MODIFY \"Addr_City\" VARCHAR(40) DEFAULT '' NOT NULL",
                "ALTER TABLE \"BAcct\" MODIFY \"Addr_Zip\" VARCHAR(12) DEFAULT '' NOT NULL"), executer.executed);
    }

    @Test
    void renameTableGoesThroughATemporaryNameWhenOnlyTheCaseChanges() {
        AbstractDatabase db = db();
        // The counts are queued for successive table-existence checks and each is consumed once,
        // in order.
        for (int count : new int[]{1, 1, 0, 1, 1}) {
            executer.answerOnce(EXIT_TABLE, "count", row(count));
        }
        db.renameTable("BAcct", "BAcctOld");
        // A rename that only changes case goes through a temporary name, BAcctOld followed by
        // digits, which the regex takes from the second statement.
        db.renameTable("BAcctOld", "BACCTOLD");
        String temporary = executer.executed.get(1).replaceAll(".* RENAME TO \"(.*)\"", "$1");
        assertTrue(temporary.matches("BAcctOld\\d+"), temporary);
        assertEquals(Arrays.asList("ALTER TABLE \"SCH\".\"BAcct\" RENAME TO \"BAcctOld\"",
                "ALTER TABLE \"SCH\".\"BAcctOld\" RENAME TO \"" + temporary + "\"",
                "ALTER TABLE \"SCH\".\"" + temporary + "\" RENAME TO \"BACCTOLD\""), executer.executed);
        // Renaming a table that is reported absent throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> db.renameTable("BNone", "BOther"));
    }

    @Test
    void renameColumnRenamesFieldsComponentsAndItems() {
        AbstractDatabase db = db();
        // Renaming component Addr renames every item column, e.g. Addr_City to Place_City. Each of
        // these statements ends with a semicolon.
        Models.renameColumns(db, account);
        assertEquals(Arrays.asList("ALTER TABLE \"BAcct\" ALTER COLUMN \"Name\" RENAME TO \"Title\";",
                "ALTER TABLE \"BAcct\" ALTER COLUMN \"Addr_Zip\" RENAME TO \"Addr_Post\";",
                "ALTER TABLE \"BAcct\" ALTER COLUMN \"Addr_City\" RENAME TO \"Place_City\";",
                "ALTER TABLE \"BAcct\" ALTER COLUMN \"Addr_Post\" RENAME TO \"Place_Post\";"), executer.executed);
        // Column order produces no DM statement, so executed still holds only the four renames.
        db.synchronizeColumnOrder(account);
        assertEquals(4, executer.executed.size());
    }

    @Test
    void dropsColumnsIndexesThePrimaryKeyThroughItsConstraintAndTables() {
        AbstractDatabase db = db();
        // The column lookup reports Memo as a CLOB, and the table count of 1 is answered only
        // once.
        accountIndexes().answer("COLUMN_NAME=?", COLUMNS, row("BAcct", "Memo", "CLOB", 0, 0, "Y", null))
                .answerOnce(EXIT_TABLE, "count", row(1));
        // Dropping component Addr drops each item column in turn.
        db.dropColumn(field(account, "Memo"));
        db.dropColumn(field(account, "Addr"));
        db.dropIndex(index(account, "IdxName"));
        // The primary key is dropped through its constraint name, not its generated index name.
        // The index that is not found emits nothing.
        db.dropIndex(account.getPrimaryIndex());
        db.dropIndex("BAcct", "IdxNone");
        db.dropTable("BAcct");
        // Once the single count is used up, the second dropTable is expected to emit nothing, so
        // only one DROP TABLE ... RESTRICT appears.
        db.dropTable("BAcct");
        assertEquals(Arrays.asList("ALTER TABLE \"SCH\".\"BAcct\" DROP COLUMN \"Memo\"", "ALTER TABLE \"SCH\".\"BAcct\" DROP COLUMN \"Addr_City\"",
                "ALTER TABLE \"SCH\".\"BAcct\" DROP COLUMN \"Addr_Zip\"", "DROP INDEX \"SCH\".\"ba_acct#IdxName\"",
                "ALTER TABLE \"SCH\".\"BAcct\" DROP CONSTRAINT \"ba_acct#RecIdx\"", "DROP TABLE \"SCH\".\"BAcct\" RESTRICT"), executer.executed);
    }

    @Test
    void readerTableNamesListsTheSchemasTables() {
        AbstractDatabase db = db();
        // Table names come from ALL_TABLES, filtered by the schema read at construction.
        executer.answer("SELECT TABLE_NAME FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=? [SCH]", "TABLE_NAME", row("BAcct"), row("BLine"));
        assertEquals(Arrays.asList("BAcct", "BLine"), db.readerTableNames());
    }

    @Test
    void readerTableReadsFieldsAndIndexesWithoutTheirPrefixes() {
        accountIndexes().answer(EXIT_TABLE, "count", row(1))
                .answer("SELECT * FROM \"SYS\".\"ALL_TABLES\"", "TABLE_NAME", row("BAcct"))
                .answer("ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? [", COLUMNS,
                        row("BAcct", "Id", "BIGINT", 8, 0, "N", null), row("BAcct", "Code", "VARCHAR", 20, 0, "N", "''"),
                        row("BAcct", "Amount", "DECIMAL", 38, 4, "N", "0"), row("BAcct", "OpenDate", "DATE", 3, 0, "Y", null),
                        row("BAcct", "Photo", "BLOB", 0, 0, "Y", null));
        // Photo is configured as ignored, so only four of the five answered columns become fields.
        config.addIgnoreReadColumn("BAcct", "Photo");
        Table table = db().readerTable("BAcct");
        // In each description the numbers are max_length, precision and scale: BIGINT reads as
        // Long, VARCHAR 20 as max_length 20, and DECIMAL 38 and 4 as precision and scale. NULLABLE
        // Y means null is allowed, and the primary key appears under its constraint name without
        // the ba_acct# prefix.
        assertEquals(Arrays.asList("Id Long 0,0,0 not-null null", "Code String 20,0,0 not-null ''", "Amount Decimal 0,38,4 not-null 0",
                "OpenDate Date 0,0,0 null null"), describe(table.getTableFields()));
        assertEquals(Arrays.asList("IdxName [Name, Kind]", "RecIdx [Id] unique primary"), describeIndexes(table.getTableIndexs()));
    }

    @Test
    void readerColumnAndReaderIndexReadOneEach() {
        AbstractDatabase db = db();
        accountIndexes().answer("COLUMN_NAME=? [SCH, BAcct, Amount]", COLUMNS, row("BAcct", "Amount", "DECIMAL", 38, 4, "N", "0"))
                .answer("INDEX_NAME=? AND GENERATED='N'", "TABLE_NAME,INDEX_NAME,INDEX_TYPE,UNIQUENESS",
                        row("BAcct", "ba_acct#IdxName", "NORMAL", "NONUNIQUE"));
        // readerIndex looks the index up under its prefixed name, which the recorded query
        // confirms.
        assertEquals(Arrays.asList("Amount Decimal 0,38,4 not-null 0"), describe(Arrays.asList(db.readerColumn("BAcct", "Amount"))));
        assertEquals("IdxName [Name, Kind]", describe(db.readerIndex("BAcct", "IdxName")));
        assertTrue(executer.queried.contains("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? "
                + "AND GENERATED='N' [SCH, BAcct, ba_acct#IdxName]"));
    }

    @Test
    void existenceChecksMatchNamesWithOrWithoutTheirPrefix() {
        AbstractDatabase db = db();
        accountIndexes().answerOnce(EXIT_TABLE, "count", row(1)).answer("COLUMN_NAME=? [SCH, BAcct, Code]", COLUMNS, row("BAcct", "Code"));
        // exitIndex accepts an index name with or without the prefix, as well as the primary key's
        // constraint name. IdxCode is absent from the answered indexes and so is false.
        assertTrue(db.exitTable("BAcct"));
        assertFalse(db.exitTable("BNone"));
        assertTrue(db.exitColumn("BAcct", "Code"));
        assertFalse(db.exitColumn("BAcct", "None"));
        assertTrue(db.exitIndex(index(account, "IdxName")));
        assertTrue(db.exitIndex("BAcct", "ba_acct#IdxName"));
        assertTrue(db.exitIndex("BAcct", "RecIdx"));
        assertFalse(db.exitIndex("BAcct", "IdxCode"));
    }

    @Test
    void measuresLongestTextAndMostDecimalPlaces() {
        AbstractDatabase db = db();
        // maximumScale takes each value's fractional part c, strips the leading "0." from its text
        // and measures the rest, so a fraction written 0.345 counts 3 places. Whole values give c
        // = 0 and are excluded by c > 0.
        executer.answer("MAX(CHARACTER_LENGTH(\"Name\"))", "max", row(11)).answer("FLOOR", "max", row(3));
        assertEquals(11, db.maximumLength("BAcct", "Name"));
        assertEquals(3, db.maximumScale("BAcct", "Amount"));
        assertEquals(Arrays.asList("SELECT MAX(CHARACTER_LENGTH(\"Name\")) FROM \"BAcct\"",
                "SELECT MAX(CHARACTER_LENGTH(REPLACE(c, '0.',''))) FROM (SELECT (Amount - FLOOR(Amount)) AS c FROM \"SCH\".\"BAcct\") WHERE c > 0"),
                executer.queried);
    }

    @Test
    void mapsTypesBothWaysAndBuildsIndexNames() {
        AbstractDatabase db = db();
        // Types map in both directions, and an unknown type such as NUMBER throws
        // IllegalArgumentException. Index names take the table id with dots turned into
        // underscores, then "#", and no prefix when the table id is null.
        assertEquals(Models.GOT_TYPES, Models.gotTypes(db, "VARCHAR", "BIGINT", "DECIMAL", "DATE", "TIME", "DATETIME", "TINYINT", "INT", "CLOB", "BLOB"));
        assertEquals(Arrays.asList("BIGINT", "VARCHAR(20)", "VARCHAR(50)", "DECIMAL(38,4)", "DATE", "TIME(0)", "DATETIME(0)", "TINYINT", "INT",
                "CLOB", "BLOB", "VARCHAR(30)"), Models.columnTypes(db, account));
        assertEquals("ba_acct#IdxCode", db.getDBIndexName("ba.acct", "BAcct", "idxcode", "IdxCode"));
        assertEquals("IdxCode", db.getDBIndexName(null, "BAcct", "idxcode", "IdxCode"));
        assertThrows(IllegalArgumentException.class, () -> db.getGOTDataType("NUMBER"));
    }

    @Test
    void ignoredTableAndMissingOnesReadAsNull() {
        AbstractDatabase db = db();
        // The ignored name matches BAcct regardless of case, so all three reads return null
        // without a single query. Tables, columns and indexes that are not found also read as
        // null.
        config.addIgnoreReader("BACCT");
        assertNull(db.readerTable("BAcct"));
        assertNull(db.readerColumn("BAcct", "Code"));
        assertNull(db.readerIndex("BAcct", "IdxName"));
        assertTrue(executer.queried.isEmpty());
        assertNull(db.readerTable("BNone"));
        assertNull(db.readerColumn("BLine", "None"));
        assertNull(db.readerIndex("BLine", "IdxNone"));
    }
}
