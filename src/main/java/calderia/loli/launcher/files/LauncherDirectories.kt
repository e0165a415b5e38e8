/*
 * Resolves the launcher's directory tree as path values computed once when the object is first
 * initialised, without creating anything on disk. Platform roots come first, then the launcher
 * roots under them, then subfolders and config files. Because Kotlin initialises these properties
 * in declaration order, each root must stay above the properties that build on it.
 */
package calderia.loli.launcher.files

import calderia.loli.utils.Platform
import java.io.File

/**
 * Canonical launcher-owned directory layout.
 *
 * This object is passive: it does not create directories during static init and does not
 * reference Swing/JavaFX/events. Any failure to resolve an OS root falls back to the current
 * working directory.
 */
object LauncherDirectories {
    @JvmField
    val roamingDataRoot: File = try {
        when (Platform.current.operatingSystem()) {
            // When AppData is unset, getenv returns null and File(null) throws
            // NullPointerException, so the catch falls back to the working directory.
            Platform.OperatingSystem.WINDOWS -> File(System.getenv("AppData"))
            Platform.OperatingSystem.MACOS -> File(System.getProperty("user.home"), "Library/Application Support")
            Platform.OperatingSystem.LINUX -> File(System.getProperty("user.home"), ".config")
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }

    @JvmField
    val localDataRoot: File = try {
        when (Platform.current.operatingSystem()) {
            // The elvis chain tries LocalAppData, then AppData, then "." so that a missing
            // variable never reaches File as null.
            Platform.OperatingSystem.WINDOWS -> File(System.getenv("LocalAppData") ?: System.getenv("AppData") ?: ".")
            Platform.OperatingSystem.MACOS -> File(System.getProperty("user.home"), "Library/Application Support")
            Platform.OperatingSystem.LINUX -> File(System.getProperty("user.home"), ".local/share")
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }

    @JvmField
    val launcherRoot: File = try {
        when (Platform.current.operatingSystem()) {
            // Windows and macOS use "WLauncher" and Linux uses "wlauncher"; an unknown OS uses "."
            // itself rather than a folder under the root. With home /home/u on Linux, this
            // resolves to /home/u/.config/wlauncher.
            Platform.OperatingSystem.WINDOWS,
            Platform.OperatingSystem.MACOS -> File(roamingDataRoot, "WLauncher")
            Platform.OperatingSystem.LINUX -> File(roamingDataRoot, "wlauncher")
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }

    @JvmField
    val localLauncherRoot: File = try {
        when (Platform.current.operatingSystem()) {
            Platform.OperatingSystem.WINDOWS,
            Platform.OperatingSystem.MACOS -> File(localDataRoot, "WLauncher")
            Platform.OperatingSystem.LINUX -> File(localDataRoot, "wlauncher")
            else -> File(".")
        }
    } catch (e: Exception) {
        File(".")
    }

    /**
     * Game and shared data sit under the roaming root, while cache and runtime sit under the local
     * root; on macOS both roots are the same folder.
     */
    @JvmField
    val gameDataRoot: File = File(launcherRoot, "game data")

    @JvmField
    val sharedDataRoot: File = File(launcherRoot, "shared data")

    @JvmField
    val cacheRoot: File = File(localLauncherRoot, "cache")

    @JvmField
    val downloadCacheRoot: File = File(cacheRoot, "downloads")

    @JvmField
    val runtimeRoot: File = File(localLauncherRoot, "runtime")

    /**
     * This path is relative, so it resolves against whatever the process's working directory is
     * when it is used.
     */
    @JvmField
    val legacyWorkingRoot: File = File("data")

    @JvmField
    val legacyLocalWorkingRoot: File = File(localLauncherRoot, "data")

    @JvmField
    val legacyWorkingRoots: Array<File> = arrayOf(legacyWorkingRoot, legacyLocalWorkingRoot)

    /**
     * This is the same File as sharedDataRoot, so the three config files below live in "shared
     * data".
     */
    @JvmField
    val workingRoot: File = sharedDataRoot

    @JvmField
    val config: File = File(workingRoot, "config.nbt")

    @JvmField
    val configBackup: File = File(workingRoot, "config.bak.nbt")

    @JvmField
    val configRecovery: File = File(workingRoot, "config.recovery.nbt")
}
