/*
 * Builds the launcher's console panel, which holds a session picker, a search field, a level
 * filter, a follow toggle, a WebView that shows the selected process's log lines as HTML, and a
 * footer summary. A 220 ms timeline keeps capturing a ConsoleRefreshSnapshot and comparing it with
 * ConsoleRenderState. When the source or the filter differs, it refilters the logs, rerenders the
 * HTML and updates the footer; otherwise only the footer is refreshed. Search and filter edits
 * rebuild without scrolling, while the session controller's callback and new log lines ask for a
 * scroll to the bottom, which happens only when follow is ticked.
 */
package calderia.loli.ui.launcher.console;

import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;
import javafx.util.StringConverter;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.ui.launcher.shell.ShellContent;
import calderia.loli.ui.settings.FontStyle;
import calderia.loli.utils.Translation;

public final class ConsoleContent implements ShellContent {

    /**
     * Period between refreshNow calls, so new lines from the selected session appear within about
     * this long.
     */
    private static final Duration REFRESH_INTERVAL = Duration.millis(220);

    private final AnchorPane root = new AnchorPane();
    /**
     * The filtered lines currently shown; updateFooter uses its size as the visible count, and the
     * End shortcut checks whether it is empty.
     */
    private final ObservableList<Version.Logging.Log> visibleLogs = FXCollections.observableArrayList();
    /**
     * Remembers what was last rendered, so ticks where nothing changed skip the filtering and the
     * HTML reload.
     */
    private final ConsoleRenderState renderState = new ConsoleRenderState();
    private final ConsoleUiFactory ui = new ConsoleUiFactory(this::scaleFont, this::consoleFont);
    private final ConsoleLogHtmlRenderer logHtmlRenderer = new ConsoleLogHtmlRenderer();
    private final ConsoleSessionFormatter sessionFormatter = new ConsoleSessionFormatter(this::tr);
    private final ConsoleLogFilterEngine filterEngine = new ConsoleLogFilterEngine();
    /**
     * The controller calls back with a scroll request, so a change it reports jumps the view to
     * the newest line when follow is on.
     */
    private final ConsoleSessionController sessionController = new ConsoleSessionController(() -> rebuildVisibleLogs(true));
    private final Timeline refreshTimeline;

    private ComboBox<ProcessListener> sessionPicker;
    private TextField searchField;
    private ComboBox<ConsoleLogFilter> levelFilterBox;
    private CheckBox autoScrollToggle;
    private WebView logView;
    private Label summaryLabel;
    private Label stateLabel;

    /**
     * buildUi must run before refreshNow, because refreshNow reads the search and filter controls
     * and writes the footer labels; the timeline starts last and keeps firing on the JavaFX thread
     * until dispose stops it.
     */
    public ConsoleContent() {
        buildUi();
        refreshNow();

        refreshTimeline = new Timeline(new KeyFrame(REFRESH_INTERVAL, event -> refreshNow()));
        refreshTimeline.setCycleCount(Timeline.INDEFINITE);
        refreshTimeline.play();
    }

    /**
     * Stops the periodic refresh; until this is called, refreshNow keeps running every interval.
     */
    public void dispose() {
        refreshTimeline.stop();
    }

    public void focusListener(ProcessListener listener) {
        if (listener == null) {
            return;
        }
        // Calls from other threads are reposted to the JavaFX thread, because the picker and its
        // items are changed below.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> focusListener(listener));
            return;
        }
        // The session list is refreshed before the selection, so the lookup by process id runs
        // against current history.
        sessionController.refreshFromHistory();
        sessionController.selectByPid(listener.processID);
    }

    public void focusLatest() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::focusLatest);
            return;
        }
        sessionController.refreshFromHistory();
        // With no sessions there is nothing to select, so the current selection stays as it is.
        if (!sessionController.items().isEmpty()) {
            sessionController.selectLatest();
        }
    }

    @Override
    public Parent render(int width, int height, boolean redrawAll) {
        if (width > 0) {
            root.setPrefWidth(width);
        }
        if (height > 0) {
            root.setPrefHeight(height);
        }
        return root;
    }

    private void buildUi() {
        root.setStyle("-fx-background-color: transparent;");

        VBox layout = new VBox(10);
        layout.setPadding(new Insets(16));
        layout.setFillWidth(true);
        AnchorPane.setTopAnchor(layout, 0.0);
        AnchorPane.setRightAnchor(layout, 0.0);
        AnchorPane.setBottomAnchor(layout, 0.0);
        AnchorPane.setLeftAnchor(layout, 0.0);

        VBox hero = ui.hero(tr("ui.console.title"), tr("ui.console.subtitle"));

        sessionPicker = new ComboBox<>(sessionController.items());
        sessionPicker.setPrefWidth(450);
        // Shows the none text for null and the session description otherwise; fromString returns
        // null, so text is not parsed back into a session.
        sessionPicker.setConverter(new StringConverter<>() {
            @Override
            public String toString(ProcessListener object) {
                return object == null ? tr("ui.console.session.none") : sessionFormatter.describeSession(object);
            }

            @Override
            public ProcessListener fromString(String string) {
                return null;
            }
        });
        ui.styleComboBox(sessionPicker, tr("ui.console.session.none"));
        sessionController.bindPicker(sessionPicker);

        AnchorPane latestButton = ui.actionButton(tr("ui.console.latest"), UISettings.colorStyle.current().launch, 110, event -> focusLatest());
        HBox sessionRow = ui.panelRow(10, ui.caption(tr("ui.console.session")), sessionPicker, latestButton);

        searchField = new TextField();
        searchField.setPromptText(tr("ui.console.search_prompt"));
        searchField.setFont(consoleFont(12));
        ui.styleTextField(searchField);
        HBox.setHgrow(searchField, Priority.ALWAYS);
        // Each keystroke rebuilds the list but does not request a scroll to the bottom.
        searchField.textProperty().addListener((obs, oldValue, newValue) -> rebuildVisibleLogs(false));

        levelFilterBox = new ComboBox<>(FXCollections.observableArrayList(ConsoleLogFilter.values()));
        levelFilterBox.getSelectionModel().select(ConsoleLogFilter.ALL);
        levelFilterBox.setPrefWidth(150);
        // The shown text is the filter's translated name, and fromString falls back to ALL.
        levelFilterBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(ConsoleLogFilter object) {
                return object == null ? "" : object.toString();
            }

            @Override
            public ConsoleLogFilter fromString(String string) {
                return ConsoleLogFilter.ALL;
            }
        });
        ui.styleComboBox(levelFilterBox, "");
        levelFilterBox.valueProperty().addListener((obs, oldValue, newValue) -> rebuildVisibleLogs(false));

        autoScrollToggle = new CheckBox(tr("ui.console.follow"));
        autoScrollToggle.setSelected(true);
        ui.styleCheckBox(autoScrollToggle);

        // Clearing the field fires the text listener above, which rebuilds the list.
        AnchorPane clearSearchButton = ui.actionButton(tr("ui.console.clear"), UISettings.colorStyle.current().background, 96, event -> searchField.clear());
        HBox filterRow = ui.panelRow(10, searchField, levelFilterBox, autoScrollToggle, clearSearchButton);

        logView = new WebView();
        logView.setContextMenuEnabled(true);
        logView.setZoom(1.0);
        logView.setStyle("-fx-background-color: rgba(18,14,10,0.94);");
        // An event filter runs before the WebView handles the key, so consumed shortcuts never
        // reach the page.
        logView.addEventFilter(KeyEvent.KEY_PRESSED, this::handleLogAreaShortcuts);
        WebEngine logEngine = logView.getEngine();
        // JavaScript is needed for the scroll-to-bottom script run through executeScript.
        logEngine.setJavaScriptEnabled(true);
        // Starts with the empty-state page; the cached HTML is still an empty string and rendered
        // pages are never empty, so the first real render always loads.
        logEngine.loadContent(buildLogsHtml(List.of(), ""));
        // loadContent is asynchronous, so a requested scroll waits until the new document has
        // loaded; the pending flag is consumed here, so later loads scroll only if asked again.
        logEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED && renderState.consumePendingScrollOnLoadSuccess()) {
                scrollLogViewToBottom();
            }
        });
        VBox.setVgrow(logView, Priority.ALWAYS);

        StackPane logFrame = new StackPane(logView);
        logFrame.setPadding(new Insets(4));
        logFrame.setStyle(ui.logFrameStyle());
        VBox.setVgrow(logFrame, Priority.ALWAYS);

        summaryLabel = ui.footerLabel(ConsoleUiFactory.SUBTITLE_COLOR);
        stateLabel = ui.footerLabel(ConsoleUiFactory.MUTE_COLOR);
        HBox footer = ui.footer(summaryLabel, stateLabel);

        layout.getChildren().addAll(hero, sessionRow, filterRow, logFrame, footer);
        root.getChildren().add(layout);
    }

    /**
     * A different session or a changed log count counts as a source change and asks for a scroll,
     * while a changed query or level only refilters. When nothing differs, only the footer is
     * redrawn, which keeps the state label current.
     */
    private void refreshNow() {
        sessionController.refreshFromHistory();
        ConsoleRefreshSnapshot snapshot = captureRefreshSnapshot();
        boolean sourceChanged = renderState.sourceChanged(snapshot);
        boolean filterChanged = renderState.filterChanged(snapshot);
        if (sourceChanged || filterChanged) {
            rebuildVisibleLogs(snapshot, sourceChanged);
        } else {
            updateFooter(snapshot);
        }
    }

    private void rebuildVisibleLogs(boolean scrollToBottom) {
        rebuildVisibleLogs(captureRefreshSnapshot(), scrollToBottom);
    }

    /**
     * visibleLogs is filled before the log area and the footer read it, and the render state is
     * updated here so the next tick compares against this snapshot.
     */
    private void rebuildVisibleLogs(ConsoleRefreshSnapshot snapshot, boolean scrollToBottom) {
        List<Version.Logging.Log> filtered = filterEngine.filterLogs(snapshot.sourceLogs(), snapshot.filter(), snapshot.searchQuery());
        visibleLogs.setAll(filtered);
        renderState.updateSnapshot(snapshot);
        updateLogArea(snapshot.searchQuery(), scrollToBottom);
        updateFooter(snapshot);
    }

    /**
     * The total comes from the listener's live log list, so it can run ahead of the visible count
     * taken from the snapshot until the next tick. For example, 12 visible out of 340 lines gives
     * the arguments (12, 340, filter name, query summary), and a blank query passes an empty
     * summary.
     */
    private void updateFooter(ConsoleRefreshSnapshot snapshot) {
        ProcessListener selectedListener = snapshot.selectedListener();
        int totalLogs = selectedListener == null ? 0 : selectedListener.logs.size();
        int visibleCount = visibleLogs.size();
        String search = snapshot.searchQuery();

        if (selectedListener == null) {
            summaryLabel.setText(tr("ui.console.summary.none"));
            stateLabel.setText(tr("ui.console.summary.waiting"));
            return;
        }

        String searchSummary = search.isBlank() ? "" : tr("ui.console.summary.query", search);
        summaryLabel.setText(tr(
                "ui.console.summary.lines",
                visibleCount,
                totalLogs,
                snapshot.filter().toString(),
                searchSummary
        ));
        stateLabel.setText(sessionFormatter.describeState(selectedListener));
    }

    private ConsoleRefreshSnapshot captureRefreshSnapshot() {
        return ConsoleRefreshSnapshot.capture(sessionController, filterEngine, searchField, levelFilterBox);
    }

    private String buildLogsHtml(List<Version.Logging.Log> logs, String searchQuery) {
        return logHtmlRenderer.render(logs, searchQuery, tr("ui.console.empty_html"));
    }

    /**
     * HTML identical to the last load is not reloaded. A reload stores the HTML and leaves any
     * scroll to the load listener, while an unchanged page can scroll at once; in both cases it
     * scrolls only when asked and follow is ticked.
     */
    private void updateLogArea(String searchQuery, boolean scrollToBottom) {
        if (logView == null) {
            return;
        }
        String renderedHtml = buildLogsHtml(visibleLogs, searchQuery);
        if (renderState.shouldLoadHtml(renderedHtml)) {
            renderState.storeRenderedHtml(renderedHtml);
            renderState.requestScrollToBottom(scrollToBottom, autoScrollToggle.isSelected());
            logView.getEngine().loadContent(renderedHtml);
            return;
        }
        if (scrollToBottom && autoScrollToggle.isSelected()) {
            scrollLogViewToBottom();
        }
    }

    /**
     * Shortcut+F (Ctrl or Cmd, depending on the platform) moves focus to the search field with its
     * text selected; End scrolls to the newest line only when lines are shown.
     */
    private void handleLogAreaShortcuts(KeyEvent event) {
        if (event.isShortcutDown() && event.getCode() == KeyCode.F) {
            searchField.requestFocus();
            searchField.selectAll();
            event.consume();
            return;
        }
        if (event.getCode() == KeyCode.END && !visibleLogs.isEmpty()) {
            scrollLogViewToBottom();
            event.consume();
        }
    }

    /**
     * The script is posted with runLater so it runs after the current event, and any exception it
     * throws is discarded.
     */
    private void scrollLogViewToBottom() {
        if (logView == null) {
            return;
        }
        Platform.runLater(() -> {
            try {
                logView.getEngine().executeScript("window.scrollTo(0, document.body.scrollHeight);");
            } catch (Exception ignored) {
            }
        });
    }

    private Font scaleFont(Font base, double size) {
        return FontStyle.scale(base, size);
    }

    /**
     * The overload of Translation.get that takes arguments is used only when arguments are given.
     */
    private String tr(String key, Object... args) {
        return args == null || args.length == 0 ? Translation.get(key) : Translation.get(key, args);
    }

    /**
     * Returns the first installed family from the preferred list, falling back to the Monospaced
     * logical font; the installed families are queried on every call.
     */
    private Font consoleFont(double size) {
        List<String> preferred = List.of("JetBrains Mono", "Cascadia Mono", "Consolas", "Fira Code", "Monospaced");
        List<String> installed = Font.getFamilies();
        for (String family : preferred) {
            if (installed.contains(family)) {
                return Font.font(family, size);
            }
        }
        return Font.font("Monospaced", size);
    }
}
