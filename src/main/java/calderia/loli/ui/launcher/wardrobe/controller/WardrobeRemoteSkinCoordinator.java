package calderia.loli.ui.launcher.wardrobe.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.scene.image.Image;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

/**
 * Turns the account's remote skins into presets and keeps one remote copy per built-in skin. A
 * copy is uploaded under the display name {@value #BUILT_IN_PREFIX} + the built-in id.
 */
public final class WardrobeRemoteSkinCoordinator {
    private static final String BUILT_IN_PREFIX = "builtin:";

    private final WardrobeState state;
    private final TranslationProvider translations;
    private final ExceptionSummaryProvider exceptionSummaries;
    private final BiConsumer<String, Boolean> statusSetter;
    private final BiConsumer<String, Boolean> remoteRefresher;

    public WardrobeRemoteSkinCoordinator(WardrobeState state,
                                         TranslationProvider translations,
                                         ExceptionSummaryProvider exceptionSummaries,
                                         BiConsumer<String, Boolean> statusSetter,
                                         BiConsumer<String, Boolean> remoteRefresher) {
        this.state = state;
        this.translations = translations;
        this.exceptionSummaries = exceptionSummaries;
        this.statusSetter = statusSetter;
        this.remoteRefresher = remoteRefresher;
    }

    /**
     * Blocking (run off the FX thread): the remote list as custom presets, the active id and the
     * textures, loaded here so the cards need no network. A texture that fails is reported on the
     * status line and left out.
     */
    RemoteSkins fetchRemoteSkins(Account account) throws IOException {
        List<RemoteSkin> remote = LauncherBackendClient.getSkins(account);
        Map<String, Image> textures = new HashMap<>();
        String activeId = null;
        for (RemoteSkin skin : remote) {
            if (skin.active()) {
                activeId = skin.id();
            }
            Image texture = new Image(skin.textureUrl(), false);
            if (texture.isError()) {
                String message = translations.tr("ui.wardrobe.status.texture_failed", skin.displayName(),
                        exceptionSummaries.summarizeException(texture.getException()));
                Platform.runLater(() -> statusSetter.accept(message, true));
            } else {
                textures.put(skin.id(), texture);
            }
        }
        List<SkinPreset> presets = remote.stream()
                .map(skin -> new SkinPreset(skin.id(), skin.displayName(), skin.textureUrl(), null, skin.slim(), true))
                .toList();
        return new RemoteSkins(presets, activeId, textures);
    }

    public boolean isBuiltInRemoteSkin(SkinPreset skin) {
        return skin != null && skin.custom() && skin.name() != null && skin.name().startsWith(BUILT_IN_PREFIX);
    }

    /**
     * The built-in skin a remote copy stands for, or null.
     */
    SkinPreset builtInSkinFor(SkinPreset remote) {
        if (!isBuiltInRemoteSkin(remote)) {
            return null;
        }
        String id = remote.name().substring(BUILT_IN_PREFIX.length());
        return state.skins.stream().filter(skin -> skin.id().equals(id) && skin.slim() == remote.slim()).findFirst().orElse(null);
    }

    /**
     * Blocking: activates the account's copy of the built-in skin, uploading it first when there is
     * none yet. When activating a fresh upload fails, the remote list is refreshed so the next try
     * finds the copy instead of uploading again.
     */
    public void applyBuiltInSkin(Account account, SkinPreset skin) throws IOException {
        String copyId = state.remoteSkins.stream()
                .filter(remote -> skin.equals(builtInSkinFor(remote)))
                .map(SkinPreset::id)
                .findFirst().orElse(null);
        if (copyId != null) {
            LauncherBackendClient.activateSkin(account, copyId);
            return;
        }
        byte[] texture;
        try (InputStream stream = URI.create(skin.textureUrl()).toURL().openStream()) {
            texture = stream.readAllBytes();
        }
        RemoteSkin uploaded = LauncherBackendClient.uploadSkin(account, BUILT_IN_PREFIX + skin.id(), skin.slim(), texture, skin.id() + ".png");
        try {
            LauncherBackendClient.activateSkin(account, uploaded.id());
        } catch (IOException e) {
            Platform.runLater(() -> remoteRefresher.accept(null, false));
            throw e;
        }
    }

    record RemoteSkins(List<SkinPreset> skins, String activeSkinId, Map<String, Image> textures) {
    }
}
