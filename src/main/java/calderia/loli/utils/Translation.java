/*
 * Loads the English texts once, at class initialisation, from a UTF-8 properties file on the
 * classpath and looks keys up in it. A missing resource or a read error, logged as a warning,
 * leaves the table empty, so every lookup then returns its key. The formatting overload runs
 * String.format with Locale.ROOT and falls back to the unformatted text when pattern and arguments
 * don't fit.
 */
package calderia.loli.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The launcher's English texts, read once from {@value #RESOURCE}. A missing key gives the key.
 */
public final class Translation {
    private static final Logger logger = LogManager.getLogger(Translation.class);
    private static final String RESOURCE = "assets/lang/en_us.properties";
    /**
     * Declared after logger and RESOURCE because static fields initialise in order and load uses
     * both.
     */
    private static final Properties texts = load();

    private Translation() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream stream = Translation.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (stream != null) {
                // Wrapped in a UTF-8 reader because Properties.load on a bare stream would read
                // ISO-8859-1.
                properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.warn("Failed to read texts {}: {}", RESOURCE, e.getMessage());
        }
        return properties;
    }

    public static String get(String key) {
        return texts.getProperty(key, key);
    }

    public static String get(String key, Object... args) {
        String text = get(key);
        try {
            // Locale.ROOT keeps output independent of the user's locale: "%d of %d" with 3 and 5
            // gives "3 of 5".
            return String.format(Locale.ROOT, text, args);
        } catch (IllegalFormatException e) {
            // A malformed pattern or a wrong argument type gives the raw text instead of an
            // exception.
            return text;
        }
    }
}
