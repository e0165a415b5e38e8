/*
 * Builds the section for the game window: width and height fields, a fullscreen checkbox and an
 * apply button, all filled from the current options. Applying parses both numbers, checks them
 * against fixed limits and stores a new WindowSize. It then refreshes the launch summary, saves in
 * the background and reports through the feedback callback. Any failure reports an error and
 * leaves the options unchanged.
 */
package calderia.loli.ui.launcher.settings.section;

import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.settings.view.SettingsUiController;

/**
 * Edits the game window's size and fullscreen flag.
 */
public final class SettingsMinecraftWindowSection {
    /**
     * Inclusive limits: width must be at least MIN_WIDTH, height at least MIN_HEIGHT, and neither
     * side may exceed MAX_SIDE.
     */
    static final int MIN_WIDTH = 640;
    static final int MIN_HEIGHT = 480;
    static final int MAX_SIDE = 7680;

    private final SettingsUiController.Host host;
    private final BiConsumer<String, Boolean> feedback;

    public SettingsMinecraftWindowSection(SettingsUiController.Host host, BiConsumer<String, Boolean> feedback) {
        this.host = host;
        this.feedback = feedback;
    }

    public VBox build(LaunchOptions options) {
        var uiKit = host.uiKit();
        var section = uiKit.sectionLayout();
        TextField width = uiKit.textField(host.tr("ui.settings.window.width"));
        TextField height = uiKit.textField(host.tr("ui.settings.window.height"));
        // Expects windowSize to be non-null, which SettingsOptionsHelper.normalize ensures by
        // copying in the default.
        width.setText(String.valueOf(options.windowSize.width()));
        height.setText(String.valueOf(options.windowSize.height()));
        width.setPrefWidth(120);
        height.setPrefWidth(120);
        CheckBox fullscreen = new CheckBox(host.tr("ui.settings.window.fullscreen"));
        fullscreen.setSelected(options.windowSize.fullscreen());
        fullscreen.setTextFill(uiKit.bodyColor());
        fullscreen.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 14));
        var apply = LauncherButtons.textButton(UISettings.colorStyle.current().simple, 112, 34,
                host.tr("ui.settings.apply"), UISettings.fontStyle.title,
                event -> apply(options, width.getText(), height.getText(), fullscreen.isSelected()));
        HBox controls = new HBox(8, width, height, fullscreen, apply);
        controls.setAlignment(Pos.CENTER_LEFT);
        section.getChildren().addAll(uiKit.sectionLabel(host.tr("ui.settings.window.title")), controls);
        return section;
    }

    private void apply(LaunchOptions options, String widthText, String heightText, boolean fullscreen) {
        int width;
        int height;
        try {
            // A blank or non-numeric field throws NumberFormatException and reports the number
            // error.
            width = Integer.parseInt(widthText.trim());
            height = Integer.parseInt(heightText.trim());
        } catch (NumberFormatException e) {
            feedback.accept(host.tr("ui.settings.window.error.number"), true);
            return;
        }
        // For example, 640×480 and 7680×4320 are accepted, while 639×480 or 8000×600 report the
        // range error.
        if (width < MIN_WIDTH || height < MIN_HEIGHT || width > MAX_SIDE || height > MAX_SIDE) {
            feedback.accept(host.tr("ui.settings.window.error.range", MIN_WIDTH, MIN_HEIGHT, MAX_SIDE), true);
            return;
        }
        // The width and height are stored even when fullscreen is chosen; only the feedback text
        // differs.
        options.windowSize = new WindowSize(width, height, fullscreen);
        host.refreshLaunchSummary();
        host.persistLauncherConfigAsync();
        feedback.accept(fullscreen ? host.tr("ui.settings.window.feedback.fullscreen")
                : host.tr("ui.settings.window.feedback.saved", width, height), false);
    }
}
