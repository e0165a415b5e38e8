/*
 * Filters a session's log lines by level and by a case-insensitive substring search, keeping their
 * original order.
 */
package calderia.loli.ui.launcher.console;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import calderia.loli.minecraft.client.version.Version;

public final class ConsoleLogFilterEngine {

    /**
     * A line is kept only if the level filter accepts it and the query matches; the result is a
     * new list.
     */
    List<Version.Logging.Log> filterLogs(List<Version.Logging.Log> source, ConsoleLogFilter filter, String rawQuery) {
        String query = normalizeQuery(rawQuery);
        List<Version.Logging.Log> filtered = new ArrayList<>();
        for (Version.Logging.Log log : source) {
            if (!filter.accepts(log.level())) {
                continue;
            }
            if (!matchesSearch(log, query)) {
                continue;
            }
            filtered.add(log);
        }
        return filtered;
    }

    /**
     * Null becomes empty; the text is lowercased with Locale.ROOT and then trimmed.
     */
    public String normalizeQuery(String value) {
        return safeLower(value).trim();
    }

    /**
     * A blank query matches every line. Otherwise the query is searched for in the raw text, the
     * thread name and the level name, with nulls treated as empty, so "warn" matches WARN lines.
     */
    private boolean matchesSearch(Version.Logging.Log log, String query) {
        if (query.isBlank()) {
            return true;
        }
        if (safeLower(log.raw()).contains(query)) {
            return true;
        }
        if (safeLower(log.thread()).contains(query)) {
            return true;
        }
        return safeLower(log.level() == null ? "" : log.level().name()).contains(query);
    }

    private String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
