/*
 * Immutable record of the inputs for one refresh: the selected session, the normalized query, the
 * level filter, and the list that snapshotLogs returned. capture reads the controls with
 * fallbacks: an empty query, the ALL filter, and an empty list when nothing is selected.
 */
package calderia.loli.ui.launcher.console;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.ProcessListener;

public record ConsoleRefreshSnapshot(
        ProcessListener selectedListener,
        String searchQuery,
        ConsoleLogFilter filter,
        List<Version.Logging.Log> sourceLogs
) {

    public static ConsoleRefreshSnapshot capture(
            ConsoleSessionController sessionController,
            ConsoleLogFilterEngine filterEngine,
            TextField searchField,
            ComboBox<ConsoleLogFilter> levelFilterBox
    ) {
        String search = filterEngine.normalizeQuery(searchField == null ? "" : searchField.getText());
        ConsoleLogFilter selectedFilter = levelFilterBox == null || levelFilterBox.getValue() == null
                ? ConsoleLogFilter.ALL
                : levelFilterBox.getValue();
        ProcessListener selectedListener = sessionController.selectedListener();
        List<Version.Logging.Log> sourceLogs = selectedListener == null
                ? List.of()
                : selectedListener.snapshotLogs();
        return new ConsoleRefreshSnapshot(selectedListener, search, selectedFilter, sourceLogs);
    }

    /**
     * Long.MIN_VALUE and -1 for no session equal ConsoleRenderState's starting values, so with no
     * session, an empty query and ALL, the first tick sees no change and only updates the footer.
     */
    public long processId() {
        return selectedListener == null ? Long.MIN_VALUE : selectedListener.processID;
    }

    /**
     * Reads the listener's live list at call time, unlike snapshotLogCount, which counts the
     * captured list.
     */
    public int liveLogCount() {
        return selectedListener == null ? -1 : selectedListener.logs.size();
    }

    public int snapshotLogCount() {
        return sourceLogs.size();
    }
}
