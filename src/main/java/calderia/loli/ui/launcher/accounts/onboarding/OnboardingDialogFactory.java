/*
 * Builds the undecorated, transparent, modal stage used by both onboarding dialogs. It wraps the
 * caller's body in a column with a logo, title and description, layered over a faded background
 * image chosen by the launch background period. An X button and the Escape key both close the
 * stage, which the caller's hidden handler treats like any other close. Once shown, the stage is
 * centered on the owner window, or on the screen when there is no usable owner.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;
import calderia.loli.ui.launcher.theme.LauncherTheme;

public final class OnboardingDialogFactory {
    /**
     * Supplies the window to attach dialogs to, and the period whose image path becomes the
     * background.
     */
    public interface Host extends UiKitProvider {
        Window ownerWindow();

        LaunchBackgroundPeriod resolveLaunchBackgroundPeriod();
    }

    private final Host host;

    public OnboardingDialogFactory(Host host) {
        this.host = host;
    }

    public Stage create(String title, String description, VBox body, double width) {
        Stage stage = new Stage();
        Window ownerWindow = host.ownerWindow();
        // A showing Stage becomes the owner of a window-modal dialog. A hidden Stage is not used
        // as owner, and the dialog blocks the whole application instead.
        if (ownerWindow instanceof Stage owner) {
            if (owner.isShowing()) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            } else {
                stage.initModality(Modality.APPLICATION_MODAL);
            }
        } else if (ownerWindow != null) {
            // Owners that are not a Stage are attached as long as they are not null.
            stage.initOwner(ownerWindow);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            // With no owner window at all, the dialog is application-modal.
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        stage.setTitle("WLauncher");
        stage.setResizable(false);
        // Owner, modality and style must all be set before the stage is first shown, which is why
        // they are set here during construction.
        stage.initStyle(StageStyle.TRANSPARENT);
        // Centering waits for WINDOW_SHOWN because the stage's own width and height are only known
        // once it is on screen.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> centerOnOwner(stage, ownerWindow));

        ImageView logoView = new ImageView(host.uiKit().assetImage("assets/textures/warlords_icon.png"));
        logoView.setFitWidth(82);
        logoView.setFitHeight(82);
        logoView.setPreserveRatio(true);
        logoView.setSmooth(true);

        StackPane logoFrame = new StackPane(logoView);
        logoFrame.setPrefSize(96, 96);
        logoFrame.setMaxSize(96, 96);
        logoFrame.setStyle(LauncherTheme.ONBOARDING_LOGO_FRAME);

        Label titleLabel = host.uiKit().headerLabel(title);
        titleLabel.setFont(host.uiKit().ornamentalFont(26));
        titleLabel.setAlignment(Pos.CENTER);
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        Label descriptionLabel = host.uiKit().paragraph(description);
        descriptionLabel.setTextFill(host.uiKit().bodyColor());
        descriptionLabel.setWrapText(true);
        descriptionLabel.setAlignment(Pos.CENTER);
        descriptionLabel.setTextAlignment(TextAlignment.CENTER);
        descriptionLabel.setMaxWidth(Double.MAX_VALUE);

        // This replaces any max width the caller set on the body, such as the cap from
        // centeredBody, so the body fills the content column.
        body.setFillWidth(true);
        body.setMaxWidth(Double.MAX_VALUE);
        body.setAlignment(Pos.TOP_CENTER);

        AnchorPane closeButton = LauncherButtons.textButton(
                UISettings.colorStyle.current().close,
                32,
                30,
                "X",
                UISettings.fontStyle.title,
                event -> stage.close()
        );
        closeButton.setMinSize(32, 30);
        closeButton.setPrefSize(32, 30);
        // Clamping the max size to the preferred size keeps the StackPane from stretching the
        // button over the whole surface.
        closeButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Only the button's painted shape takes clicks, not its empty bounds.
        closeButton.setPickOnBounds(false);

        VBox content = new VBox(14, logoFrame, titleLabel, descriptionLabel, body);
        content.setAlignment(Pos.TOP_CENTER);
        content.setPadding(new Insets(30, 28, 24, 28));

        Region backgroundLayer = new Region();
        backgroundLayer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The background image is drawn at 22% opacity beneath the overlays.
        backgroundLayer.setOpacity(0.22);
        Image backgroundImage = host.uiKit().assetImage(host.resolveLaunchBackgroundPeriod().path());
        // BackgroundSize(100, 100, true, true, false, true) gives sizes as percentages with cover
        // on, so the image fills the surface and is cropped instead of letterboxed.
        BackgroundImage image = new BackgroundImage(
                backgroundImage,
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(100, 100, true, true, false, true)
        );
        backgroundLayer.setBackground(new Background(image));

        Region blendOverlay = new Region();
        // Both overlays ignore the mouse, so clicks pass through them to the content below.
        blendOverlay.setMouseTransparent(true);
        blendOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        blendOverlay.setStyle(LauncherTheme.ONBOARDING_BLEND);

        Region vignetteOverlay = new Region();
        vignetteOverlay.setMouseTransparent(true);
        vignetteOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        vignetteOverlay.setStyle(LauncherTheme.ONBOARDING_VIGNETTE);

        // StackPane paints children in order: background, blend, vignette, content, then the close
        // button on top, so the button stays clickable above the content.
        StackPane surface = new StackPane(backgroundLayer, blendOverlay, vignetteOverlay, content, closeButton);
        surface.setPrefWidth(width);
        surface.setMaxWidth(width);
        surface.setStyle(LauncherTheme.ONBOARDING_SURFACE);
        surface.setEffect(new DropShadow(32, Color.rgb(0, 0, 0, 0.48)));
        StackPane.setAlignment(closeButton, Pos.TOP_RIGHT);
        StackPane.setMargin(closeButton, new Insets(12, 12, 0, 0));

        StackPane container = new StackPane(surface);
        container.setPadding(new Insets(12));
        container.setStyle(LauncherTheme.ONBOARDING_CONTAINER);

        // The width adds 24 for the container's 12-pixel padding on each side, so width 460 gives
        // a 484-wide scene. A height of -1 lets the scene size itself to its content.
        Scene scene = new Scene(container, width + 24, -1);
        // A transparent fill, together with the transparent stage style, lets the rounded surface
        // and its drop shadow show without a window background.
        scene.setFill(Color.TRANSPARENT);
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });
        stage.setScene(scene);
        return stage;
    }

    private void centerOnOwner(Stage stage, Window ownerWindow) {
        if (stage == null) {
            return;
        }
        // A missing owner, or one with no positive size, falls back to centering on the screen.
        if (ownerWindow == null || ownerWindow.getWidth() <= 0 || ownerWindow.getHeight() <= 0) {
            stage.centerOnScreen();
            return;
        }
        // Centers on the owner: an owner at x=100 with width 1000 and a stage 484 wide gives x =
        // 100 + (1000 − 484) / 2 = 358.
        stage.setX(ownerWindow.getX() + (ownerWindow.getWidth() - stage.getWidth()) / 2.0);
        stage.setY(ownerWindow.getY() + (ownerWindow.getHeight() - stage.getHeight()) / 2.0);
    }
}
