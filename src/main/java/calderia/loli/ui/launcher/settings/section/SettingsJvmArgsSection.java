/*
 * Builds the JVM arguments section: a text field filled with the current arguments joined by
 * spaces, and an apply button. Applying splits the text on whitespace and rejects the whole input
 * at the first token that is not an option or that sets the heap size. Otherwise it replaces the
 * argument list, refreshes the launch summary, saves in the background and reports through the
 * feedback callback.
 */
package calderia.loli.ui.launcher.settings.section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.settings.view.SettingsUiController;

/**
 * Edits the extra JVM arguments, written space-separated in one field.
 */
public final class SettingsJvmArgsSection {
    private final SettingsUiController.Host host;
    /**
     * Takes the message text and whether it is an error.
     */
    private final BiConsumer<String, Boolean> feedback;

    public SettingsJvmArgsSection(SettingsUiController.Host host, BiConsumer<String, Boolean> feedback) {
        this.host = host;
        this.feedback = feedback;
    }

    public VBox build(LaunchOptions options) {
        var uiKit = host.uiKit();
        var section = uiKit.sectionLayout();
        TextField field = uiKit.textField(host.tr("ui.settings.jvm.prompt"));
        field.setText(String.join(" ", options.jvmArguments));
        HBox.setHgrow(field, Priority.ALWAYS);
        var apply = LauncherButtons.textButton(UISettings.colorStyle.current().simple, 112, 34,
                host.tr("ui.settings.apply"), UISettings.fontStyle.title, event -> apply(options, field.getText()));
        HBox controls = new HBox(8, field, apply);
        controls.setAlignment(Pos.CENTER_LEFT);
        section.getChildren().addAll(uiKit.sectionLabel(host.tr("ui.settings.jvm.title")),
                uiKit.secondaryLabel(host.tr("ui.settings.jvm.hint")), controls);
        return section;
    }

    /**
     * Every argument must be an option ("-..."); the heap size belongs to the memory section.
     */
    private void apply(LaunchOptions options, String text) {
        // Trimming before the split avoids a leading empty token, and the filter drops the single
        // empty string that blank input yields. For example, "  -Xss2m   -Dfoo=1 " becomes
        // ["-Xss2m", "-Dfoo=1"].
        List<String> arguments = Arrays.stream(text.trim().split("\\s+")).filter(value -> !value.isEmpty()).toList();
        for (String argument : arguments) {
            String lower = argument.toLowerCase(Locale.ROOT);
            if (!argument.startsWith("-")) {
                feedback.accept(host.tr("ui.settings.jvm.error.not_option", argument), true);
                return;
            }
            // The check is on the lowercased form, so "-XMX4G" and "-Xms512m" are both refused.
            if (lower.startsWith("-xmx") || lower.startsWith("-xms")) {
                feedback.accept(host.tr("ui.settings.jvm.error.memory", argument), true);
                return;
            }
        }
        // Reached only when every token passed, and an empty input clears the list. The stored
        // list is a mutable copy of the unmodifiable stream result.
        options.jvmArguments = new ArrayList<>(arguments);
        host.refreshLaunchSummary();
        host.persistLauncherConfigAsync();
        feedback.accept(arguments.isEmpty() ? host.tr("ui.settings.jvm.feedback.cleared")
                : host.tr("ui.settings.jvm.feedback.saved", arguments.size()), false);
    }
}
