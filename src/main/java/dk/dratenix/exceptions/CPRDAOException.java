/*
 * Checked exception for data access failures; the cause-only constructor reuses the cause's
 * message.
 */
package dk.dratenix.exceptions;

public class CPRDAOException extends Exception {

    public CPRDAOException(String message) {
        super(message);
    }

    public CPRDAOException(String message, Throwable t) {
        super(message, t);
    }

    public CPRDAOException(Throwable t) {
        super(t.getMessage(), t);
    }
}
