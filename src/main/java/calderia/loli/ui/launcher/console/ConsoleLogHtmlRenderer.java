/*
 * Turns a list of log lines into a complete HTML page for the console WebView. Each line becomes a
 * div with a colour class for its level, a prefix giving its index, time and thread, and the
 * message with query matches wrapped in mark tags. All log text is HTML-escaped, and a null or
 * empty list yields a single empty-state div with the given text.
 */
package calderia.loli.ui.launcher.console;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import calderia.loli.minecraft.client.version.Version;

import org.apache.logging.log4j.Level;

public final class ConsoleLogHtmlRenderer {

    /**
     * Formats only hours, minutes and seconds, so the date is dropped.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public String render(List<Version.Logging.Log> logs, String query, String emptyText) {
        String normalizedQuery = query == null ? "" : query;
        StringBuilder html = new StringBuilder(8192);
        html.append("""
<!DOCTYPE html>
<html>
<head>
  <meta charset="utf-8">
  <style>
    html, body {
      margin: 0;
      padding: 0;
      background: rgba(18,14,10,0.94);
      color: #F1E8D6;
      font-family: "JetBrains Mono", "Cascadia Mono", Consolas, monospace;
      font-size: 12px;
    }
    body {
      padding: 12px 14px 18px 14px;
      user-select: text;
    }
    .empty {
      color: rgba(241,232,214,0.52);
      white-space: pre-wrap;
    }
    .line {
      white-space: pre-wrap;
      line-height: 1.45;
      margin: 0 0 3px 0;
    }
    .meta {
      color: #D0BF97;
    }
    .level-info { color: #F1E8D6; }
    .level-warn { color: #F1CF88; }
    .level-error { color: #F09682; }
    .level-debug { color: #9EC3D4; }
    .level-trace { color: #8CA7B0; }
    mark {
      background: rgba(255, 227, 143, 0.34);
      color: #FFF7E8;
      padding: 0;
    }
  </style>
</head>
<body>
""");

        if (logs == null || logs.isEmpty()) {
            html.append("<div class=\"empty\">")
                    .append(escapeHtml(emptyText))
                    .append("</div>");
        } else {
            // Numbering starts at 1 over the lines passed in, so after filtering the numbers are
            // positions in the filtered list, not in the session.
            int index = 0;
            for (Version.Logging.Log log : logs) {
                index++;
                // FATAL and ERROR share the error colour, and null or unknown levels use the info
                // colour.
                String lineClass = switch (levelLabel(log.level())) {
                    case "FATAL", "ERROR" -> "level-error";
                    case "WARN" -> "level-warn";
                    case "DEBUG" -> "level-debug";
                    case "TRACE" -> "level-trace";
                    default -> "level-info";
                };
                String meta = "%04d  %s  [%s] ".formatted(
                        index,
                        timeFormat.format(log.timestamp()),
                        escapeHtml(log.thread() == null || log.thread().isBlank() ? "game" : log.thread())
                );
                html.append("<div class=\"line ")
                        .append(lineClass)
                        .append("\">")
                        .append("<span class=\"meta\">")
                        .append(meta)
                        .append("</span>")
                        .append(highlightHtml(renderedMessage(log), normalizedQuery))
                        .append("</div>");
            }
        }

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Matches ignore case, do not overlap and keep the original casing inside each mark, so "Hello
     * hello" with query "hello" gives <mark>Hello</mark> <mark>hello</mark>. A null or blank query
     * only escapes the text.
     */
    private String highlightHtml(String text, String query) {
        if (text == null || text.isEmpty() || query == null || query.isBlank()) {
            return escapeHtml(text);
        }

        // Matching runs on the raw text and each slice is escaped after, so a mark never splits
        // an entity such as "&quot;".
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        StringBuilder highlighted = new StringBuilder(text.length() + 32);
        int start = 0;
        int hit;

        while ((hit = lowerText.indexOf(lowerQuery, start)) >= 0) {
            if (hit > start) {
                highlighted.append(escapeHtml(text.substring(start, hit)));
            }
            highlighted.append("<mark>")
                    .append(escapeHtml(text.substring(hit, hit + lowerQuery.length())))
                    .append("</mark>");
            // The search resumes after the whole match, so "aaa" with query "aa" marks the first
            // two letters and leaves the last one as plain text.
            start = hit + lowerQuery.length();
        }

        if (start < text.length()) {
            highlighted.append(escapeHtml(text.substring(start)));
        }
        return highlighted.toString();
    }

    /**
     * The ampersand is replaced first so that the entities added by later replacements are not
     * escaped again; null and empty input give an empty string.
     */
    private String escapeHtml(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Uses the raw line, falling back to the parsed message when the raw line is null or blank.
     */
    private String renderedMessage(Version.Logging.Log log) {
        if (log == null) {
            return "";
        }
        if (log.raw() != null && !log.raw().isBlank()) {
            return log.raw();
        }
        return log.message() == null ? "" : log.message();
    }

    private String levelLabel(Level level) {
        if (level == null) {
            return "INFO";
        }
        return switch (level.name()) {
            case "FATAL" -> "FATAL";
            case "ERROR" -> "ERROR";
            case "WARN" -> "WARN";
            case "DEBUG" -> "DEBUG";
            case "TRACE" -> "TRACE";
            default -> "INFO";
        };
    }
}
