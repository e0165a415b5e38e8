/*
 * Fills the runtime part of the settings page. It writes a status line that names either the
 * selected runtime or the automatic choice, then adds one row per known runtime with a button that
 * selects it. Selecting stores the runtime in the host's current launch options and turns the
 * switch on. It then refreshes the launch summary, rebuilds the list so the highlight moves, saves
 * in the background and reports feedback. The nodes it fills live in the shared SettingsState and
 * must be assigned before populate does anything.
 */
package calderia.loli.ui.launcher.settings.controller;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.settings.state.JavaRuntimeSummary;
import calderia.loli.ui.launcher.settings.state.SettingsState;

/**
 * Lists the known Java runtimes with a button each that selects it for launches.
 */
public final class SettingsRuntimeController {
    /**
     * Everything the controller needs from the page: the live launch options, summary refresh,
     * background saving and the page feedback line.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        LaunchOptions currentLaunchOptions();

        void refreshLaunchSummary();

        void persistLauncherConfigAsync();

        void setFeedback(String text, boolean error);
    }

    private final Host host;
    private final SettingsState state;

    public SettingsRuntimeController(Host host, SettingsState state) {
        this.host = host;
        this.state = state;
    }

    /**
     * Rebuilds the status line and the list. While a runtime search runs (it edits the set), the
     * list is left as it is and rebuilt shortly after, until the search has ended.
     */
    public void populate() {
        // Before the page has built its nodes a call does nothing, so populate is safe to call
        // early.
        if (state.runtimesList == null || state.runtimeStatusLabel == null) {
            return;
        }
        if (JavaRuntime.Collection.isSearching()) {
            state.runtimeStatusLabel.setText(host.tr("ui.settings.runtime.status.searching"));
            // Polls every 500 ms. Each tick calls populate again, which schedules the next tick
            // while the search is still running and rebuilds the list once it has ended.
            PauseTransition wait = new PauseTransition(Duration.millis(500));
            wait.setOnFinished(event -> populate());
            wait.play();
            return;
        }
        LauncherUiKit uiKit = host.uiKit();
        // A null selection means no runtime was chosen, and the status line then shows the
        // automatic summary instead.
        JavaRuntime selected = host.currentLaunchOptions().javaRuntime.getIfEnabled();
        state.runtimeStatusLabel.setText(selected != null
                ? host.tr("ui.settings.runtime.status.selected", selected.version())
                : host.tr("ui.settings.runtime.status.auto", JavaRuntimeSummary.summarize()));

        // The list is taken as a snapshot, so the loop works on a fixed list even if the
        // collection changes while rows are built.
        List<JavaRuntime> runtimes = List.copyOf(JavaRuntime.Collection.get());
        state.runtimesList.getChildren().clear();
        if (runtimes.isEmpty()) {
            state.runtimesList.getChildren().add(uiKit.paragraph(host.tr("ui.settings.runtime.empty")));
        }
        for (JavaRuntime runtime : runtimes) {
            // The selected runtime's row gets the launch colour and the "selected" caption; every
            // other row offers "use".
            boolean current = runtime.equals(selected);
            var label = uiKit.secondaryLabel(runtime.toString());
            HBox.setHgrow(label, Priority.ALWAYS);
            label.setMaxWidth(Double.MAX_VALUE);
            var button = LauncherButtons.textButton(
                    current ? UISettings.colorStyle.current().launch : UISettings.colorStyle.current().simple, 112, 30,
                    host.tr(current ? "ui.settings.runtime.selected" : "ui.settings.runtime.use"), UISettings.fontStyle.title,
                    event -> select(runtime));
            HBox row = new HBox(10, label, button);
            row.setAlignment(Pos.CENTER_LEFT);
            state.runtimesList.getChildren().add(row);
        }
    }

    private void select(JavaRuntime runtime) {
        LaunchOptions options = host.currentLaunchOptions();
        // The value is stored and the switch enabled; the flag is what makes the stored runtime
        // count as chosen when populate reads it back.
        options.javaRuntime.set(runtime);
        options.javaRuntime.enabled = true;
        host.refreshLaunchSummary();
        // Rebuilds after the summary refresh so the new selection is highlighted before the save
        // and the feedback message.
        populate();
        host.persistLauncherConfigAsync();
        host.setFeedback(host.tr("ui.settings.runtime.feedback.selected", runtime.version()), false);
    }
}
