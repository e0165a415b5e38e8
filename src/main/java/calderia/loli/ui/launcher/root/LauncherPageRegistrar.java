/*
 * Wires every Page into the root view and navigation controller, in enum declaration order, which
 * becomes the sidebar button order. Each page gets a sidebar button that activates it, and the
 * button is registered together with the page's built view. Finally all page views are handed to
 * the content area in one batch.
 */
package calderia.loli.ui.launcher.root;

import java.util.function.Function;

import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

import calderia.loli.ui.launcher.navigation.LauncherNavigationFactory;
import calderia.loli.ui.launcher.navigation.NavigationController;
import calderia.loli.ui.launcher.page.Page;

final class LauncherPageRegistrar {
    private LauncherPageRegistrar() {
    }

    static void registerAll(
        LauncherRootView rootView,
        LauncherNavigationFactory navigationFactory,
        NavigationController navigationController,
        Function<Page, Parent> pageBuilder
    ) {
        for (Page page : Page.values()) {
            AnchorPane navButton = navigationFactory.createNavButton(page, () -> navigationController.activate(page));
            rootView.addNavigationButton(navButton);
            // pageBuilder runs eagerly, once per page, during registration rather than on first
            // activation.
            navigationController.register(page, navButton, pageBuilder.apply(page));
        }
        rootView.addPageViews(navigationController.pageViews());
    }
}
