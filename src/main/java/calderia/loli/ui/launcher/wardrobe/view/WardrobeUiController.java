/*
 * Builds the wardrobe page's node tree and stores the preview canvas, the two model buttons, the
 * status label and both card grids in the shared WardrobeState, where the rest of the wardrobe
 * code reaches them; all behaviour beyond layout and styling is delegated to the Host.
 * buildOverview has to run first: refreshGridLayout returns early until gridScroll exists,
 * resetPreviewToDefault until state.preview exists, and markSelected skips null buttons. Model
 * button clicks go to Host.setModelType, and a width listener on the scroll area re-wraps the
 * grids on every resize. Only at its end does buildOverview ask the host to refresh the selection
 * and populate the cards.
 */
package calderia.loli.ui.launcher.wardrobe.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardStyles;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobePreviewCanvas;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

/**
 * Builds the wardrobe page: the preview with the classic/slim buttons and the status line on the
 * left, the saved and the default card grids on the right.
 */
public final class WardrobeUiController {
    /**
     * Used both as each grid's horizontal and vertical gap and in the column arithmetic of
     * refreshGridLayout, so the FlowPane gap and that arithmetic always agree.
     */
    private static final double GRID_GAP = 12;

    private final Host host;
    private final WardrobeState state;
    private final double previewWidth;
    private final double previewHeight;
    private final int cardWidth;
    private final int cardHeight;
    /**
     * Assigned only in buildOverview; while it is null, refreshGridLayout treats the page as not
     * built and does nothing.
     */
    private ScrollPane gridScroll;

    public WardrobeUiController(Host host, WardrobeState state, double previewWidth, double previewHeight, int cardWidth, int cardHeight) {
        this.host = host;
        this.state = state;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
    }

    public Parent buildOverview() {
        var ui = host.uiKit();
        // A new canvas is stored in the shared state on each build. The frame's 10 px padding on
        // every side is why the frame, the status label and the column all use previewWidth + 20.
        state.preview = new WardrobePreviewCanvas(previewWidth, previewHeight, true, true);
        StackPane previewFrame = new StackPane(state.preview);
        previewFrame.setPadding(new Insets(10));
        previewFrame.setStyle(WardrobeCardStyles.cardStyle(false, false));
        previewFrame.setMaxSize(previewWidth + 20, previewHeight + 20);

        // Two buttons plus the 8 px row gap fill the preview width exactly: previewWidth 300 gives
        // 300 / 2 - 4 = 146 px buttons, and 146 * 2 + 8 = 300.
        int buttonWidth = (int) (previewWidth / 2) - 4;
        // A click only hands the wanted model to the host; the buttons' opacity changes only
        // through refreshModelTypeButtons.
        state.classicButton = LauncherButtons.textButton(UISettings.colorStyle.current().simple, buttonWidth, 38,
                host.tr("ui.wardrobe.model.classic"), UISettings.fontStyle.title, event -> host.setModelType(false));
        state.slimButton = LauncherButtons.textButton(UISettings.colorStyle.current().simple, buttonWidth, 38,
                host.tr("ui.wardrobe.model.slim"), UISettings.fontStyle.title, event -> host.setModelType(true));
        HBox modelRow = new HBox(8, state.classicButton, state.slimButton);
        modelRow.setAlignment(Pos.CENTER);

        state.statusLabel = ui.messageLabel();
        state.statusLabel.setMaxWidth(previewWidth + 20);
        VBox previewColumn = new VBox(12, previewFrame, modelRow, ui.secondaryLabel(host.tr("ui.wardrobe.preview.hint")), state.statusLabel);
        previewColumn.setMaxWidth(previewWidth + 20);
        // Min and max are equal so the preview column keeps its width, and the grids' scroll area,
        // set to grow, takes all remaining space.
        previewColumn.setMinWidth(previewWidth + 20);

        state.savedGrid = grid();
        state.defaultGrid = grid();
        VBox cards = new VBox(10, ui.sectionLabel(host.tr("ui.wardrobe.saved")), state.savedGrid,
                ui.sectionLabel(host.tr("ui.wardrobe.default")), state.defaultGrid);
        cards.setPadding(new Insets(0, 4, 8, 0));
        gridScroll = host.pageChrome().scroll(cards);
        // Each change of the scroll area's width recomputes the column count for both grids.
        gridScroll.widthProperty().addListener((obs, old, value) -> refreshGridLayout());
        HBox.setHgrow(gridScroll, Priority.ALWAYS);

        HBox overview = new HBox(20, previewColumn, gridScroll);
        // Runs last, when every node field of the state has been assigned, so these host callbacks
        // find the grids, preview, buttons and label in place.
        host.refreshSelection();
        host.populateCards();
        return overview;
    }

    private FlowPane grid() {
        FlowPane grid = new FlowPane(GRID_GAP, GRID_GAP);
        grid.setAlignment(Pos.TOP_LEFT);
        return grid;
    }

    /**
     * Wraps both grids at as many whole card columns as the scroll area holds.
     */
    public void refreshGridLayout() {
        if (gridScroll == null) {
            return;
        }
        // The viewport width leaves out a vertical scrollbar; while the viewport has not been laid
        // out it is 0, so the control's own width is used instead.
        double width = gridScroll.getViewportBounds().getWidth() > 0 ? gridScroll.getViewportBounds().getWidth() : gridScroll.getWidth();
        // n cards fit when n * cardWidth + (n - 1) * gap <= width - 4, which gives n <= (width - 4
        // + gap) / (cardWidth + gap); the 4 matches the cards box's right padding. Example: width
        // 700, cards 160, gap 12 gives 708 / 172 = 4.1, so 4 columns. The result is at least 1
        // even when the area is narrower than one card.
        int columns = Math.max(1, (int) ((width - 4 + GRID_GAP) / (cardWidth + GRID_GAP)));
        // The wrap length is exactly the width of that many cards and gaps: 4 * 172 - 12 = 676, so
        // a fifth card wraps to the next row.
        double wrap = columns * (cardWidth + GRID_GAP) - GRID_GAP;
        for (FlowPane grid : new FlowPane[]{state.savedGrid, state.defaultGrid}) {
            grid.setPrefWrapLength(wrap);
            // Keeps each grid at least one card tall, even with no cards in it.
            grid.setMinHeight(cardHeight);
            grid.requestLayout();
        }
    }

    /**
     * The chosen model's button is shown at full strength, the other dimmed.
     */
    public void refreshModelTypeButtons() {
        // The two buttons always show opposite states, both derived from state.slimModel, so call
        // this after changing slimModel.
        markSelected(state.classicButton, !state.slimModel);
        markSelected(state.slimButton, state.slimModel);
    }

    private void markSelected(AnchorPane button, boolean selected) {
        if (button != null) {
            button.setOpacity(selected ? 1.0 : 0.55);
        }
    }

    public void setStatus(String text, boolean error) {
        host.uiKit().setMessage(state.statusLabel, text, error);
    }

    /**
     * Turns and zooms the preview back to the front view and shows the selected skin again (an
     * import preview left on it is dropped).
     */
    public void resetPreviewToDefault() {
        if (state.preview == null) {
            return;
        }
        // Yaw and zoom are reset first; refreshSelection then puts the selected skin back on the
        // preview.
        state.preview.setYaw(WardrobePreviewCanvas.DEFAULT_YAW);
        state.preview.setZoom(WardrobePreviewCanvas.DEFAULT_ZOOM);
        host.refreshSelection();
    }

    /**
     * What the controller needs from outside: the UI kit and translated texts, the page chrome
     * that wraps the grids in a scroll area, and the three actions it triggers.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        PageChromeController pageChrome();

        void setModelType(boolean slim);

        void populateCards();

        void refreshSelection();
    }
}
