package info.dravedor.got.database;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Connections to the test servers started by scripts/start-servers.sh. Host, ports, database, user
 * and password come from the system properties got.host, got.mysql.port, got.pg.port,
 * got.database, got.user and got.password.
 */
final class Servers {

    private Servers() {
    }

    static DataSource mysql() {
        return dataSource("jdbc:mariadb://%s:%s/%s", "got.mysql.port", "3306", "");
    }

    static DataSource postgres(String parameters) {
        return dataSource("jdbc:postgresql://%s:%s/%s", "got.pg.port", "5432", parameters);
    }

    private static DataSource dataSource(String url, String portProperty, String port, String parameters) {
        String database = System.getProperty("got.database", "got");
        // The final true suppresses close(), so every caller shares one connection that stays
        // open.
        return new SingleConnectionDataSource(String.format(url, System.getProperty("got.host", "localhost"),
                System.getProperty(portProperty, port), database) + parameters,
                System.getProperty("got.user", "got"), System.getProperty("got.password", "got"), true);
    }
}
