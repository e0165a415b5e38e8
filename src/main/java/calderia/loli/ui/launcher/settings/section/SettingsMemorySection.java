/*
 * Builds the heap range section. The minimum and maximum fields are filled only when the stored
 * range is enabled. An apply button validates the fields and stores a new, enabled range. An auto
 * button only turns the switch off and leaves the stored values untouched. Both buttons refresh
 * the launch summary and save through saved, and they write their result to the section's own
 * message label rather than the page feedback line.
 */
package calderia.loli.ui.launcher.settings.section;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.settings.view.SettingsUiController;

/**
 * Edits the game's heap range; its messages go to the section's own label.
 */
public final class SettingsMemorySection {
    /**
     * The least maximum heap accepted, in megabytes.
     */
    static final int MIN_MAXIMUM_MB = 512;

    /**
     * Supplies the UI kit, translations, summary refresh and saving.
     */
    private final SettingsUiController.Host host;

    public SettingsMemorySection(SettingsUiController.Host host) {
        this.host = host;
    }

    public VBox build(LaunchOptions options) {
        var uiKit = host.uiKit();
        var section = uiKit.sectionLayout();
        Label message = uiKit.messageLabel();
        // Expects memoryRange and its value to be non-null, which SettingsOptionsHelper.normalize
        // ensures for options it has processed.
        MemoryRange range = options.memoryRange.get();
        TextField minimum = uiKit.textField(host.tr("ui.settings.memory.minimum"));
        TextField maximum = uiKit.textField(host.tr("ui.settings.memory.maximum"));
        if (options.memoryRange.enabled) {
            // A minimum of 0 is shown as an empty field, matching apply, which reads an empty
            // minimum as 0.
            minimum.setText(range.minimum() > 0 ? String.valueOf(range.minimum()) : "");
            maximum.setText(String.valueOf(range.maximum()));
        }
        minimum.setPrefWidth(150);
        maximum.setPrefWidth(150);
        var apply = LauncherButtons.textButton(UISettings.colorStyle.current().simple, 112, 34,
                host.tr("ui.settings.apply"), UISettings.fontStyle.title, event -> {
                    String error = apply(options, minimum.getText(), maximum.getText());
                    // On success the message reads back the maximum that apply just stored.
                    uiKit.setMessage(message, error != null ? error : host.tr("ui.settings.memory.feedback.saved",
                            options.memoryRange.get().maximum()), error != null);
                });
        var auto = LauncherButtons.textButton(UISettings.colorStyle.current().background, 112, 34,
                host.tr("ui.settings.memory.auto"), UISettings.fontStyle.title, event -> {
                    // Turning the switch off keeps the stored range, so the values can come back
                    // if the range is enabled again.
                    options.memoryRange.enabled = false;
                    saved();
                    uiKit.setMessage(message, host.tr("ui.settings.memory.feedback.auto"), false);
                });
        HBox controls = new HBox(8, minimum, maximum, apply, auto);
        controls.setAlignment(Pos.CENTER_LEFT);
        section.getChildren().addAll(uiKit.sectionLabel(host.tr("ui.settings.memory.title")),
                uiKit.secondaryLabel(host.tr("ui.settings.memory.hint")), controls, message);
        return section;
    }

    /**
     * Sets the range when both values are valid (an empty minimum means none); returns the error
     * text otherwise.
     */
    private String apply(LaunchOptions options, String minimumText, String maximumText) {
        int minimum;
        int maximum;
        try {
            // Checks run in order: parsing, then limits, then ordering. For example, ("", "2048")
            // stores 0..2048; ("", "256") fails the 512 limit; ("1024", "512") passes the limit
            // but fails because the minimum is above the maximum.
            minimum = minimumText.isBlank() ? 0 : Integer.parseInt(minimumText.trim());
            maximum = Integer.parseInt(maximumText.trim());
        } catch (NumberFormatException e) {
            return host.tr("ui.settings.memory.error.number");
        }
        if (minimum < 0 || maximum < MIN_MAXIMUM_MB) {
            return host.tr("ui.settings.memory.error.too_small", MIN_MAXIMUM_MB);
        }
        if (minimum > maximum) {
            return host.tr("ui.settings.memory.error.min_above_max");
        }
        // The range is stored and the switch enabled before saving, so the summary and the saved
        // config both see the new range.
        options.memoryRange.set(new MemoryRange(minimum, maximum));
        options.memoryRange.enabled = true;
        saved();
        return null;
    }

    private void saved() {
        host.refreshLaunchSummary();
        host.persistLauncherConfigAsync();
    }
}
