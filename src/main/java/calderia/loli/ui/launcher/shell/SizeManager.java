package calderia.loli.ui.launcher.shell;

import java.util.EnumMap;
import java.util.Map;

import calderia.loli.minecraft.launch.options.WindowSize;

/**
 * The windowed size of each launcher window, kept here so the config file can save and restore
 * it.
 */
public final class SizeManager {
    private static final Map<Token, WindowSize> sizes = new EnumMap<>(Token.class);

    private SizeManager() {
    }

    public enum Token {
        MAIN(WindowSize.window(1180, 740)),
        CONSOLE(WindowSize.window(1120, 760));

        private final WindowSize defaultSize;

        Token(WindowSize defaultSize) {
            this.defaultSize = defaultSize;
        }
    }

    /** The stored size, or the token's default when none is stored. */
    public static synchronized WindowSize get(Token token) {
        return sizes.getOrDefault(token, token.defaultSize);
    }

    public static synchronized void set(Token token, WindowSize size) {
        sizes.put(token, size);
    }

    public static synchronized boolean has(Token token) {
        return sizes.containsKey(token);
    }
}
