/*
 * Static facade over the launcher backend: each method forwards to a single helper (BackendConfig
 * for URLs, AuthApi for Discord sign-in and sessions, ReleaseApi, ModpackApi and RuntimeApi for
 * manifests, BackendHttpClient for downloads, SkinApi for skins, BackendAccountProperties for data
 * stored on an Account). It holds no state of its own, and IOExceptions from network calls pass
 * straight through to the caller.
 */
package calderia.loli.launcher.backend;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import calderia.loli.launcher.backend.auth.AuthApi;
import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.backend.auth.LauncherExchange;
import calderia.loli.launcher.backend.auth.LauncherUser;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.modpack.ModpackApi;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.backend.release.LauncherRelease;
import calderia.loli.launcher.backend.release.ReleaseApi;
import calderia.loli.launcher.backend.runtime.RuntimeApi;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.launcher.backend.skin.SkinApi;
import calderia.loli.minecraft.auth.Account;

public final class LauncherBackendClient {
    /**
     * Private constructor: the class only has static members and is never instantiated.
     */
    private LauncherBackendClient() {
    }

    /**
     * The URL getters read BackendConfig on every call and cache nothing here.
     */
    public static String backendBaseUrl() {
        return BackendConfig.backendBaseUrl();
    }

    public static String yggdrasilRootUrl() {
        return BackendConfig.yggdrasilRootUrl();
    }

    public static String authlibInjectorUrl() {
        return BackendConfig.authlibInjectorUrl();
    }

    /**
     * The redirect URI is URL-encoded into the authorize query string.
     */
    public static String launcherDiscordAuthorizeUrl(String redirectUri) {
        return AuthApi.launcherDiscordAuthorizeUrl(redirectUri);
    }

    /**
     * Sends no web token, since the caller has no backend session yet; the code is posted as a
     * JSON body.
     */
    public static LauncherExchange exchangeDiscordLauncher(String exchangeCode) throws IOException {
        return AuthApi.exchangeDiscordLauncher(exchangeCode);
    }

    /**
     * This and the next two calls read the account's stored web token and fail before any request
     * is sent if it is blank.
     */
    public static LauncherExchange updateLauncherUsername(Account account, String username) throws IOException {
        return AuthApi.updateLauncherUsername(account, username);
    }

    public static LauncherUser getCurrentUser(Account account) throws IOException {
        return AuthApi.getCurrentUser(account);
    }

    public static LauncherExchange refreshLauncherSession(Account account) throws IOException {
        return AuthApi.refreshLauncherSession(account);
    }

    /**
     * Returns a new Account built from the backend's current user; the passed account is not the
     * one updated.
     */
    public static Account refreshAccount(Account account) throws IOException {
        return AuthApi.refreshAccount(account);
    }

    public static LauncherRelease getCurrentLauncherRelease() throws IOException {
        return ReleaseApi.getCurrentLauncherRelease();
    }

    public static ModpackManifest getModpackManifest() throws IOException {
        return ModpackApi.getModpackManifest();
    }

    public static RuntimeManifest getRuntimeManifest() throws IOException {
        return RuntimeApi.getRuntimeManifest();
    }

    /**
     * All four download overloads end in the list-and-consumer form: a single URL is wrapped with
     * List.of and a missing consumer is passed as null.
     */
    public static void downloadFile(String url, File destination) throws IOException {
        downloadFile(List.of(url), destination, null);
    }

    public static void downloadFile(String url, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        downloadFile(List.of(url), destination, progressConsumer);
    }

    public static void downloadFile(List<String> urls, File destination) throws IOException {
        downloadFile(urls, destination, null);
    }

    /**
     * The URL list is handed to BackendHttpClient unchanged.
     */
    public static void downloadFile(List<String> urls, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        BackendHttpClient.downloadFile(urls, destination, progressConsumer);
    }

    /**
     * True exactly when launchBlockedReason returns a blank string.
     */
    public static boolean hasLaunchAccess(Account account) {
        return AuthApi.hasLaunchAccess(account);
    }

    /**
     * Returns a short user-facing reason, or an empty string when launching is allowed.
     */
    public static String launchBlockedReason(Account account) {
        return AuthApi.launchBlockedReason(account);
    }

    public static List<RemoteSkin> getSkins(Account account) throws IOException {
        return SkinApi.getSkins(account);
    }

    public static RemoteSkin uploadSkin(Account account, String displayName, boolean slim, File file) throws IOException {
        return SkinApi.uploadSkin(account, displayName, slim, file);
    }

    public static RemoteSkin uploadSkin(Account account, String displayName, boolean slim, byte[] fileData, String fileName) throws IOException {
        return SkinApi.uploadSkin(account, displayName, slim, fileData, fileName);
    }

    public static RemoteSkin activateSkin(Account account, String skinId) throws IOException {
        return SkinApi.activateSkin(account, skinId);
    }

    public static void deleteSkin(Account account, String skinId) throws IOException {
        SkinApi.deleteSkin(account, skinId);
    }

    /**
     * The property readers below never return null; a missing value reads as an empty string.
     */
    public static boolean isLauncherManaged(Account account) {
        return BackendAccountProperties.isLauncherManaged(account);
    }

    public static String managedUserId(Account account) {
        return BackendAccountProperties.managedUserId(account);
    }

    public static String discordDisplayName(Account account) {
        return BackendAccountProperties.discordDisplayName(account);
    }

    public static boolean canChangeUsernameOnce(Account account) {
        return BackendAccountProperties.canChangeUsernameOnce(account);
    }

    /**
     * The suffix is turned into a full property key by BackendConfig, with a fallback to the
     * legacy key.
     */
    public static String accountProperty(Account account, String suffix) {
        return BackendAccountProperties.accountProperty(account, suffix);
    }
}
