package calderia.loli.minecraft.launch;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calderia.loli.minecraft.client.version.Version;

import org.apache.logging.log4j.Level;

/**
 * Turns the game's output, one line at a time, into log entries: log4j XML events (which span
 * several lines) become parsed entries, any other line a raw one. One parser per stream.
 */
final class GameLogParser {
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern MESSAGE = Pattern.compile("<log4j:Message>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</log4j:Message>", Pattern.DOTALL);
    private static final Pattern THROWABLE = Pattern.compile("<log4j:Throwable>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</log4j:Throwable>", Pattern.DOTALL);

    private StringBuilder event;

    /**
     * Returns the finished entry, or null while an event is still open.
     */
    Version.Logging.Log accept(String line) {
        if (event == null && !line.contains("<log4j:Event")) {
            return new Version.Logging.Log(null, null, new Date(), null, line);
        }
        if (event == null) {
            event = new StringBuilder();
        }
        event.append(line).append('\n');
        if (!line.contains("</log4j:Event>")) {
            return null;
        }
        String text = event.toString();
        event = null;
        return parseEvent(text);
    }

    static Version.Logging.Log parseEvent(String text) {
        String head = text.substring(text.indexOf("<log4j:Event"), text.indexOf('>', text.indexOf("<log4j:Event")));
        String level = null, thread = null, timestamp = null;
        Matcher attribute = ATTRIBUTE.matcher(head);
        while (attribute.find()) {
            switch (attribute.group(1)) {
                case "level" -> level = attribute.group(2);
                case "thread" -> thread = attribute.group(2);
                case "timestamp" -> timestamp = attribute.group(2);
                default -> {
                }
            }
        }
        Matcher messageMatcher = MESSAGE.matcher(text);
        String message = messageMatcher.find() ? messageMatcher.group(1) : "";
        Matcher throwable = THROWABLE.matcher(text);
        // raw carries the text the console shows and searches, with any stack trace.
        String raw = throwable.find() ? message + "\n" + throwable.group(1).stripTrailing() : message;
        Date time;
        try {
            time = new Date(Long.parseLong(timestamp));
        } catch (NumberFormatException exception) {
            time = new Date();
        }
        return new Version.Logging.Log(Level.toLevel(level, Level.INFO), thread, time, message, raw);
    }
}
