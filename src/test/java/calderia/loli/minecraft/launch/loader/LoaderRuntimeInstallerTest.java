/*
 * Checks how LoaderRuntimeInstaller picks a Java runtime for a required feature version, and how
 * it reads the loader target from system properties. The runtime choice keeps the preferred
 * runtime only when it is new enough; otherwise the result matches what the runtime collection
 * offers for that version.
 */
package calderia.loli.minecraft.launch.loader;

import java.io.File;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Platform;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoaderRuntimeInstallerTest {
    @Test
    void choosesThePreferredRuntimeOnlyWhenItMeetsTheRequiredVersion() {
        JavaRuntime java17 = new JavaRuntime(new File("/nowhere/java17/bin/java"), Runtime.Version.parse("17.0.2"), Platform.current);
        // The preferred runtime is returned as is when it meets 17, although its path does not
        // exist.
        assertSame(java17, LoaderRuntimeInstaller.chooseRuntime(17, java17));
        // 17 is below 21, so the preferred runtime is passed over.
        JavaRuntime chosen = LoaderRuntimeInstaller.chooseRuntime(21, java17);
        assertNotSame(java17, chosen);
        assertEquals(JavaRuntime.Collection.getOne(21, null), chosen);
    }

    @Test
    void readsTheTargetFromSettings() {
        try {
            // Both properties are cleared in finally, so later tests read the defaults.
            System.setProperty("wlauncher.loader", "Forge");
            System.setProperty("loli.forge.version", "52.0.1");
            LoaderRuntimeTarget forge = LoaderRuntimeInstaller.currentTarget();
            assertEquals(GameLoader.FORGE, forge.loader());
            assertEquals("52.0.1", forge.loaderVersion());
            // The Forge target built from properties has no installed version id.
            assertNull(forge.installedVersionId());
            // The summary joins the game version and the loader with its version, separated by a
            // middle dot.
            assertEquals("Minecraft 1.21.1 · Forge 52.0.1", LauncherBranding.buildProfileSummary(forge));
            System.setProperty("wlauncher.loader", "unknown");
            // An unknown loader name falls back to the NEOFORGE target, with its loader version
            // and installed id filled in.
            assertEquals(new LoaderRuntimeTarget("1.21.1", GameLoader.NEOFORGE, "21.1.228", "neoforge-21.1.228"), LoaderRuntimeInstaller.currentTarget());
        } finally {
            System.clearProperty("wlauncher.loader");
            System.clearProperty("loli.forge.version");
        }
    }
}
