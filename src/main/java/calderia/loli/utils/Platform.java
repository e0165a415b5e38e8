/*
 * Reads the running OS and CPU architecture from the os.name and os.arch system properties once,
 * when the class is initialised, and offers a classpath separator and a lower-case name such as
 * "linux-x64". OS detection tests substrings in a fixed order, so the first match decides;
 * architecture detection only matches exact, known aliases. current and system are the same
 * instance.
 */
package calderia.loli.utils;

import java.io.File;
import java.util.Locale;

/**
 * An operating system and architecture pair. {@link #current} and {@link #system} both describe the
 * running JVM.
 */
public record Platform(OperatingSystem operatingSystem, Architecture architecture) {
    public static final Platform current = new Platform(OperatingSystem.parse(System.getProperty("os.name", "")),
            Architecture.parse(System.getProperty("os.arch", "")));
    public static final Platform system = current;

    public String pathSeparator() {
        // Windows gets ";", macOS and Linux ":", and an unknown OS falls back to the running JVM's
        // own separator.
        return operatingSystem == OperatingSystem.WINDOWS ? ";" : operatingSystem == OperatingSystem.UNKNOWN ? File.pathSeparator : ":";
    }

    @Override
    public String toString() {
        // Enum names lower-cased and joined: WINDOWS with ARM64 gives "windows-arm64".
        return operatingSystem.name().toLowerCase(Locale.ROOT) + "-" + architecture.name().toLowerCase(Locale.ROOT);
    }

    public enum OperatingSystem {
        WINDOWS, MACOS, LINUX, UNKNOWN;

        public static OperatingSystem parse(String name) {
            String value = name.toLowerCase(Locale.ROOT);
            if (value.contains("win")) return WINDOWS;
            if (value.contains("mac")) return MACOS;
            if (value.contains("linux")) return LINUX;
            return UNKNOWN;
        }
    }

    public enum Architecture {
        /**
         * UNKNOWN reports 64 bits.
         */
        X86(32), X64(64), ARM32(32), ARM64(64), UNKNOWN(64);

        private final int bits;

        Architecture(int bits) {
            this.bits = bits;
        }

        public int bits() {
            return bits;
        }

        public static Architecture parse(String arch) {
            // Matching is exact after lower-casing, so an unlisted spelling such as "armv8" gives
            // UNKNOWN.
            return switch (arch.toLowerCase(Locale.ROOT)) {
                case "x86_64", "amd64", "x64" -> X64;
                case "x86", "i386", "i486", "i586", "i686" -> X86;
                case "aarch64", "arm64" -> ARM64;
                case "arm", "aarch32", "armv7l" -> ARM32;
                default -> UNKNOWN;
            };
        }
    }
}
