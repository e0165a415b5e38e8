/*
 * Creates the sidebar pieces: styling for the navigation column, a brand block with logo and name,
 * and one button per page. Each button picks its colour style from the page, takes its width from
 * the sidebar width passed in, and runs the caller's callback when clicked. The factory keeps no
 * record of the active page; button selection is handled by whoever holds the buttons.
 */
package calderia.loli.ui.launcher.navigation;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.Page;
import calderia.loli.ui.launcher.theme.LauncherTheme;
import calderia.loli.ui.settings.ColorStyle;
import calderia.loli.utils.Translation;

public final class LauncherNavigationFactory {
    private final LauncherUiKit uiKit;
    private final Color titleColor;
    private final int sidebarWidth;

    public LauncherNavigationFactory(LauncherUiKit uiKit, Color titleColor, int sidebarWidth) {
        this.uiKit = uiKit;
        this.titleColor = titleColor;
        this.sidebarWidth = sidebarWidth;
    }

    public void configureSidebar(VBox navigation) {
        // With snapping off, children may sit on fractional coordinates instead of being rounded
        // to whole pixels.
        navigation.setSnapToPixel(false);
        navigation.setAlignment(Pos.TOP_CENTER);
        navigation.setPadding(new Insets(14, 12, 16, 12));
        navigation.setStyle(LauncherTheme.SIDEBAR);
    }

    public VBox createBrand() {
        VBox brand = new VBox(8);
        brand.setAlignment(Pos.CENTER);
        brand.setPadding(new Insets(12, 8, 16, 8));
        brand.setStyle(LauncherTheme.SIDEBAR_BRAND);

        // This is the same icon asset the mod cards fall back to. It is shown at the theme's logo
        // size with smoothing off.
        ImageView navigationLogo = new ImageView(uiKit.assetImage("assets/textures/warlords_icon.png"));
        navigationLogo.setFitWidth(LauncherTheme.SIDEBAR_LOGO_SIZE);
        navigationLogo.setFitHeight(LauncherTheme.SIDEBAR_LOGO_SIZE);
        navigationLogo.setPreserveRatio(true);
        navigationLogo.setSmooth(false);

        Label nameLabel = new Label("WLauncher");
        nameLabel.setFont(uiKit.scaleFont(UISettings.fontStyle.title, 24));
        nameLabel.setTextFill(titleColor);
        nameLabel.setWrapText(true);
        nameLabel.setAlignment(Pos.CENTER);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        // A soft dark shadow of radius 7 at 55% opacity sits behind the name text.
        nameLabel.setEffect(new DropShadow(7, Color.rgb(0, 0, 0, 0.55)));
        brand.getChildren().addAll(navigationLogo, nameLabel);
        return brand;
    }

    public AnchorPane createNavButton(Page page, Runnable activatePage) {
        // This switch expression covers every Page constant and has no default, so adding a Page
        // without a case here fails to compile. MODS and WARDROBE share the simple style.
        ColorStyle.ButtonStyle style = switch (page) {
            case LAUNCH -> UISettings.colorStyle.current().launch;
            case ACCOUNTS -> UISettings.colorStyle.current().account;
            case MODS -> UISettings.colorStyle.current().simple;
            case WARDROBE -> UISettings.colorStyle.current().simple;
            case SETTINGS -> UISettings.colorStyle.current().background;
        };
        // The button is narrower than the sidebar by the theme's horizontal inset. Its label is
        // translated once here, so a language change needs the button to be rebuilt.
        return style.render(sidebarWidth - LauncherTheme.SIDEBAR_BUTTON_HORIZONTAL_INSET, LauncherTheme.SIDEBAR_BUTTON_HEIGHT)
                .text(Translation.get(page.translationKey()), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .clickHandler(event -> activatePage.run())
                .build();
    }
}
