package calderia.loli.launcher.backend;

/**
 * Unchecked, so it can carry the backend's message out of methods that declare only IOException.
 */
public class BackendException extends RuntimeException {
    public BackendException(String message) {
        super(message);
    }
}
