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
import calderia.loli.ui.settings.ColorStyle;
import calderia.loli.utils.Translation;

/**
 * Builds the sidebar chrome: container styling, the brand header and one button per page.
 */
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
        // Children may sit on fractional pixel positions; layout does not round them.
        navigation.setSnapToPixel(false);
        navigation.setAlignment(Pos.TOP_CENTER);
        navigation.setPadding(new Insets(14, 12, 16, 12));
        navigation.setStyle("-fx-background-color: linear-gradient(to bottom, rgba(31,20,11,0.97), rgba(14,32,27,0.94));"
                + "-fx-border-color: rgba(197,160,84,0.58); -fx-border-width: 0 2 0 1;");
    }

    public VBox createBrand() {
        VBox brand = new VBox(8);
        brand.setAlignment(Pos.CENTER);
        brand.setPadding(new Insets(12, 8, 16, 8));
        brand.setStyle("-fx-background-color: linear-gradient(to bottom, rgba(18,12,7,0.68), rgba(26,54,42,0.48));"
                + "-fx-background-radius: 8;"
                + "-fx-border-color: transparent; -fx-border-width: 0;");

        // The logo fits a 140x140 box with its aspect ratio kept and is drawn unsmoothed.
        ImageView navigationLogo = new ImageView(uiKit.assetImage("assets/textures/warlords_icon.png"));
        navigationLogo.setFitWidth(140);
        navigationLogo.setFitHeight(140);
        navigationLogo.setPreserveRatio(true);
        navigationLogo.setSmooth(false);

        Label nameLabel = new Label("WLauncher");
        nameLabel.setFont(uiKit.scaleFont(UISettings.fontStyle.title, 24));
        nameLabel.setTextFill(titleColor);
        nameLabel.setWrapText(true);
        nameLabel.setAlignment(Pos.CENTER);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.setEffect(new DropShadow(7, Color.rgb(0, 0, 0, 0.55)));
        brand.getChildren().addAll(navigationLogo, nameLabel);
        return brand;
    }

    public AnchorPane createNavButton(Page page, Runnable activatePage) {
        // A switch expression over an enum must be exhaustive. Adding a Page constant without a
        // case here fails compilation.
        ColorStyle.ButtonStyle style = switch (page) {
            case LAUNCH -> UISettings.colorStyle.getSwitch().launch;
            case ACCOUNTS -> UISettings.colorStyle.getSwitch().account;
            case MODS -> UISettings.colorStyle.getSwitch().simple;
            case WARDROBE -> UISettings.colorStyle.getSwitch().simple;
            case SETTINGS -> UISettings.colorStyle.getSwitch().background;
        };
        // Width leaves room for the sidebar padding. For example, sidebarWidth 240 gives a 208x44
        // button. The label is resolved once, when the button is created.
        return style.render(sidebarWidth - 32, 44)
                .text(Translation.get(page.translationKey()), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .clickHandler(event -> activatePage.run())
                .build();
    }
}
