package calderia.loli.utils.exceptions;

/**
 * Thrown when a file is not a usable Java runtime.
 */
public class IllegalJavaException extends Exception {
    public IllegalJavaException(String message) {
        super(message);
    }

    public IllegalJavaException(String message, Throwable cause) {
        super(message, cause);
    }
}
