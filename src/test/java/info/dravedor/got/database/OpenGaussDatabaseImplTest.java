/*
 * Runs the shared PostgreSQL-family tests against the OpenGauss implementation in schema gauss,
 * giving the column definitions and Id default it must produce, and adds checks that its types map
 * both ways and that a blank table name is refused.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import info.dravedor.got.GOTDataType;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OpenGaussDatabaseImpl on PostgreSQL, its stand-in, in schema gauss. What differs from
 * PostgreSQL: bigserial for the auto-increment Id, timetz and timestamptz, type oids read from
 * pg_attribute and index fields from indkey.
 */
class OpenGaussDatabaseImplTest extends PostgresFamilyTest {

    OpenGaussDatabaseImplTest() {
        // The base constructor also puts this schema in the connection's currentSchema, so
        // unqualified table names resolve inside gauss.
        super(DatabaseType.OpenGauss, "gauss");
    }

    @Override
    List<String> createdColumns() {
        return Arrays.asList("id bigint not null", "code character varying(20) not null", "name character varying(50) not null",
                "amount numeric(38,4) not null", "opendate date", "opentime time(6) with time zone", "stamp timestamp(6) with time zone",
                "active boolean not null", "kind smallint not null", "memo text", "photo bytea", "addr_city character varying(30) not null",
                "addr_zip character varying(10) not null");
    }

    @Override
    String idDefault() {
        // This is the default PostgreSQL gives a bigserial column: a nextval call on the sequence
        // it creates, named table_column_seq.
        return "nextval('bacct_id_seq'::regclass)";
    }

    @Test
    void mapsTypesBothWaysByNameAndByOid() {
        assertEquals(Arrays.asList("bigserial", "varchar(20)", "varchar(50)", "numeric(38,4)", "date", "timetz(6)", "timestamptz(6)", "bool",
                "int2", "text", "bytea", "character varying(30)"), Models.columnTypes(db, account));
        // The arguments are type oids written as strings, not type names, given in the same order
        // as Models.GOT_TYPES.
        assertEquals(Models.GOT_TYPES, Models.gotTypes(db, "1043", "20", "1700", "1082", "1266", "1184", "16", "21", "25", "17"));
        // A type name is mapped as well as an oid.
        assertEquals(GOTDataType.String, db.getGOTDataType("character varying"));
    }

    @Test
    void blankTableNameReadsAsNull() {
        // A name of only whitespace reads as null, the same as a missing table.
        assertNull(db.readerTable(" "));
    }
}
