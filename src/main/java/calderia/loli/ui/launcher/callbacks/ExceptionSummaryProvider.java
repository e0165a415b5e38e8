package calderia.loli.ui.launcher.callbacks;

/**
 * Turns an exception into the short text shown to the user.
 */
@FunctionalInterface
public interface ExceptionSummaryProvider {
    String summarizeException(Exception exception);
}
