/*
 * Runs the shared PostgreSQL-family tests against PostgreSQLDatabaseImpl in schema public. It
 * gives the plain bigint Id and the time and timestamp columns without time zone that this
 * implementation creates, and checks that types map by name both ways.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * PostgreSQLDatabaseImpl on PostgreSQL 15, in schema public.
 */
class PostgreSQLDatabaseImplTest extends PostgresFamilyTest {

    PostgreSQLDatabaseImplTest() {
        super(DatabaseType.PostgreSQL, "public");
    }

    @Override
    List<String> createdColumns() {
        return Arrays.asList("id bigint not null", "code character varying(20) not null", "name character varying(50) not null",
                "amount numeric(38,4) not null", "opendate date", "opentime time(6) without time zone", "stamp timestamp(6) without time zone",
                "active boolean not null", "kind smallint not null", "memo text", "photo bytea", "addr_city character varying(30) not null",
                "addr_zip character varying(10) not null");
    }

    @Override
    String idDefault() {
        // No default expression is read back for the Id, so the described field shows the text
        // null, though it is still marked auto.
        return "null";
    }

    @Test
    void mapsTypesBothWays() {
        // Model types come out in short forms such as varchar, bool and int2, while the last entry
        // keeps the long form character varying(30).
        assertEquals(Arrays.asList("bigint", "varchar(20)", "varchar(50)", "numeric(38,4)", "date", "time(6)", "timestamp(6)", "bool", "int2",
                "text", "bytea", "character varying(30)"), Models.columnTypes(db, account));
        // These are the long names that format_type reports, mapped back to the GOT types in
        // GOT_TYPES order.
        assertEquals(Models.GOT_TYPES, Models.gotTypes(db, "character varying", "bigint", "numeric", "date", "time without time zone", "timestamp without time zone",
                        "boolean", "smallint", "text", "bytea"));
    }
}
