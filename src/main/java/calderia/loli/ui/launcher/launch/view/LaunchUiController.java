/*
 * Builds the launch page, stores the nodes other helpers need into LaunchState, and then drives
 * the launch button's text, colours and scale, the feedback label and the build-status label.
 * buildPage must run first; the other methods check the state's node fields for null and do
 * nothing before the page exists. buildPage ends by refreshing the summary and backdrop, clearing
 * feedback, which also applies the initial button style, and starting the asynchronous
 * build-status check.
 */
package calderia.loli.ui.launcher.launch.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.theme.LauncherTheme;
import calderia.loli.ui.settings.ColorStyle;

public final class LaunchUiController {
    /**
     * Unscaled button size; larger windows enlarge the button through the container scale in
     * updateLaunchButtonScale, not by changing these values.
     */
    private static final int LAUNCH_BUTTON_BASE_WIDTH = 320;
    private static final int LAUNCH_BUTTON_BASE_HEIGHT = 78;

    public interface Host extends UiKitProvider, TranslationProvider {
        PageChromeController pageChrome();

        AnchorPane createConsoleActionButton();

        void refreshLaunchSummary();

        void refreshBuildStatusAsync();

        void updateBackdrop(boolean animate);

        void ensureBackdropTimelineRunning();

        void onLaunchRequested();

        void onLaunchCancelRequested();
    }

    private final Host host;
    private final LauncherUiKit uiKit;
    private final PageChromeController pageChrome;
    private final LaunchState state;
    private final Color bodyColor;
    private final int sidebarWidth;

    public LaunchUiController(Host host, LaunchState state, Color bodyColor, int sidebarWidth) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.pageChrome = host.pageChrome();
        this.state = state;
        this.bodyColor = bodyColor;
        this.sidebarWidth = sidebarWidth;
    }

    public Parent buildPage() {
        VBox content = new VBox(14);
        content.setPadding(new Insets(24));
        content.setAlignment(Pos.TOP_LEFT);
        content.setFillWidth(true);
        content.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        content.setStyle(LauncherTheme.PAGE_BASE);

        VBox hero = pageChrome.buildPageHero(
                host.tr("ui.page.launch"),
                host.tr("ui.hero.launch.subtitle")
        );

        // One button serves both actions: a click while busy requests a cancel, otherwise a
        // launch. This relies on updateLaunchActionAvailability keeping the button interactive
        // while busy.
        state.actionButton = LauncherButtons.textButton(
                UISettings.colorStyle.current().launch,
                LAUNCH_BUTTON_BASE_WIDTH,
                LAUNCH_BUTTON_BASE_HEIGHT,
                host.tr("ui.launch.action.launch"),
                uiKit.scaleFont(UISettings.fontStyle.bold, 28),
                event -> {
                    if (state.busy) {
                        host.onLaunchCancelRequested();
                    } else {
                        host.onLaunchRequested();
                    }
                }
        );
        // Must follow button creation because it reads the new button's child nodes to find its
        // texts and rectangles.
        bindLaunchButtonTextNodes();
        state.consoleActionButton = host.createConsoleActionButton();
        HBox launchButtons = new HBox(10, state.consoleActionButton, state.actionButton);
        launchButtons.setAlignment(Pos.CENTER_RIGHT);
        state.actionContainer = new StackPane(launchButtons);
        state.actionContainer.setAlignment(Pos.CENTER_RIGHT);
        state.actionRow = new HBox(state.actionContainer);
        state.actionRow.setAlignment(Pos.CENTER_RIGHT);
        state.actionRow.setPadding(new Insets(0, 8, 10, 0));

        state.buildStatusLabel = uiKit.secondaryLabel("");
        state.buildStatusLabel.setWrapText(true);
        state.buildStatusLabel.setTextFill(bodyColor);
        state.buildStatusLabel.setTextAlignment(TextAlignment.RIGHT);
        state.buildStatusLabel.setAlignment(Pos.CENTER_RIGHT);
        state.buildStatusLabel.setMaxWidth(540);
        // Hidden and unmanaged, so the label takes no layout space until
        // setLaunchBuildStatusMessage receives non-blank text.
        state.buildStatusLabel.setManaged(false);
        state.buildStatusLabel.setVisible(false);

        state.feedbackLabel = uiKit.paragraph("");
        state.feedbackLabel.setManaged(false);
        state.feedbackLabel.setVisible(false);
        state.feedbackLabel.setMaxWidth(480);

        VBox launchStatusBox = new VBox(8, state.buildStatusLabel, state.actionRow, state.feedbackLabel);
        launchStatusBox.setAlignment(Pos.CENTER_RIGHT);

        state.selectedProfileLabel = uiKit.secondaryLabel("");
        state.selectedAccountLabel = uiKit.secondaryLabel("");
        state.selectedRuntimeLabel = uiKit.secondaryLabel("");
        state.selectedMemoryLabel = uiKit.secondaryLabel("");
        state.selectedDirectoryLabel = uiKit.secondaryLabel("");
        VBox summary = new VBox(4, state.selectedProfileLabel, state.selectedAccountLabel, state.selectedRuntimeLabel,
                state.selectedMemoryLabel, state.selectedDirectoryLabel);

        // The spacer takes all extra vertical space, pushing the status box and button row to the
        // bottom of the page.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        content.getChildren().addAll(hero, summary, spacer, launchStatusBox);
        Parent page = pageChrome.wrapScrollableWithBackdrop(content);
        // Runs only after every summary and status label exists, because the refresh methods write
        // into them.
        host.refreshLaunchSummary();
        host.updateBackdrop(false);
        host.ensureBackdropTimelineRunning();
        setLaunchFeedback("", false);
        host.refreshBuildStatusAsync();
        return page;
    }

    /**
     * progressText and errorState are stored before restyling because
     * LaunchActionButtonStyleSupport reads them. Button text longer than 12 characters drops the
     * font from 28 to 22, so a 13-character label uses 22. The shadow text mirrors the main text
     * and font. The feedback label gets the text only when shouldShowLaunchFeedback accepts it,
     * otherwise an empty string.
     */
    public void setLaunchFeedback(String text, boolean error) {
        // After this line progressText is never null, even though the raw text is passed on below.
        state.progressText = text == null ? "" : text;
        state.errorState = error;
        if (state.actionText != null) {
            String buttonText = LaunchUiTextSupport.compactLaunchButtonText(state, host, text, error);
            state.actionText.setText(buttonText);
            state.actionText.setFill(error ? UISettings.colorStyle.current().close.edge() : UISettings.colorStyle.current().text);
            Font font = uiKit.scaleFont(UISettings.fontStyle.bold, buttonText.length() > 12 ? 22 : 28);
            state.actionText.setFont(font);
            if (state.actionShadowText != null) {
                state.actionShadowText.setText(buttonText);
                state.actionShadowText.setFont(font);
                state.actionShadowText.setFill(UISettings.colorStyle.current().textShadow);
            }
        }
        refreshLaunchActionButtonStyle();
        uiKit.setMessage(
                state.feedbackLabel,
                LaunchUiTextSupport.shouldShowLaunchFeedback(text, error) ? text : "",
                error
        );
    }

    /**
     * Null or blank text hides the label and removes it from layout; warnings use the close
     * style's edge colour, and other text uses the body colour.
     */
    public void setLaunchBuildStatusMessage(String text, boolean warning) {
        if (state.buildStatusLabel == null) {
            return;
        }
        boolean hasText = text != null && !text.isBlank();
        state.buildStatusLabel.setManaged(hasText);
        state.buildStatusLabel.setVisible(hasText);
        state.buildStatusLabel.setText(hasText ? text : "");
        state.buildStatusLabel.setTextFill(warning ? UISettings.colorStyle.current().close.edge() : bodyColor);
    }

    public String resolveIdleLaunchFeedback(String blockedReason) {
        return LaunchUiTextSupport.resolveIdleLaunchFeedback(blockedReason);
    }

    /**
     * All three rectangles are required; if binding found fewer than three, the button keeps the
     * fills it was created with.
     */
    public void refreshLaunchActionButtonStyle() {
        if (state.actionMajorRect == null || state.actionEdgeRect == null || state.actionBottomRect == null) {
            return;
        }
        var style = resolveLaunchActionButtonStyle();
        state.actionMajorRect.setFill(style.major());
        state.actionEdgeRect.setFill(style.edge());
        state.actionBottomRect.setFill(style.bottom());
    }

    /**
     * Fields are cleared first so that nodes from an earlier button do not remain bound when the
     * new binding fails.
     */
    public void bindLaunchButtonTextNodes() {
        state.actionShadowText = null;
        state.actionText = null;
        state.actionEdgeRect = null;
        state.actionMajorRect = null;
        state.actionBottomRect = null;
        if (state.actionButton == null) {
            return;
        }
        LaunchButtonNodeBinding binding = LaunchButtonNodeBinding.from(state.actionButton);
        if (binding == null || binding.primaryText() == null) {
            return;
        }
        state.actionEdgeRect = binding.edgeRect();
        state.actionMajorRect = binding.majorRect();
        state.actionBottomRect = binding.bottomRect();
        state.actionShadowText = binding.shadowText();
        state.actionText = binding.primaryText();
        refreshLaunchActionButtonStyle();
    }

    /**
     * Example with a 1280x900 window and a 240 px sidebar: content is 944x730, the factors are
     * 1.049 and 0.961, and the smaller is clamped up to scale 1. Scale stays between 1 and 1.65,
     * so the button never shrinks below 320x78. The insets are 2.2% of width and 2% of height,
     * clamped to 8–34 and 8–30; this example gives about 20.8 and 14.6.
     */
    public void updateLaunchButtonScale(int effectiveWidth, int effectiveHeight) {
        if (state.actionContainer == null || state.actionRow == null) {
            return;
        }

        double contentWidth = Math.max(effectiveWidth - sidebarWidth - 96D, 480D);
        double contentHeight = Math.max(effectiveHeight - 170D, 420D);
        double widthFactor = contentWidth / 900D;
        double heightFactor = contentHeight / 760D;
        double scale = Math.max(1D, Math.min(1.65D, Math.min(widthFactor, heightFactor)));

        state.actionContainer.setScaleX(scale);
        state.actionContainer.setScaleY(scale);

        double rightInset = Math.max(8D, Math.min(34D, contentWidth * 0.022D));
        double bottomInset = Math.max(8D, Math.min(30D, contentHeight * 0.020D));
        state.actionRow.setPadding(new Insets(0, rightInset, bottomInset, 0));
    }

    private ColorStyle.ButtonStyle resolveLaunchActionButtonStyle() {
        return LaunchActionButtonStyleSupport.resolve(state, UISettings.colorStyle.current());
    }
}
