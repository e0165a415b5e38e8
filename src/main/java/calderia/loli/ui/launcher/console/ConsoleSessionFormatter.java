package calderia.loli.ui.launcher.console;

import java.text.SimpleDateFormat;
import java.util.Date;

import calderia.loli.minecraft.launch.ProcessListener;

/**
 * Formats session labels and state summaries for the console window.
 */
public final class ConsoleSessionFormatter {

    /**
     * Date-time formatter used to render only the wall-clock time in console UI labels.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Translation helper used to render localized state labels in formatter output.
     */
    private final Translator translator;

    /**
     * Creates a formatter bound to a host translation source used for localized console labels.
     *
     * @param translator translation helper used for state labels in session summaries
     */
    public ConsoleSessionFormatter(Translator translator) {
        this.translator = translator;
    }

    /**
     * Formats the compact session-picker label for a process listener.
     *
     * @param listener tracked launcher process listener
     * @return human-readable session line containing start time, PID, profile name, and current state
     */
    public String describeSession(ProcessListener listener) {
        // Only the time of day is shown, in the default time zone, so runs started on different
        // days at the same clock time look alike.
        String started = timeFormat.format(new Date(listener.startedAtMillis));
        // The picker label uses the "finished" key, while describeState uses "stopped" for the
        // same non-running state.
        String state = listener.running
                ? translator.tr("ui.launch.action.running")
                : translator.tr("ui.console.state.finished");
        // Requires arguments and its profile to be non-null. Example: 14:03:07 | PID 4242 |
        // profile name | running text.
        return started + " | PID " + listener.processID + " | " + listener.arguments.profile.name + " | " + state;
    }

    /**
     * Formats the detailed footer state text for a process listener.
     *
     * @param listener tracked launcher process listener
     * @return multi-segment state summary containing current status and optional end/exit details
     */
    public String describeState(ProcessListener listener) {
        StringBuilder builder = new StringBuilder();
        builder.append(listener.running
                ? translator.tr("ui.launch.action.running")
                : translator.tr("ui.console.state.stopped"));
        builder.append(" | PID ").append(listener.processID);
        builder.append(" | ").append(translator.tr("ui.console.state.started")).append(' ').append(timeFormat.format(new Date(listener.startedAtMillis)));
        // End time and exit code are each optional and skipped when null. A running process
        // therefore shows three segments, e.g. running text | PID 4242 | started text 14:03:07.
        if (listener.endedAtMillis != null) {
            builder.append(" | ").append(translator.tr("ui.console.state.ended")).append(' ').append(timeFormat.format(new Date(listener.endedAtMillis)));
        }
        if (listener.exitCode != null) {
            builder.append(" | ").append(translator.tr("ui.console.state.exit")).append(' ').append(listener.exitCode);
        }
        return builder.toString();
    }

    /**
     * Translation callback contract required by the formatter.
     */
    interface Translator {
        /**
         * Resolves a translation key with optional placeholders.
         *
         * @param key translation key
         * @param args optional placeholder values
         * @return formatted localized text
         */
        String tr(String key, Object... args);
    }

}
