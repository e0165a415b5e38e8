/*
 * Builds and keeps current the optional mods panel: a summary line, a status message and one card
 * per mod. buildOverview creates these nodes in the shared OptionalModsState and must run first,
 * because refresh does nothing while they are null. Each refresh shows the cached entries or a
 * placeholder at once, then loads the list on a daemon thread and posts the result back to the
 * JavaFX thread, where a generation counter drops results from older refreshes. Toggling writes to
 * disk first and updates the cache and view only after that succeeds.
 */
package calderia.loli.ui.launcher.mods.controller;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.mods.data.OptionalModsRepository;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;
import calderia.loli.ui.launcher.mods.state.OptionalModsState;
import calderia.loli.ui.launcher.mods.view.OptionalModsUiFactory;

public final class OptionalModsController {
    public interface Host extends UiKitProvider, TranslationProvider, ExceptionSummaryProvider {
    }

    private final Host host;
    private final LauncherUiKit uiKit;
    private final OptionalModsState state;
    private final OptionalModsRepository repository;
    private final OptionalModsUiFactory ui;

    /**
     * Incremented on each refresh. A background result is applied only if this still equals the
     * value captured when its load began.
     */
    private long loadGeneration;
    /**
     * Holds the last loaded or toggled list. Later refreshes and load failures keep showing it
     * instead of a placeholder.
     */
    private List<OptionalModEntry> cachedEntries = List.of();
    private String renderedSignature = "";

    public OptionalModsController(Host host, OptionalModsState state, Color bodyColor) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.state = state;
        this.repository = new OptionalModsRepository(host::tr);
        this.ui = new OptionalModsUiFactory(this.uiKit, host::tr, bodyColor);
    }

    public VBox buildOverview() {
        this.state.summaryLabel = this.uiKit.paragraph("");
        this.state.statusLabel = this.uiKit.messageLabel();
        this.state.list = new VBox(10);
        VBox listSection = this.uiKit.sectionLayout();
        listSection.getChildren().add(this.state.list);

        VBox content = new VBox(10, this.state.summaryLabel, this.state.statusLabel, listSection);
        content.setAlignment(Pos.TOP_LEFT);
        refresh();
        return content;
    }

    public void refresh() {
        if (this.state.list == null || this.state.summaryLabel == null) {
            return;
        }
        // The new generation is captured before the thread starts, so an older, slower load that
        // finishes later cannot overwrite a newer result.
        long generation = ++this.loadGeneration;
        this.uiKit.setMessage(this.state.statusLabel, "", false);
        if (this.cachedEntries.isEmpty()) {
            this.state.summaryLabel.setText(this.host.tr("ui.mods.loading"));
            this.state.list.getChildren().setAll(this.uiKit.paragraph(this.host.tr("ui.mods.scanning")));
        } else {
            render(this.cachedEntries);
        }

        // repository.load reads the disk and fetches the modpack manifest, so it runs off the
        // JavaFX thread. Every node update is posted back with Platform.runLater.
        Thread refreshThread = new Thread(() -> {
            try {
                List<OptionalModEntry> entries = this.repository.load();
                Platform.runLater(() -> {
                    if (generation != this.loadGeneration) {
                        return;
                    }
                    this.cachedEntries = entries;
                    render(entries);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    if (generation != this.loadGeneration) {
                        return;
                    }
                    // On failure, a list that is already shown stays up and only the error message
                    // is added. The unavailable placeholder appears only when nothing has loaded
                    // yet.
                    if (this.cachedEntries.isEmpty()) {
                        this.state.summaryLabel.setText(this.host.tr("ui.mods.unavailable"));
                        this.state.list.getChildren().setAll(this.uiKit.paragraph(this.host.tr("ui.mods.unavailable_detail")));
                    }
                    this.uiKit.setMessage(this.state.statusLabel, this.host.tr("ui.mods.feedback.failed_load", this.host.summarizeException(e)), true);
                });
            }
        }, "optional-mods-refresh");
        // Marked as a daemon so a pending load does not keep the application from exiting.
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    private void render(List<OptionalModEntry> entries) {
        String signature = buildSignature(entries);
        // An empty list always re-renders, because its signature "" would otherwise match the
        // initial value and leave the scanning placeholder up. An identical non-empty list is
        // skipped only when cards are actually present.
        if (!entries.isEmpty() && signature.equals(this.renderedSignature) && !this.state.list.getChildren().isEmpty()) {
            return;
        }
        this.renderedSignature = signature;
        this.state.list.getChildren().clear();

        long enabledCount = entries.stream().filter(OptionalModEntry::enabled).count();
        this.state.summaryLabel.setText(this.host.tr("ui.mods.summary", entries.size(), enabledCount));

        if (entries.isEmpty()) {
            this.state.list.getChildren().add(this.uiKit.paragraph(this.host.tr("ui.mods.empty")));
            return;
        }

        entries.forEach(entry -> this.state.list.getChildren().add(this.ui.card(entry, this::toggleEntry)));
    }

    /**
     * Joins the id, enabled flag, name and version of each entry in list order. A change to any of
     * these, or to the order, forces a rebuild.
     */
    private String buildSignature(List<OptionalModEntry> entries) {
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder signature = new StringBuilder(entries.size() * 40);
        for (OptionalModEntry entry : entries) {
            signature.append(entry.entryId())
                    .append('|')
                    .append(entry.enabled())
                    .append('|')
                    .append(entry.displayName())
                    .append('|')
                    .append(entry.version())
                    .append('\n');
        }
        return signature.toString();
    }

    private void toggleEntry(OptionalModEntry entry) {
        // If setEnabled throws, the cache and the view stay unchanged and only the failure message
        // is shown.
        boolean nextEnabled = !entry.enabled();
        try {
            this.repository.setEnabled(entry, nextEnabled);
            // The cache is patched by id instead of reloaded, then re-sorted so the toggled mod
            // moves between the enabled and disabled groups.
            this.cachedEntries = OptionalModsRepository.sort(this.cachedEntries.stream()
                    .map(candidate -> candidate.entryId().equals(entry.entryId()) ? candidate.withEnabled(nextEnabled) : candidate)
                    .toList());
            render(this.cachedEntries);
            this.uiKit.setMessage(this.state.statusLabel, nextEnabled
                    ? this.host.tr("ui.mods.feedback.enabled", entry.displayName())
                    : this.host.tr("ui.mods.feedback.disabled", entry.displayName()), false);
        } catch (Exception e) {
            this.uiKit.setMessage(this.state.statusLabel, this.host.tr("ui.mods.feedback.failed_update", entry.displayName(), this.host.summarizeException(e)), true);
        }
    }
}
