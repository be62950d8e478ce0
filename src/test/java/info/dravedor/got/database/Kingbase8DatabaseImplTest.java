/*
 * Runs Kingbase8DatabaseImpl through the factory over a RecordingExecuter. The executer answers
 * each query whose text contains a registered fragment with the given column names and rows, and
 * answerOnce queues an answer for one call only. It records each query, with its arguments in
 * brackets, in queried, and each statement in executed. The tests therefore compare the exact SQL
 * each method sends and build results from canned catalog rows. The constructor's four lookups
 * must be answered before anything else works, and the schema oid they yield reappears as the
 * relnamespace argument of later catalog queries.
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
 * Kingbase8DatabaseImpl through the JDBC test double: no KingbaseES server can be had here.
 */
class Kingbase8DatabaseImplTest {

    /**
     * Answers the constructor's lookups: database kdb with oid 16384 and schema public with oid
     * 2200. Every test needs these, since getInstance runs the lookups first.
     */
    private final RecordingExecuter executer = new RecordingExecuter()
            .answer("SELECT current_database()", "name", row("kdb"))
            .answer("SELECT oid FROM sys_database", "oid", row(16384))
            .answer("SELECT current_schema()", "name", row("public"))
            .answer("SELECT oid FROM sys_namespace", "oid", row(2200));
    /** exitIndex's query, apart from the readers' index queries. */
    private static final String EXIT_INDEX = "COUNT(*) FROM sys_class c \tINNER JOIN sys_index";

    /**
     * A fresh config per test, so ignore rules added in one test do not leak into another.
     */
    private final DatabaseConfig config = new DatabaseConfig();
    private final Table account = Models.account();

    /**
     * Clears queried after construction, so assertions see only the queries of the method under
     * test and not the four constructor lookups.
     */
    private AbstractDatabase db() {
        AbstractDatabase db = AbstractDatabase.getInstance(DatabaseType.KingBase, executer, config);
        executer.queried.clear();
        return db;
    }

    /** Queues exitTable's answers, one per call, in turn. */
    private RecordingExecuter tables(int... counts) {
        // Each count is queued for one call of the sys_class existence query, so tables(1, 0)
        // answers the first check with a table and the second without one.
        for (int count : counts) {
            executer.answerOnce("FROM sys_class c WHERE", "count", row(count));
        }
        return executer;
    }

    @Test
    void constructorReadsDatabaseAndSchemaNamesAndOids() {
        AbstractDatabase db = AbstractDatabase.getInstance(DatabaseType.KingBase, executer, config);
        assertTrue(db instanceof Kingbase8DatabaseImpl);
        // The order is fixed: the database name is read before its oid is looked up with it, then
        // the schema name before its oid.
        assertEquals(Arrays.asList("SELECT current_database()", "SELECT oid FROM sys_database WHERE datname=? [kdb]", "SELECT current_schema()",
                "SELECT oid FROM sys_namespace WHERE nspname=? [public]"), executer.queried);
        db.exitTable("BAcct");
        // Index 4 is the first query after the four constructor lookups: exitTable passes the
        // schema oid 2200, relkind r and the table name.
        assertEquals("SELECT COUNT(*) FROM sys_class c WHERE c.relnamespace=? AND c.relkind=? AND c.relname=? [2200, r, BAcct]", executer.queried.get(4));
    }

    @Test
    void constructorRefusesABlankDatabaseOrSchema() {
        // A name made only of a space counts as blank and stops the constructor with the
        // database-name message.
        RecordingExecuter noDatabase = new RecordingExecuter().answer("SELECT current_database()", "name", row(" "));
        assertEquals("获取数据库连接当前数据库名称错误", assertThrows(RuntimeException.class,
                () -> AbstractDatabase.getInstance(DatabaseType.KingBase, noDatabase, config)).getMessage());
        // The database name is answered but the schema query is not, so the constructor fails with
        // the schema-name message instead.
        RecordingExecuter noSchema = new RecordingExecuter().answer("SELECT current_database()", "name", row("kdb"));
        assertEquals("获取数据库连接当前模式名称错误", assertThrows(RuntimeException.class,
                () -> AbstractDatabase.getInstance(DatabaseType.KingBase, noSchema, config)).getMessage());
    }

    @Test
    void checksADatabaseAndRefusesToCreateOne() {
        AbstractDatabase db = db();
        // exitDatabase counts sys_database rows by datname, and a count of 1 reads as true;
        // createDatabase is refused with ERPException whatever the name.
        executer.answer("COUNT(*) FROM sys_database", "count", row(1));
        assertTrue(db.exitDatabase("kdb"));
        assertEquals(Arrays.asList("SELECT COUNT(*) FROM sys_database WHERE datname=? [kdb]"), executer.queried);
        assertThrows(ERPException.class, () -> db.createDatabase("other"));
    }

    @Test
    void createTableWritesEveryTypeTheComponentItemsAndTheIndexes() {
        // The primary key goes inside CREATE TABLE as a constraint, and the other indexes follow
        // as separate statements. Each name is built as I_ plus the table id with its dot
        // replaced, then # and the index name, so ba.acct and RecIdx give I_ba_acct#RecIdx. The
        // auto-increment Id gets no default, and Component items put DEFAULT before NOT NULL.
        db().createTable(account);
        assertEquals(Arrays.asList("CREATE TABLE \"BAcct\" (\"Id\" bigint AUTO_INCREMENT NOT NULL,\"Code\" CHARACTER VARYING(20 char) NOT NULL DEFAULT '',"
                        + "\"Name\" CHARACTER VARYING(50 char) NOT NULL DEFAULT '',\"Amount\" DECIMAL(38,4) NOT NULL DEFAULT 0,\"OpenDate\" date NULL,"
                        + "\"OpenTime\" time (0) WITHOUT time ZONE NULL,\"Stamp\" timestamp (0) WITHOUT time ZONE NULL,\"Active\" tinyint NOT NULL DEFAULT 0,"
                        + "\"Kind\" smallint NOT NULL DEFAULT 0,\"Memo\" CLOB NULL,\"Photo\" BLOB NULL,"
                        + "\"Addr_City\" CHARACTER VARYING(30 char) DEFAULT '' NOT NULL,\"Addr_Zip\" CHARACTER VARYING(10 char) DEFAULT '' NOT NULL,"
                        + "CONSTRAINT \"I_ba_acct#RecIdx\" PRIMARY KEY (\"Id\") ENABLE VALIDATE)",
                "CREATE UNIQUE INDEX \"I_ba_acct#IdxCode\" ON \"BAcct\"    USING BTREE (\"Code\")",
                "CREATE  INDEX \"I_ba_acct#IdxName\" ON \"BAcct\"    USING BTREE (\"Name\",\"Kind\")"), executer.executed);
    }

    @Test
    void createTableKeysStoredFieldNames() {
        // Field names with a dot are stored with a dollar sign, and both the key and the index
        // refer to the stored names ba$Id and ba$Name.
        db().createTable(Models.coded());
        assertEquals(Arrays.asList("CREATE TABLE \"BCode\" (\"ba$Id\" bigint NOT NULL DEFAULT 0,\"ba$Name\" CHARACTER VARYING(20 char) NOT NULL DEFAULT '',"
                        + "CONSTRAINT \"I_ba_code#RecIdx\" PRIMARY KEY (\"ba$Id\") ENABLE VALIDATE)",
                "CREATE  INDEX \"I_ba_code#IdxName\" ON \"BCode\"    USING BTREE (\"ba$Name\")"), executer.executed);
    }

    @Test
    void createColumnAddsFieldsComponentsAndItems() {
        // Each column is added by its own ALTER TABLE with no position clause, so the after-field
        // passed by addColumns leaves no trace. A Component gives one statement per item, and an
        // item added to Tel is named Tel_Fax.
        Models.addColumns(db(), account);
        assertEquals(Arrays.asList("ALTER TABLE \"BAcct\" ADD COLUMN(\"Seq\" bigint NOT NULL DEFAULT 0)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Tel_Home\" CHARACTER VARYING(20 char) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Tel_Work\" CHARACTER VARYING(20 char) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Addr_Street\" CHARACTER VARYING(40 char) DEFAULT '' NOT NULL)",
                "ALTER TABLE \"BAcct\" ADD COLUMN(\"Tel_Fax\" CHARACTER VARYING(20 char) DEFAULT '' NOT NULL)"), executer.executed);
    }

    @Test
    void createIndexAddsAnIndexAndAPrimaryKey() {
        AbstractDatabase db = db();
        // A plain index becomes CREATE INDEX, while a primary index is added as a table constraint
        // ending in a semicolon, with its columns in model order HeadId, LineNo.
        db.createIndex(index(account, "IdxAmount", false, false, "Amount", "Kind"));
        db.createIndex(Models.lines().getPrimaryIndex());
        assertEquals(Arrays.asList("CREATE  INDEX \"I_ba_acct#IdxAmount\" ON \"BAcct\"    USING BTREE (\"Amount\",\"Kind\")",
                "ALTER TABLE \"BLine\" ADD CONSTRAINT \"I_ba_line#RecIdx\" PRIMARY KEY (\"HeadId\",\"LineNo\") ENABLE VALIDATE;"), executer.executed);
    }

    @Test
    void changeColumnRestatesTheDefinition() {
        // MODIFY COLUMN statements are qualified with the schema public. Changing the item City
        // restates Addr_City alone, and changing the whole Addr restates each item, so Addr_City
        // appears twice.
        Models.changeColumns(db(), account);
        assertEquals(Arrays.asList("ALTER TABLE \"public\".\"BAcct\" MODIFY COLUMN \"Name\" CHARACTER VARYING(80 char) NOT NULL DEFAULT ''",
                "ALTER TABLE \"public\".\"BAcct\" MODIFY COLUMN \"OpenDate\" date NOT NULL",
                "ALTER TABLE \"public\".\"BAcct\" MODIFY COLUMN \"Addr_City\" CHARACTER VARYING(40 char) DEFAULT '' NOT NULL",
                "ALTER TABLE \"public\".\"BAcct\" MODIFY COLUMN \"Addr_City\" CHARACTER VARYING(40 char) DEFAULT '' NOT NULL",
                "ALTER TABLE \"public\".\"BAcct\" MODIFY COLUMN \"Addr_Zip\" CHARACTER VARYING(12 char) DEFAULT '' NOT NULL"), executer.executed);
    }

    @Test
    void renameTableGoesThroughATemporaryNameWhenOnlyTheCaseChanges() {
        AbstractDatabase db = db();
        // One queued count of 1 answers the single existence check of a plain rename.
        tables(1);
        db.renameTable("BAcct", "BAcctOld");
        // Four queued answers cover the existence checks of the case-only rename in turn. The
        // rename is made in two steps, through BAcctOld plus digits, so the old and new names
        // never have to exist together.
        tables(1, 0, 1, 1);
        db.renameTable("BAcctOld", "BACCTOLD");
        assertEquals("ALTER TABLE \"public\".\"BAcct\" RENAME TO \"BAcctOld\"", executer.executed.get(0));
        // The temporary name varies, so it is taken from the second statement and then used to
        // check both steps.
        String temporary = executer.executed.get(1).replaceAll(".* RENAME TO \"(.*)\"", "$1");
        assertTrue(temporary.matches("BAcctOld\\d+"), temporary);
        assertEquals(Arrays.asList("ALTER TABLE \"public\".\"BAcctOld\" RENAME TO \"" + temporary + "\"",
                "ALTER TABLE \"public\".\"" + temporary + "\" RENAME TO \"BACCTOLD\""), executer.executed.subList(1, 3));
        // A rename of BNone, with no queued answer left, ends in IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> db.renameTable("BNone", "BOther"));
    }

    @Test
    void renameColumnRenamesFieldsComponentsAndItems() {
        // Renaming the item Zip under prefix Addr gives Addr_Post. Renaming Addr to Place then
        // renames each item column from the current item names, which is why Models sets the item
        // name to Post between the two calls.
        Models.renameColumns(db(), account);
        assertEquals(Arrays.asList("ALTER TABLE \"public\".\"BAcct\" RENAME COLUMN \"Name\" TO \"Title\"",
                "ALTER TABLE \"public\".\"BAcct\" RENAME COLUMN \"Addr_Zip\" TO \"Addr_Post\"",
                "ALTER TABLE \"public\".\"BAcct\" RENAME COLUMN \"Addr_City\" TO \"Place_City\"",
                "ALTER TABLE \"public\".\"BAcct\" RENAME COLUMN \"Addr_Post\" TO \"Place_Post\""), executer.executed);
    }

    @Test
    void synchronizeColumnOrderSendsNothing() {
        // Column order is left alone on this database: not one query or statement is sent.
        db().synchronizeColumnOrder(account);
        assertTrue(executer.executed.isEmpty() && executer.queried.isEmpty());
    }

    @Test
    void dropsOnlyWhatExists() {
        AbstractDatabase db = db();
        // Every exitColumn and exitIndex call is answered with 1, while tables(1, 0) makes the
        // first dropTable find BAcct and the second find nothing.
        executer.answer("information_schema .COLUMNS WHERE", "count", row(1))
                .answer(EXIT_INDEX, "count", row(1));
        tables(1, 0);
        db.dropColumn(field(account, "Memo"));
        db.dropColumn(field(account, "Addr").getArrayItems().get(0));
        db.dropColumn(field(account, "Addr"));
        db.dropIndex(index(account, "IdxName"));
        db.dropIndex("BAcct", "I_ba_acct#IdxCode");
        db.dropTable("BAcct");
        db.dropTable("BAcct");
        // Dropping the item City and then the whole Addr drops Addr_City twice. The Component's
        // drop covers both items, and the second dropTable sends no DROP TABLE.
        assertEquals(Arrays.asList("ALTER TABLE \"public\".\"BAcct\" DROP COLUMN \"Memo\"", "ALTER TABLE \"public\".\"BAcct\" DROP COLUMN \"Addr_City\"",
                "ALTER TABLE \"public\".\"BAcct\" DROP COLUMN \"Addr_City\"", "ALTER TABLE \"public\".\"BAcct\" DROP COLUMN \"Addr_Zip\"",
                "DROP INDEX \"I_ba_acct#IdxName\"", "DROP INDEX \"I_ba_acct#IdxCode\"", "DROP TABLE \"BAcct\""), executer.executed);
    }

    @Test
    void readerTableNamesListsTheSchemasBaseTables() {
        AbstractDatabase db = db();
        // Both table names come in one answer, and readerTableNames keeps them in row order.
        executer.answer("FROM information_schema.tables t", "TABLE_NAME", row("BAcct"), row("BLine"));
        assertEquals(Arrays.asList("BAcct", "BLine"), db.readerTableNames());
        // Only base tables of catalog kdb and schema public are listed.
        assertEquals(Arrays.asList("SELECT t.table_name AS TABLE_NAME FROM information_schema.tables t WHERE t.table_catalog = ? "
                + "AND t.table_schema =? AND t.table_type =? [kdb, public, BASE TABLE]"), executer.queried);
    }

    /** The catalog rows of BAcct: its columns, its indexes with their indkey, and its attributes. */
    private void accountCatalog() {
        // readerTable first checks that the table exists, which uses this one queued answer.
        tables(1);
        executer.answer("FROM information_schema.tables WHERE", "TABLE_NAME", row("BAcct"))
                .answer("CASE WHEN data_type=? THEN udt_name", "table_name,column_name,type,length,precision,scale,nullable,default",
                        row("BAcct", "Id", "bigint", null, 64, 0, false, null),
                        row("BAcct", "Code", "character varying", 20, null, null, false, "'A'::varchar"),
                        row("BAcct", "Amount", "numeric", null, 38, 4, false, "0"),
                        row("BAcct", "OpenDate", "date", null, null, null, true, null),
                        row("BAcct", "Active", "tinyint", null, 8, 0, false, "0"),
                        row("BAcct", "Addr_City", "varchar", 30, null, null, false, "''::varchar"))
                .answer(EXIT_INDEX, "count", row(1))
                .answer("c.oid, c.relname, i.indisunique", "toid,table,ioid,index,unique,primary,indkey",
                        row(16500, "BAcct", 16510, "I_ba_acct#RecIdx", true, true, "1"),
                        row(16500, "BAcct", 16511, "I_ba_acct#IdxName", false, false, "2 5"))
                .answer("FROM sys_attribute a WHERE a.attrelid = ? [16500]", "attnum,attname",
                        row("1", "Id"), row("2", "Code"), row("3", "Amount"), row("4", "OpenDate"), row("5", "Active"));
    }

    @Test
    void readerTableReadsFieldsAndIndexesFromTheCatalog() {
        accountCatalog();
        Table table = db().readerTable("BAcct");
        // The catalog's numeric(38,4) becomes precision 38 and scale 4, tinyint reads as Boolean,
        // and cast suffixes are stripped from defaults.
        assertEquals(Arrays.asList("Id Long 0,0,0 not-null null", "Code String 20,0,0 not-null A", "Amount Decimal 0,38,4 not-null 0",
                "OpenDate Date 0,0,0 null null", "Active Boolean 0,0,0 not-null 0", "Addr_City String 30,0,0 not-null "),
                describe(table.getTableFields()));
        // Stored names lose their I_ba_acct# prefix, and indkey 2 5 becomes Code and Active.
        // describeIndexes sorts, so IdxName comes before RecIdx.
        assertEquals(Arrays.asList("IdxName [Code, Active]", "RecIdx [Id] unique primary"), describeIndexes(table.getTableIndexs()));
        // The table id ba.acct matches the ba_acct part of the stored index names.
        assertEquals("ba.acct", table.getPrimaryIndex().getTableId());
    }

    @Test
    void readerColumnAndReaderIndexReadOneEach() {
        // readerColumn's query is told apart from readerTable's by its recorded arguments: the
        // data type USER-DEFINED, the catalog, the schema, the table and the column.
        executer.answer("[USER-DEFINED, kdb, public, BAcct, Code]", "table_name,column_name,type,length,precision,scale,nullable,default",
                row("BAcct", "Code", "varchar", 20, null, null, false, "'A'::varchar"));
        accountCatalog();
        AbstractDatabase db = db();
        assertEquals(Arrays.asList("Code String 20,0,0 not-null A"), describe(Arrays.asList(db.readerColumn("BAcct", "Code"))));
        assertEquals("RecIdx [Id] unique primary", describe(db.readerIndex("BAcct", "I_ba_acct#RecIdx")));
        // readerIndex looks up one index by its stored name, with relkind i for the index and r
        // for the table it belongs to.
        assertTrue(executer.queried.contains("SELECT t.oid, t.relname, c.oid, c.relname, i.indisunique, i.indisprimary, i.indkey "
                + "FROM sys_class c INNER JOIN sys_index i ON c.oid=i.indexrelid LEFT JOIN sys_class t ON i.indrelid=t.oid "
                + "WHERE c.relnamespace=? AND c.relkind=? AND t.relkind=? AND t.relname=? AND c.relname=? [2200, i, r, BAcct, I_ba_acct#RecIdx]"));
    }

    @Test
    void existenceChecks() {
        AbstractDatabase db = db();
        // The two queued counts answer exitTable for BAcct with 1 and for BNone with 0.
        tables(1, 0);
        executer.answer("information_schema .COLUMNS WHERE", "count", row(1))
                .answer(EXIT_INDEX, "count", row(1));
        assertTrue(db.exitTable("BAcct"));
        assertFalse(db.exitTable("BNone"));
        assertTrue(db.exitColumn("BAcct", "Code"));
        assertTrue(db.exitIndex(index(account, "IdxCode")));
        // Entries 2 and 3 of queried are the column and index checks; the index check uses the
        // stored name I_ba_acct#IdxCode, built from the model index IdxCode.
        assertEquals(Arrays.asList("SELECT COUNT(*) FROM information_schema .COLUMNS WHERE table_catalog=? AND table_schema=? AND table_name=? "
                        + "AND column_name=? [kdb, public, BAcct, Code]",
                "SELECT COUNT(*) FROM sys_class c \tINNER JOIN sys_index i ON c.oid=i.indexrelid \tINNER JOIN sys_class t ON i.indrelid=t.oid   "
                        + "WHERE c.relnamespace = ? AND t.relkind=? AND t.relname=? AND c.relkind=? AND  c.relname=? [2200, r, BAcct, i, I_ba_acct#IdxCode]"),
                executer.queried.subList(2, 4));
    }

    @Test
    void measuresLongestTextAndMostDecimalPlaces() {
        AbstractDatabase db = db();
        // FLOOR appears only in maximumScale's query, so each fragment reaches one method.
        executer.answer("MAX(CHARACTER_LENGTH(\"Name\"))", "max", row(11)).answer("FLOOR", "max", row(3));
        assertEquals(11, db.maximumLength("BAcct", "Name"));
        assertEquals(3, db.maximumScale("BAcct", "Amount"));
        // The scale is measured on the fractional part of each value. For 12.345 the part is
        // 0.345; trailing zeros are trimmed, 0. is removed and 345 leaves 3. Rows with no
        // fractional part are skipped by c > 0.
        assertEquals(Arrays.asList("SELECT MAX(CHARACTER_LENGTH(\"Name\")) FROM \"public\".\"BAcct\"",
                "SELECT MAX(CHARACTER_LENGTH(REPLACE(TRIM(TRAILING '0' FROM CAST(c AS VARCHAR)), '0.',''))) "
                        + "FROM (SELECT (\"Amount\" - FLOOR(\"Amount\")) AS c FROM \"public\".\"BAcct\") t WHERE c > 0"),
                executer.queried);
    }

    @Test
    void mapsTypesBothWaysAndBuildsIndexNames() {
        AbstractDatabase db = db();
        // Catalog type names map back to every type but Component, in the order of GOT_TYPES.
        assertEquals(Models.GOT_TYPES, Models.gotTypes(db, "varchar", "bigint", "numeric", "date", "time without time zone", "timestamp without time zone", "tinyint",
                        "smallint", "text", "bytea"));
        assertEquals(Arrays.asList("bigint", "CHARACTER VARYING(20 char)", "CHARACTER VARYING(50 char)", "DECIMAL(38,4)", "date",
                "time (0) WITHOUT time ZONE", "timestamp (0) WITHOUT time ZONE", "tinyint", "smallint", "CLOB", "BLOB", "CHARACTER VARYING(30 char)"),
                Models.columnTypes(db, account));
        // With a table id the index name gets the I_ba_acct# prefix; with a null table id the
        // model name is kept as it stands.
        assertEquals("I_ba_acct#IdxCode", db.getDBIndexName("ba.acct", "BAcct", "idxcode", "IdxCode"));
        assertEquals("IdxCode", db.getDBIndexName(null, "BAcct", "idxcode", "IdxCode"));
        assertThrows(IllegalArgumentException.class, () -> db.getGOTDataType("json"));
        TableField addr = field(account, "Addr");
        addr.getArrayItems().get(0).setDataType(GOTDataType.Long);
        // Component items are given as strings in the models; an item set to Long is refused with
        // a RuntimeException.
        assertThrows(RuntimeException.class, () -> db.getColumnDataType(addr, addr.getArrayItems().get(0)));
    }

    @Test
    void ignoredTableAndMissingOnesReadAsNull() {
        AbstractDatabase db = db();
        // The ignore entry is in lower case yet matches BAcct, and the three readers return null
        // without sending a single query.
        config.addIgnoreReader("bacct");
        assertNull(db.readerTable("BAcct"));
        assertNull(db.readerColumn("BAcct", "Code"));
        assertNull(db.readerIndex("BAcct", "I_ba_acct#RecIdx"));
        assertTrue(executer.queried.isEmpty());
        // Names with no answer in the executer read as null too.
        assertNull(db.readerTable("BNone"));
        assertNull(db.readerColumn("BLine", "None"));
        assertNull(db.readerIndex("BLine", "IdxNone"));
    }
}
