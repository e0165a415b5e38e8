/*
 * Holds the launcher's four version numbers as compile-time constants and joins them into one
 * dotted version string.
 */
package calderia.loli.launcher.app

/** Launcher-owned version information. */
object LauncherBuildInfo {
    const val versionBranch = 0
    const val versionMinor = 5
    const val versionBuild = 6
    const val versionPatch = 19
    const val versionString = "$versionBranch.$versionMinor.$versionBuild.$versionPatch"
}
