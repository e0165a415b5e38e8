/*
 * Level filters for the console, each with a translated display name and a log4j intLevel
 * threshold.
 */
package calderia.loli.ui.launcher.console;

import calderia.loli.utils.Translation;

import org.apache.logging.log4j.Level;

public enum ConsoleLogFilter {
    ALL("ui.console.filter.all", Integer.MAX_VALUE),
    ERRORS("ui.console.filter.errors", Level.ERROR.intLevel()),
    WARNINGS("ui.console.filter.warnings", Level.WARN.intLevel()),
    INFO("ui.console.filter.info", Level.INFO.intLevel()),
    DEBUG("ui.console.filter.debug", Level.DEBUG.intLevel()),
    TRACE("ui.console.filter.trace", Level.TRACE.intLevel());

    private final String translationKey;
    private final int threshold;

    ConsoleLogFilter(String translationKey, int threshold) {
        this.translationKey = translationKey;
        this.threshold = threshold;
    }

    /**
     * A lower log4j intLevel means more severe, so a filter accepts its own level and anything
     * more severe: WARNINGS accepts FATAL, ERROR and WARN but not INFO. ALL and a null level
     * always pass.
     */
    public boolean accepts(Level level) {
        if (this == ALL || level == null) {
            return true;
        }
        return level.intLevel() <= threshold;
    }

    @Override
    public String toString() {
        return Translation.get(translationKey);
    }
}
