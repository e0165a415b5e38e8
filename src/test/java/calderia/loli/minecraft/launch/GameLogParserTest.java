/*
 * Feeds a game log line by line into a GameLogParser and checks what it returns. The parser
 * returns a Log once a Log4j XML event closes or a plain line arrives, and null for lines inside
 * an open event. CDATA sections may span lines, and an event's message and throwable are joined
 * into its raw text.
 */
package calderia.loli.minecraft.launch;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import calderia.loli.minecraft.client.version.Version;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GameLogParserTest {
    @Test
    void parsesLog4jEventsAroundPlainLines() {
        GameLogParser parser = new GameLogParser();
        List<String> lines = List.of(
                "<log4j:Event logger=\"A\" timestamp=\"1700000000000\" level=\"WARN\" thread=\"Render thread\">",
                "  <log4j:Message><![CDATA[first",
                "second]]></log4j:Message>",
                "</log4j:Event>",
                "plain <line>",
                "<log4j:Event logger=\"B\" timestamp=\"x\" level=\"ERROR\" thread=\"main\">",
                "  <log4j:Message><![CDATA[boom]]></log4j:Message>",
                "  <log4j:Throwable><![CDATA[java.lang.IllegalStateException",
                "\tat A.b(A.java:1)",
                "]]></log4j:Throwable>",
                "</log4j:Event>");
        // Nulls from lines inside open events are dropped, so the eleven lines give three logs:
        // two events and one plain line.
        List<Version.Logging.Log> logs = lines.stream().map(parser::accept).filter(Objects::nonNull).toList();

        assertEquals(3, logs.size());
        // The CDATA lines are joined with a newline, and the timestamp in milliseconds becomes the
        // Date.
        assertEquals(new Version.Logging.Log(Level.WARN, "Render thread", new Date(1700000000000L), "first\nsecond", "first\nsecond"), logs.get(0));
        // A plain line, even one with angle brackets, gives a log with no level and no message,
        // its text kept as raw.
        assertNull(logs.get(1).level());
        assertNull(logs.get(1).message());
        assertEquals("plain <line>", logs.get(1).raw());
        // The event is still read although its timestamp "x" is not a number.
        assertEquals(Level.ERROR, logs.get(2).level());
        assertEquals("boom", logs.get(2).message());
        // Raw is the message, a newline, then the throwable text without the newline that preceded
        // the closing CDATA.
        assertEquals("boom\njava.lang.IllegalStateException\n\tat A.b(A.java:1)", logs.get(2).raw());
    }
}
