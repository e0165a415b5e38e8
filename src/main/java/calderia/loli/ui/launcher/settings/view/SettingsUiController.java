/*
 * Builds the launcher's settings page and connects its sections to a shared SettingsState and a
 * Host supplied by the caller. buildPage assembles a hero, a Java runtime section, memory,
 * JVM-argument and game-window sections, a feedback label and a footer, all from the options
 * returned by SettingsOptionsHelper.normalize. Filling the runtime list is handed to
 * SettingsRuntimeController, which calls back through an anonymous Host that forwards to this
 * controller's host and to its own feedback method. All feedback goes through setFeedback, which
 * writes to state.feedbackLabel, so messages only have a label to land on after buildPage has
 * created it.
 */
package calderia.loli.ui.launcher.settings.view;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.settings.SettingsOptionsHelper;
import calderia.loli.ui.launcher.settings.controller.SettingsRuntimeController;
import calderia.loli.ui.launcher.settings.section.SettingsJvmArgsSection;
import calderia.loli.ui.launcher.settings.section.SettingsMemorySection;
import calderia.loli.ui.launcher.settings.section.SettingsMinecraftWindowSection;
import calderia.loli.ui.launcher.settings.state.JavaRuntimeSummary;
import calderia.loli.ui.launcher.settings.state.SettingsState;
import calderia.loli.utils.containers.Switchable;

public final class SettingsUiController {
    private final Host host;
    private final LauncherUiKit uiKit;
    private final PageChromeController pageChrome;
    private final SettingsState state;
    private final SettingsRuntimeController runtimeController;
    private final SettingsMemorySection memorySection;
    private final SettingsJvmArgsSection jvmArgsSection;
    private final SettingsMinecraftWindowSection minecraftWindowSection;

    public SettingsUiController(Host host, SettingsState state) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.pageChrome = host.pageChrome();
        this.state = state;
        // The runtime controller is given a Host adapter rather than the raw host, so it sees the
        // normalized launch options and shares this controller's feedback label.
        this.runtimeController = new SettingsRuntimeController(createRuntimeHost(), state);
        this.memorySection = new SettingsMemorySection(host);
        // setFeedback is passed as a method reference and reads state.feedbackLabel when called,
        // not when the section is constructed.
        this.jvmArgsSection = new SettingsJvmArgsSection(host, this::setFeedback);
        this.minecraftWindowSection = new SettingsMinecraftWindowSection(host, this::setFeedback);
    }

    private SettingsRuntimeController.Host createRuntimeHost() {
        return new SettingsRuntimeController.Host() {
            @Override
            public LauncherUiKit uiKit() {
                return uiKit;
            }

            @Override
            public LaunchOptions currentLaunchOptions() {
                // Routes through the outer normalize step so the runtime controller works on the
                // same form of options as the page sections.
                return SettingsUiController.this.currentLaunchOptions();
            }

            @Override
            public String tr(String key, Object... args) {
                return host.tr(key, args);
            }

            @Override
            public void refreshLaunchSummary() {
                host.refreshLaunchSummary();
            }

            @Override
            public void persistLauncherConfigAsync() {
                host.persistLauncherConfigAsync();
            }

            @Override
            public void setFeedback(String text, boolean error) {
                SettingsUiController.this.setFeedback(text, error);
            }
        };
    }

    public Parent buildPage() {
        var layout = pageChrome.basePageLayout();
        var hero = pageChrome.buildPageHero(host.tr("ui.page.settings"), host.tr("ui.hero.settings.subtitle"));
        // Options are fetched once and the same reference is handed to every section, so edits
        // made by one section are visible to the others.
        var options = currentLaunchOptions();
        // Assigned before the sections below are built, so any feedback they raise during or after
        // building has a label.
        state.feedbackLabel = uiKit.messageLabel();
        // Children are added in display order: hero, runtime, memory, JVM arguments, window,
        // feedback, footer.
        layout.getChildren().addAll(
                hero,
                buildRuntimeSection(options),
                memorySection.build(options),
                jvmArgsSection.build(options),
                minecraftWindowSection.build(options),
                state.feedbackLabel,
                uiKit.paragraph(host.tr("ui.settings.footer"))
        );
        return pageChrome.wrapScrollableWithBackdrop(layout);
    }

    private VBox buildRuntimeSection(LaunchOptions options) {
        var section = uiKit.sectionLayout();
        var runtimeTitle = uiKit.sectionLabel(host.tr("ui.settings.runtime.title"));
        // Both the status label and the runtime list are stored in SettingsState, which the
        // runtime controller also holds.
        state.runtimeStatusLabel = uiKit.secondaryLabel("");
        state.runtimeStatusLabel.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 14));
        var runtimeAutoButton = LauncherButtons.textButton(UISettings.colorStyle.current().simple, 136, 34,
                host.tr("ui.settings.runtime.auto"), UISettings.fontStyle.title, event -> {
                    // Auto mode only clears the enabled flag and keeps the chosen runtime value;
                    // the summary is refreshed and the list repopulated before the config is saved
                    // asynchronously.
                    options.javaRuntime.enabled = false;
                    host.refreshLaunchSummary();
                    runtimeController.populate();
                    host.persistLauncherConfigAsync();
                    setFeedback(host.tr("ui.settings.runtime.feedback.auto"), false);
                });
        var runtimeRescanButton = LauncherButtons.textButton(UISettings.colorStyle.current().background, 112, 34,
                host.tr("ui.settings.runtime.rescan"), UISettings.fontStyle.title, event -> {
                    // Rescan searches for runtimes again and repopulates the list but changes no
                    // options and saves nothing.
                    JavaRuntime.Collection.search();
                    runtimeController.populate();
                    setFeedback(host.tr("ui.settings.runtime.feedback.rescan"), false);
                });
        var runtimeControls = new HBox(8, runtimeAutoButton, runtimeRescanButton);
        runtimeControls.setAlignment(Pos.CENTER_LEFT);
        // The list container must exist before populate runs on the next line.
        state.runtimesList = new VBox(6);
        runtimeController.populate();
        section.getChildren().addAll(runtimeTitle, state.runtimeStatusLabel, runtimeControls, state.runtimesList);
        return section;
    }

    public String describeRuntime(Switchable<JavaRuntime> runtime) {
        // A null switch, a disabled switch or one holding no runtime all fall back to the
        // automatic summary; otherwise the selected runtime's version text is shown.
        if (runtime == null) return JavaRuntimeSummary.summarize();
        if (!runtime.enabled || runtime.get() == null) return JavaRuntimeSummary.summarize();
        return runtime.get().version().toString();
    }

    public String describeMemory(Switchable<MemoryRange> memoryRange) {
        if (memoryRange == null || !memoryRange.enabled || memoryRange.get() == null) {
            return host.tr("generic.auto");
        }
        var range = memoryRange.get();
        // With a minimum of 512 and a maximum of 2048 this gives "512-2048 MB"; a minimum of 0
        // gives just "2048 MB".
        if (range.minimum() > 0) {
            return range.minimum() + "-" + range.maximum() + " MB";
        }
        return range.maximum() + " MB";
    }

    private LaunchOptions currentLaunchOptions() {
        // Every read of launch options in this controller goes through normalize, so the host's
        // value is never used directly.
        return SettingsOptionsHelper.normalize(host.currentLaunchOptions());
    }

    private void setFeedback(String text, boolean error) {
        uiKit.setMessage(state.feedbackLabel, text, error);
    }

    /**
     * Besides the UI kit and translations, the host supplies page chrome, the live launch options
     * and two side-effect hooks.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        PageChromeController pageChrome();

        LaunchOptions currentLaunchOptions();

        void refreshLaunchSummary();

        void persistLauncherConfigAsync();
    }
}
