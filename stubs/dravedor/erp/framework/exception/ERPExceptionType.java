/*
 * Stand-in for the ERP framework's exception type, which cannot be had here. It holds only the
 * value this library uses.
 */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
    ERROR
}
