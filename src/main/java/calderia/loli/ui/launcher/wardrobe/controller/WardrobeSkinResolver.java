package calderia.loli.ui.launcher.wardrobe.controller;

import java.io.File;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

/**
 * Works out which skin the wardrobe shows as selected, loads textures and names skins.
 */
public final class WardrobeSkinResolver {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;

    public WardrobeSkinResolver(Host host, WardrobeState state, WardrobeRemoteSkinCoordinator remoteSkinCoordinator) {
        this.host = host;
        this.state = state;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
    }

    /**
     * The locally chosen skin, else the remote active one, else the first built-in skin. A remote
     * copy of a built-in skin resolves to that built-in skin. With no account, the first built-in.
     */
    public SkinPreset resolveWardrobeSkin(Account account) {
        if (account != null) {
            for (String id : new String[]{state.resolvedSkinId, state.activeRemoteSkinId}) {
                SkinPreset found = Stream.concat(state.remoteSkins.stream(), state.skins.stream())
                        .filter(skin -> skin.id().equals(id))
                        .findFirst().orElse(null);
                if (found != null) {
                    SkinPreset builtIn = remoteSkinCoordinator.builtInSkinFor(found);
                    return builtIn != null ? builtIn : found;
                }
            }
        }
        return state.skins.isEmpty() ? null : state.skins.getFirst();
    }

    /**
     * Cached by id, except skins read from a local file (the import preview), which may change.
     */
    public Image loadSkinImage(SkinPreset skin) {
        if (skin == null) {
            return null;
        }
        Image cached = state.imageCache.get(skin.id());
        if (cached != null) {
            return cached;
        }
        String source = skin.localPath() != null ? new File(skin.localPath()).toURI().toString() : skin.textureUrl();
        if (source == null) {
            return null;
        }
        Image image = new Image(source, false);
        if (skin.localPath() == null && !image.isError()) {
            state.imageCache.put(skin.id(), image);
        }
        return image;
    }

    public boolean resolveDetectedSlimModel(SkinPreset skin, Image texture) {
        return skin != null && skin.slim() || WardrobeSkinModelDetector.detectSlimModel(texture);
    }

    public String formatWardrobeSkinName(SkinPreset skin) {
        SkinPreset builtIn = remoteSkinCoordinator.builtInSkinFor(skin);
        if (builtIn != null) {
            return builtIn.name();
        }
        return skin == null || skin.name() == null || skin.name().isBlank() ? host.tr("ui.wardrobe.skin.default") : skin.name();
    }

    public interface Host extends TranslationProvider {
    }
}
