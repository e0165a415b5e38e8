package calderia.loli.ui.launcher.callbacks;

/**
 * Looks up a UI text by key, formatting it with the arguments when any are given.
 */
@FunctionalInterface
public interface TranslationProvider {
    String tr(String key, Object... args);
}
