/*
 * Holds the tables and the per-table columns that reading should skip. Every name is lower-cased
 * both when stored and when checked, so "BACCT" and "BAcct" match.
 */
package info.dravedor.got.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 数据库参数配置：读取时忽略的表和字段，名称不区分大小写
 */
public class DatabaseConfig {

    private final Set<String> ignoreReaders = new HashSet<>();
    private final Map<String, Set<String>> ignoreReadColumns = new HashMap<>();

    public void addIgnoreReader(String tableName) {
        ignoreReaders.add(tableName.toLowerCase());
    }

    public void addIgnoreReadColumn(String tableName, String columnName) {
        // The column set for a table is created the first time a column is added for it.
        ignoreReadColumns.computeIfAbsent(tableName.toLowerCase(), key -> new HashSet<>()).add(columnName.toLowerCase());
    }

    public boolean ignoreReader(String tableName) {
        return ignoreReaders.contains(tableName.toLowerCase());
    }

    public boolean ignoreReadColumn(String tableName, String columnName) {
        // A table with no entry yields the empty set, so the answer is false rather than an error.
        // A null name throws on toLowerCase.
        return ignoreReadColumns.getOrDefault(tableName.toLowerCase(), Collections.emptySet()).contains(columnName.toLowerCase());
    }
}
