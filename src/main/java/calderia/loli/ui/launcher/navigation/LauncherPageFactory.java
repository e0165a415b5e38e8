/*
 * Assembles the accounts, mods and wardrobe pages. Each one puts a translated hero header above
 * content supplied by the caller, inside the chrome controller's base layout, and then wraps it
 * with a backdrop. Only the mods page uses the scrollable wrapper. The wardrobe page instead
 * stretches its content to fill the height left below the hero.
 */
package calderia.loli.ui.launcher.navigation;

import javafx.scene.Parent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChromeController;

public final class LauncherPageFactory {
    private final PageChromeController pageChrome;
    private final LauncherUiKit ui;
    private final TranslationProvider translations;

    public LauncherPageFactory(PageChromeController pageChrome,
                               LauncherUiKit ui,
                               TranslationProvider translations) {
        this.pageChrome = pageChrome;
        this.ui = ui;
        this.translations = translations;
    }

    public Parent buildAccountsPage(Parent accountsOverview) {
        VBox page = pageChrome.basePageLayout();
        VBox hero = pageChrome.buildPageHero(
                tr("ui.page.accounts"),
                tr("ui.hero.accounts.subtitle")
        );
        page.getChildren().addAll(hero, accountsOverview);
        return pageChrome.wrapWithBackdrop(page);
    }

    public Parent buildModsPage(Parent modsOverview) {
        VBox layout = pageChrome.basePageLayout();
        VBox hero = pageChrome.buildPageHero(
                tr("ui.page.mods"),
                tr("ui.hero.mods.subtitle")
        );
        // The mods page has an extra translated description paragraph between the hero and the
        // overview.
        layout.getChildren().addAll(hero, ui.paragraph(tr("ui.mods.description")), modsOverview);
        // Scrollable, because its content grows with the number of entries.
        return pageChrome.wrapScrollableWithBackdrop(layout);
    }

    public Parent buildWardrobePage(Parent wardrobeOverview) {
        VBox layout = pageChrome.basePageLayout();
        // A min height of 0 and an unbounded max size let the layout shrink below, or grow beyond,
        // its content's preferred size, so it follows the available space.
        layout.setMinHeight(0);
        layout.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        VBox heroHeader = pageChrome.buildPageHero(
                tr("ui.tab.accounts.wardrobe"),
                tr("ui.wardrobe.hero.subtitle")
        );
        // Only Region content has size limits that can be loosened here. Other Parent types still
        // get the vertical grow, but keep their own sizing.
        if (wardrobeOverview instanceof Region region) {
            region.setMinHeight(0);
            region.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        }
        // ALWAYS vertical grow gives the overview all the height left under the hero.
        VBox.setVgrow(wardrobeOverview, Priority.ALWAYS);
        layout.getChildren().addAll(heroHeader, wardrobeOverview);
        return pageChrome.wrapWithBackdrop(layout);
    }

    private String tr(String key, Object... args) {
        return translations.tr(key, args);
    }
}
