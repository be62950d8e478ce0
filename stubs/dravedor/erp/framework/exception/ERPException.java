/*
 * Stand-in for the ERP framework's exception, which this library throws but which cannot be had
 * here. It holds only what the library calls: a RuntimeException with a message.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

    public ERPException(String message) {
        super(message);
    }

    public ERPException(ERPExceptionType type, String message) {
        super(message);
    }
}
