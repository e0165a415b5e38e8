/*
 * Gives the launch flow a single object that reaches the backend, the modpack synchronizer, the
 * loader installer, authlib-injector and the game launcher, each method forwarding to one static
 * call or editing launch settings. The class holds no fields of its own. The
 * LoaderInstallationResult from ensureRuntimeInstalled is needed by both applyRuntimeOptions and
 * buildRuntimeProfile, so installation comes before either. applyGlobalLaunchContext writes static
 * Launcher fields, which makes its effect process-wide rather than per instance.
 */
package calderia.loli.launcher.launch;

import java.util.function.Consumer;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.AuthlibInjectorManager;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.QuickPlay;
import calderia.loli.utils.containers.Switchable;

public final class LaunchPipelineCoordinator {
    public Account refreshAccountAccess(Account account) throws Exception {
        return LauncherBackendClient.refreshAccount(account);
    }

    public ModpackSynchronizer.BuildStatus inspectBuildStatus() throws Exception {
        return ModpackSynchronizer.inspectBuildStatus();
    }

    public ModpackSynchronizer.SyncSummary syncBuild(Consumer<String> progressConsumer) throws Exception {
        return ModpackSynchronizer.sync(progressConsumer);
    }

    public void prepareRuntime(Consumer<String> progressConsumer) throws Exception {
        ModpackSynchronizer.prepareRuntime(progressConsumer);
    }

    /**
     * The backend returns a session object that is turned back into an Account, keeping the
     * identifier of the account passed in.
     */
    public Account refreshLauncherSession(Account account) throws Exception {
        return LauncherBackendClient.refreshLauncherSession(account).toAccount(account.identifier());
    }

    public LoaderInstallationResult ensureRuntimeInstalled(JavaRuntime preferredRuntime, Consumer<String> progressConsumer) throws Exception {
        return LoaderRuntimeInstaller.ensureInstalled(preferredRuntime, progressConsumer);
    }

    /**
     * Mutates the given options in place: the game directory is pinned to the standard root, quick
     * play is cleared, and the Java runtime becomes the one the installer chose, with each set
     * field marked enabled.
     */
    public void applyRuntimeOptions(LaunchOptions options, LoaderInstallationResult installation) {
        options.gameDir.set(new MinecraftDirectory(FileSettings.standardRoot));
        options.gameDir.enabled = true;
        options.quickPlay = QuickPlay.none();
        options.javaRuntime.set(installation.runtime());
        options.javaRuntime.enabled = true;
    }

    /**
     * The profile's version comes from the installed version id and its name from the runtime
     * target, while its own options are a copy of the defaults wrapped as disabled.
     */
    public Profile buildRuntimeProfile(LoaderInstallationResult installation) {
        Version version = Version.of(installation.installedVersionId());
        return Profile.of(
                LauncherBranding.buildLaunchTargetName(installation.runtimeTarget()),
                "assets/textures/warlords_icon.png",
                version,
                Switchable.ofDisabled(LaunchOptions.copyOf(LaunchOptions.defaultOptions))
        );
    }

    /**
     * Only Yggdrasil accounts trigger the authlib-injector step; any other user type returns
     * without doing anything.
     */
    public void ensureAuthlibInjector(Account account, Consumer<String> progressConsumer) throws Exception {
        if (account.userType() == Account.UserType.YGGDRASIL)
            AuthlibInjectorManager.ensurePresent(progressConsumer);
    }

    /**
     * Only the account's identifier is stored, not the Account object, and both assignments
     * replace whatever an earlier call left in the static fields.
     */
    public void applyGlobalLaunchContext(LaunchOptions options, Account account) {
        Launcher.options = options;
        Launcher.account = account.identifier();
    }

    public ProcessListener launch(Profile runtimeProfile) throws Exception {
        return Launcher.launch(runtimeProfile);
    }
}
