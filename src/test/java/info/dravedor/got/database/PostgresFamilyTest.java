/*
 * Shared JUnit tests for the implementations that run on PostgreSQL. Each instance connects
 * through Servers.postgres with currentSchema set to its schema, creates that schema and gets the
 * implementation under test from AbstractDatabase.getInstance. Before every test, every table in
 * the schema is dropped and BAcct is created again through the implementation, so each test starts
 * from the same table. Results are checked by querying pg_attribute, pg_indexes and pg_tables
 * directly through a JdbcTemplate, not through the implementation's own reader methods.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The jobs of the two classes that run on PostgreSQL (PostgreSQLDatabaseImpl, and
 * OpenGaussDatabaseImpl on PostgreSQL as its stand-in), each in a schema of its own, through the
 * factory. The subclasses give what differs between the two.
 */
abstract class PostgresFamilyTest {

    /**
     * Used twice: in the connection's currentSchema and to limit the catalog queries to this
     * schema.
     */
    final String schema;
    final JdbcTemplate jdbc;
    /**
     * db holds this same object, so a test that calls addIgnoreReader on it changes what db reads.
     */
    final DatabaseConfig config = new DatabaseConfig();
    final AbstractDatabase db;
    /**
     * JUnit 5 makes a new instance for each test method by default, so changes a test makes to
     * this model, such as moving fields, do not reach the next test.
     */
    final Table account = Models.account();

    PostgresFamilyTest(DatabaseType databaseType, String schema) {
        this.schema = schema;
        DataSource dataSource = Servers.postgres("?currentSchema=" + schema);
        jdbc = new JdbcTemplate(dataSource);
        // The schema must exist before createAccount creates BAcct in it. IF NOT EXISTS lets this
        // run again for every test instance.
        jdbc.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        // db gets the same DataSource as jdbc, so statements from either side see the same tables.
        db = AbstractDatabase.getInstance(databaseType, new JDBCExecuter(dataSource), config);
    }

    /** The columns of BAcct as created: "name type[ not null]". */
    abstract List<String> createdColumns();

    /** The default read back for the auto-increment Id. */
    abstract String idDefault();

    @BeforeEach
    void createAccount() {
        for (String table : jdbc.queryForList("SELECT tablename FROM pg_tables WHERE schemaname=?", String.class, schema)) {
            // Names are quoted so that tables whose names differ only in case are dropped exactly
            // as they are listed.
            jdbc.execute(String.format("DROP TABLE \"%s\".\"%s\"", schema, table));
        }
        // BAcct is built by the code under test, so createTable runs before every test.
        db.createTable(account);
    }

    List<String> columns(String table) {
        // Each column becomes "name type[ not null]" through format_type. System columns (attnum 0
        // or less) and dropped columns are skipped, and columns are ordered by attnum. The
        // regclass cast resolves "schema.table".
        return jdbc.queryForList("SELECT a.attname || ' ' || format_type(a.atttypid, a.atttypmod) || CASE WHEN a.attnotnull THEN ' not null' ELSE '' END "
                + "FROM pg_attribute a WHERE a.attrelid = CAST(? AS regclass) AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum",
                String.class, schema + "." + table);
    }

    List<String> columnNames(String table) {
        List<String> names = new ArrayList<>();
        // The name is the text before the first space, so "code character varying(20) not null"
        // gives "code".
        columns(table).forEach(column -> names.add(column.substring(0, column.indexOf(' '))));
        return names;
    }

    @Test
    void checksAndCreatesADatabase() {
        // Dropping first ensures that got_created is absent when exitDatabase is asked about it.
        jdbc.execute("DROP DATABASE IF EXISTS got_created");
        // The database got is expected to exist already on the test server.
        assertTrue(db.exitDatabase("got"));
        assertFalse(db.exitDatabase("got_created"));
        db.createDatabase("got_created");
        assertTrue(db.exitDatabase("got_created"));
        jdbc.execute("DROP DATABASE got_created");
    }

    @Test
    void createTableWritesEveryTypeTheComponentItemsAndTheIndexes() {
        // The model's mixed-case names come back in lower case.
        assertEquals(createdColumns(), columns("bacct"));
        // Index names keep their case and carry the table id with its dot as an underscore
        // ("ba.acct" becomes "I_ba_acct#IdxCode"). The primary index also appears as a unique
        // index. Ordering by indexname makes the list stable.
        assertEquals(Arrays.asList(
                String.format("CREATE UNIQUE INDEX \"I_ba_acct#IdxCode\" ON %s.bacct USING btree (code)", schema),
                String.format("CREATE INDEX \"I_ba_acct#IdxName\" ON %s.bacct USING btree (name, kind)", schema),
                String.format("CREATE UNIQUE INDEX \"I_ba_acct#RecIdx\" ON %s.bacct USING btree (id)", schema)),
                jdbc.queryForList("SELECT indexdef FROM pg_indexes WHERE schemaname=? AND tablename='bacct' ORDER BY indexname", String.class, schema));
    }

    @Test
    void createTableKeysStoredFieldNames() {
        db.createTable(Models.coded());
        // The coded model stores its field names with a ba$ prefix, and the indexes read back list
        // those stored names.
        assertEquals(Arrays.asList("IdxName [ba$name]", "RecIdx [ba$id] unique primary"), describeIndexes(db.readerTable("BCode").getTableIndexs()));
    }

    @Test
    void createColumnAddsFieldsComponentsAndItems() {
        Models.addColumns(db, account);
        List<String> columns = columns("bacct");
        // The 13 created columns come first, so subList(13, size) keeps only the added ones. The
        // Tel component becomes tel_home and tel_work.
        assertEquals(Arrays.asList("seq bigint not null", "tel_home character varying(20) not null", "tel_work character varying(20) not null",
                "addr_street character varying(40) not null", "tel_fax character varying(20) not null"), columns.subList(13, columns.size()));
    }

    @Test
    void createIndexAddsAnIndexAndAPrimaryKey() {
        db.createIndex(index(account, "IdxAmount", false, false, "Amount", "Kind"));
        assertEquals("IdxAmount [amount, kind]", describe(db.readerIndex("BAcct", "I_ba_acct#IdxAmount")));

        Table lines = Models.lines();
        db.createTable(lines);
        jdbc.execute(String.format("ALTER TABLE %s.bline DROP CONSTRAINT \"I_ba_line#RecIdx\"", schema));
        assertFalse(db.exitIndex(lines.getPrimaryIndex()));
        db.createIndex(lines.getPrimaryIndex());
        assertEquals("RecIdx [headid, lineno] unique primary", describe(db.readerIndex("BLine", "I_ba_line#RecIdx")));
    }

    @Test
    void changeColumnAltersTypeLengthAndNullability() {
        Models.changeColumns(db, account);
        // Changing Id to its unchanged model definition must leave it bigint not null.
        db.changeColumn(field(account, "Id"));
        List<String> columns = columns("bacct");
        // containsAll checks only these five columns, whatever their order. The message shows the
        // actual list if the check fails.
        assertTrue(columns.containsAll(Arrays.asList("id bigint not null", "name character varying(80) not null", "opendate date not null",
                "addr_city character varying(40) not null", "addr_zip character varying(12) not null")), columns.toString());
    }

    @Test
    void renameTableAlsoWhenOnlyTheCaseChanges() {
        db.renameTable("BAcct", "BAcctOld");
        assertFalse(db.exitTable("BAcct"));
        assertTrue(db.exitTable("BAcctOld"));
        // This rename changes only the case. Unquoted names fold to lower case, so the result
        // still reads as bacctold.
        db.renameTable("BAcctOld", "BACCTOLD");
        assertEquals(Arrays.asList("bacctold"), db.readerTableNames());
    }

    @Test
    void renameColumnRenamesFieldsComponentsAndItems() {
        Models.renameColumns(db, account);
        // Name becomes title, and the Addr component with its items becomes place_city and
        // place_post, each keeping its position.
        assertEquals(Arrays.asList("id", "code", "title", "amount", "opendate", "opentime", "stamp", "active", "kind", "memo", "photo",
                "place_city", "place_post"), columnNames("bacct"));
    }

    @Test
    void synchronizeColumnOrderLeavesTheOrder() {
        List<String> before = columnNames("bacct");
        // Moves the first model field, Id, to the end of the model.
        account.getTableFields().add(account.getTableFields().remove(0));
        db.synchronizeColumnOrder(account);
        // On this family, synchronizeColumnOrder must leave the physical column order unchanged.
        assertEquals(before, columnNames("bacct"));
    }

    @Test
    void dropsColumnsComponentsItemsIndexesAndTables() {
        db.dropColumn(field(account, "Memo"));
        db.dropColumn("BAcct", "Photo");
        TableField addr = field(account, "Addr");
        // remove(1) takes the Zip item out of the model and drops its column, which leaves only
        // addr_city from Addr.
        db.dropColumn(addr.getArrayItems().remove(1));
        TableField tel = Models.add(account, Models.component("Tel", "Home", 20, "Work", 20));
        // Tel is added after Addr and then dropped as a whole, so neither tel column remains.
        db.createColumn(tel, addr);
        db.dropColumn(tel);
        assertEquals(Arrays.asList("id", "code", "name", "amount", "opendate", "opentime", "stamp", "active", "kind", "addr_city"),
                columnNames("bacct"));

        db.dropIndex(index(account, "IdxName"));
        // The second form drops an index by its stored name, prefix included.
        db.dropIndex("BAcct", "I_ba_acct#IdxCode");
        assertEquals(Arrays.asList("RecIdx [id] unique primary"), describeIndexes(db.readerTable("BAcct").getTableIndexs()));
        db.dropTable("BAcct");
        assertFalse(db.exitTable("BAcct"));
        // Dropping the table once it is already gone must not throw.
        db.dropTable("BAcct");
    }

    @Test
    void readerTableNamesListsTheTables() {
        db.createTable(Models.lines());
        List<String> names = db.readerTableNames();
        // pg_tables has no fixed order, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("bacct", "bline"), names);
    }

    @Test
    void readerTableReadsFieldsAndIndexes() {
        Table table = db.readerTable("BAcct");
        assertEquals("bacct", table.getDBTableName());
        // One string per field in model order. Amount reads back with length 0, precision 38 and
        // scale 4. Not-null text fields have an empty default, numbers default to 0 and booleans
        // to false.
        assertEquals(Arrays.asList("id Long 0,0,0 not-null " + idDefault() + " auto", "code String 20,0,0 not-null ",
                "name String 50,0,0 not-null ", "amount Decimal 0,38,4 not-null 0", "opendate Date 0,0,0 null null",
                "opentime Time 0,0,0 null null", "stamp DateTime 0,0,0 null null", "active Boolean 0,0,0 not-null false",
                "kind Enum 0,0,0 not-null 0", "memo Clob 0,0,0 null null", "photo Blob 0,0,0 null null",
                "addr_city String 30,0,0 not-null ", "addr_zip String 10,0,0 not-null "), describe(table.getTableFields()));
        assertEquals(Arrays.asList("IdxCode [code] unique", "IdxName [name, kind]", "RecIdx [id] unique primary"),
                describeIndexes(table.getTableIndexs()));
        // The table id is ba.acct, the same id that appears with an underscore in the I_ba_acct#
        // index names.
        assertEquals("ba.acct", table.getPrimaryIndex().getTableId());
    }

    @Test
    void readerColumnAndReaderIndexReadOneEach() {
        assertEquals(Arrays.asList("amount Decimal 0,38,4 not-null 0"), describe(Arrays.asList(db.readerColumn("BAcct", "Amount"))));
        TableIndex index = db.readerIndex("BAcct", "I_ba_acct#IdxName");
        assertEquals("IdxName [name, kind]", describe(index));
        assertEquals("ba.acct", index.getTableId());
    }

    @Test
    void existenceChecks() {
        assertTrue(db.exitTable("BAcct"));
        assertFalse(db.exitTable("BNone"));
        // The component item is a real column, but the component name Addr is not.
        assertTrue(db.exitColumn("BAcct", "Addr_City"));
        assertFalse(db.exitColumn("BAcct", "Addr"));
        assertTrue(db.exitIndex(index(account, "IdxCode")));
        assertTrue(db.exitIndex(account.getPrimaryIndex()));
        assertTrue(db.exitIndex("BAcct", "I_ba_acct#IdxName"));
        // Without the I_ba_acct# prefix, the index name is not found.
        assertFalse(db.exitIndex("BAcct", "IdxName"));
    }

    @Test
    void measuresLongestTextAndMostDecimalPlaces() {
        // With no rows, the maximum scale is 0.
        assertEquals(0, db.maximumScale("BAcct", "Amount"));
        // Longest name: Bartholomew, 11 characters. Decimal places: 12.345 has 3, 3.5 has 1 and 7
        // has none, so the most is 3.
        for (Object[] row : new Object[][]{{"A", "Ann", 12.345}, {"B", "Bartholomew", 3.5}, {"C", "Cy", 7}}) {
            jdbc.update("INSERT INTO bacct (code, name, amount) VALUES (?, ?, ?)", row);
        }
        assertEquals(11, db.maximumLength("BAcct", "Name"));
        assertEquals(3, db.maximumScale("BAcct", "Amount"));
    }

    @Test
    void buildsIndexNamesWithTheTableId() {
        assertEquals("I_ba_acct#IdxCode", db.getDBIndexName("ba.acct", "BAcct", "idxcode", "IdxCode"));
        // With a null table id, the index name is returned unprefixed.
        assertEquals("IdxCode", db.getDBIndexName(null, "BAcct", "idxcode", "IdxCode"));
    }

    @Test
    void ignoredTableIsNotRead() {
        // The ignore entry matches regardless of case, so BACCT hides BAcct.
        config.addIgnoreReader("BACCT");
        assertNull(db.readerTable("BAcct"));
        assertNull(db.readerIndex("BAcct", "I_ba_acct#IdxCode"));
    }

    @Test
    void missingTableColumnAndIndexReadAsNullOrAreRefused() {
        assertNull(db.readerTable("BNone"));
        assertNull(db.readerColumn("BAcct", "None"));
        assertNull(db.readerIndex("BAcct", "I_ba_acct#IdxNone"));
        // A missing table in a rename is refused with IllegalArgumentException. A missing column
        // in a change only needs to raise some RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> db.renameTable("BNone", "BOther"));
        TableField missing = Models.add(account, field("Closed", GOTDataType.Date, 0, null));
        assertThrows(RuntimeException.class, () -> db.changeColumn(missing));
        // json has no mapping to a GOT type.
        assertThrows(IllegalArgumentException.class, () -> db.getGOTDataType("json"));
    }
}
