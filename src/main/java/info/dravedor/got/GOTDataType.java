/*
 * Data kinds a field or array item can hold, mapped to column types per database.
 */
package info.dravedor.got;

/**
 * GOT数据类别
 */
public enum GOTDataType {
    String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Component, Blob, Clob
}
