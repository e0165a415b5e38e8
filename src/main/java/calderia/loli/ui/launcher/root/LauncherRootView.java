/*
 * Owns the launcher's top-level node tree: an AnchorPane holding a sidebar VBox and a StackPane
 * content area. The constructor puts the brand at the top of the sidebar, and navigation buttons
 * added later follow it in call order. The content area starts with the shared backdrop, so page
 * views added afterwards stack above it. Sizing and positioning are delegated to
 * LauncherRootLayout.apply.
 */
package calderia.loli.ui.launcher.root;

import java.util.Collection;

import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import calderia.loli.ui.launcher.navigation.LauncherNavigationFactory;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.theme.LauncherTheme;

final class LauncherRootView {
    private final AnchorPane root = new AnchorPane();
    private final VBox navigation = new VBox(10.0);
    private final StackPane contentArea = new StackPane();

    LauncherRootView(LauncherNavigationFactory navigationFactory, PageChromeController pageChrome) {
        root.setSnapToPixel(false);
        navigationFactory.configureSidebar(navigation);
        navigation.getChildren().add(navigationFactory.createBrand());

        contentArea.setSnapToPixel(false);
        contentArea.setStyle(LauncherTheme.CONTENT_AREA);
        // Added first, so it is the bottom child of the StackPane and every page view draws over
        // it.
        contentArea.getChildren().add(pageChrome.buildContentBackdrop());

        root.getChildren().addAll(navigation, contentArea);
    }

    void addNavigationButton(AnchorPane button) {
        navigation.getChildren().add(button);
    }

    void addPageViews(Collection<? extends Parent> pageViews) {
        contentArea.getChildren().addAll(pageViews);
    }

    LauncherRootLayout.AppliedLayout applyLayout(int sidebarWidth, int renderedWidth, int renderedHeight) {
        return LauncherRootLayout.apply(root, navigation, contentArea, sidebarWidth, renderedWidth, renderedHeight);
    }

    Parent root() {
        return root;
    }

    Window ownerWindow() {
        // Null while the root is not yet attached to a scene, or while its scene has no window
        // yet.
        return root.getScene() == null ? null : root.getScene().getWindow();
    }
}
