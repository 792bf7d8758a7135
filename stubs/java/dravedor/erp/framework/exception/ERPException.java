/*
 * Stand-in for the ERP framework's unchecked exception, which no registry serves.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

    public ERPException(String message) {
        super(message);
    }
}
