package calderia.loli.utils.functions;

import java.util.ArrayList;
import java.util.List;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * The messages of the exception and its causes, joined by ": " (the class name stands in for a
     * missing message).
     */
    public static String getMessages(Throwable throwable) {
        List<String> messages = new ArrayList<>();
        for (Throwable current = throwable; current != null && messages.size() < 16; current = current.getCause()) {
            String message = current.getMessage();
            String text = message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
            if (!messages.contains(text)) {
                messages.add(text);
            }
        }
        return String.join(": ", messages);
    }
}
