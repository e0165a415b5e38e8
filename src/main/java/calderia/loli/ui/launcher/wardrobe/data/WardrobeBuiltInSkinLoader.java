/*
 * Reads each skin texture in a fixed list of bundled skins from the classpath and detects its
 * classic or slim model from the pixels. Each one becomes a non-custom SkinPreset with a
 * translated name and the resource URL as its texture, paired with the decoded image. Failures are
 * logged and skipped per skin, so the returned list keeps the fixed order but may be shorter or
 * empty.
 */
package calderia.loli.ui.launcher.wardrobe.data;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the skins bundled as resources; the model (classic or slim) is read from each texture.
 */
public final class WardrobeBuiltInSkinLoader {
    private static final Logger logger = LogManager.getLogger(WardrobeBuiltInSkinLoader.class);
    private static final String RESOURCE_ROOT = "assets/textures/skins/";
    private static final List<String> SKIN_IDS = List.of("ember", "moss", "frost", "dusk");

    private final Host host;

    public WardrobeBuiltInSkinLoader(Host host) {
        this.host = host;
    }

    /**
     * A missing or unreadable texture is skipped.
     */
    public List<BuiltInSkin> load() {
        List<BuiltInSkin> loaded = new ArrayList<>();
        for (String id : SKIN_IDS) {
            // The lookup goes through the class loader, so the path is relative to the classpath
            // root, for example assets/textures/skins/ember.png.
            URL resource = WardrobeBuiltInSkinLoader.class.getClassLoader().getResource(RESOURCE_ROOT + id + ".png");
            if (resource == null) {
                logger.warn("Built-in skin {} is missing.", id);
                continue;
            }
            try (InputStream stream = resource.openStream()) {
                Image image = new Image(stream);
                if (image.isError()) {
                    // An Image built from a stream reports decode errors through isError instead
                    // of throwing. Rethrowing sends them down the same log-and-skip path as I/O
                    // failures.
                    throw image.getException();
                }
                boolean slim = WardrobeSkinModelDetector.detectSlimModel(image);
                String name = host.tr("ui.wardrobe.skin." + id);
                loaded.add(new BuiltInSkin(new SkinPreset(id, name, resource.toExternalForm(), null, slim, false), image));
            } catch (Exception e) {
                logger.warn("Failed to load built-in skin {}: {}", id, e.getMessage());
            }
        }
        return loaded;
    }

    public record BuiltInSkin(SkinPreset preset, Image image) {
    }

    public interface Host extends TranslationProvider {
    }
}
