/*
 * Database kinds for which AbstractDatabase.getInstance builds an implementation.
 */
package info.dravedor.got.database;

/**
 * 数据库类型
 */
public enum DatabaseType {
    MySQL, SQLServer, PostgreSQL, OpenGauss, KingBase, DM
}
