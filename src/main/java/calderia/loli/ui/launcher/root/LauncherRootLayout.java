package calderia.loli.ui.launcher.root;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

/**
 * Places the sidebar on the left at its fixed width and lets the content area fill the rest.
 */
final class LauncherRootLayout {
    private LauncherRootLayout() {
    }

    /**
     * The effective size is never smaller than the sidebar plus one pixel of content by one pixel.
     */
    static AppliedLayout apply(AnchorPane root, Region navigation, Region contentArea, int sidebarWidth, int width, int height) {
        int effectiveWidth = Math.max(width, sidebarWidth + 1);
        int effectiveHeight = Math.max(height, 1);
        root.setPrefSize(effectiveWidth, effectiveHeight);

        navigation.setPrefWidth(sidebarWidth);
        navigation.setMinWidth(sidebarWidth);
        navigation.setMaxWidth(sidebarWidth);
        AnchorPane.setTopAnchor(navigation, 0.0);
        AnchorPane.setBottomAnchor(navigation, 0.0);
        AnchorPane.setLeftAnchor(navigation, 0.0);

        // A zero minimum keeps a wide page from pushing the window wider.
        contentArea.setMinSize(0, 0);
        contentArea.setPrefSize(effectiveWidth - sidebarWidth, effectiveHeight);
        AnchorPane.setTopAnchor(contentArea, 0.0);
        AnchorPane.setBottomAnchor(contentArea, 0.0);
        AnchorPane.setLeftAnchor(contentArea, (double) sidebarWidth);
        AnchorPane.setRightAnchor(contentArea, 0.0);
        return new AppliedLayout(effectiveWidth, effectiveHeight);
    }

    record AppliedLayout(int effectiveWidth, int effectiveHeight) {
    }
}
