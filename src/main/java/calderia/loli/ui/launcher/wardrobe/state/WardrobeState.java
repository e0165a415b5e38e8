package calderia.loli.ui.launcher.wardrobe.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import calderia.loli.ui.launcher.wardrobe.card.SkinCardImages;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobePreviewCanvas;

/**
 * Shared wardrobe state, changed on the FX thread only. The nodes stay null until
 * WardrobeUiController.buildOverview assigns them.
 */
public final class WardrobeState {
    /** Built-in skins. */
    public final List<SkinPreset> skins = new ArrayList<>();
    /** The signed-in account's uploaded skins; also read by the equip thread. */
    public final List<SkinPreset> remoteSkins = new CopyOnWriteArrayList<>();
    /** Textures by skin id. */
    public final Map<String, Image> imageCache = new HashMap<>();
    /** Card images by "id:slim" / "id:classic". */
    public final Map<String, SkinCardImages> cardPreviewCache = new HashMap<>();
    public String activeRemoteSkinId;
    /** The skin the wardrobe shows as selected; set before the backend confirms an equip. */
    public String resolvedSkinId;
    /** The model the preview draws. */
    public boolean slimModel;
    /** The skin last put on the preview. */
    public SkinPreset previewSkin;

    public FlowPane savedGrid;
    public FlowPane defaultGrid;
    public WardrobePreviewCanvas preview;
    public AnchorPane classicButton;
    public AnchorPane slimButton;
    public Label statusLabel;
}
