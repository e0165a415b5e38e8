package calderia.loli.ui.launcher.console;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import calderia.loli.minecraft.launch.ProcessListener;

/**
 * Maintains the ordered collection of launcher process sessions shown in the console picker.
 *
 * <p>The controller is responsible for keeping the backing list synchronized with process history,
 * managing the currently selected session, and exposing helper methods for selection by PID or by
 * recency.</p>
 *
 * <p>Typical usage is:</p>
 * <pre>{@code
 * ConsoleSessionController controller = new ConsoleSessionController(this::onSessionChanged);
 * controller.bindPicker(comboBox);
 * controller.refreshFromHistory();
 * }</pre>
 */
public final class ConsoleSessionController {

    /**
     * Backing observable list used by the session picker.
     *
     * <p>Items in this list follow the order of the process history.</p>
     */
    private final ObservableList<ProcessListener> items = FXCollections.observableArrayList();

    /**
     * Callback that should be executed whenever the effective selection changes.
     *
     * <p>This is triggered either when the bound {@link ComboBox} value changes or, when no picker is
     * bound, when the controller updates its selection internally.</p>
     */
    private final Runnable onSelectionChanged;

    /** Currently selected process listener, when one is available. */
    private ProcessListener selectedListener;

    /** Optional UI {@link ComboBox} used to present and switch between tracked sessions. */
    private ComboBox<ProcessListener> picker;

    /**
     * Creates a new controller with the supplied selection callback.
     *
     * @param onSelectionChanged callback notified whenever the selected session changes
     */
    public ConsoleSessionController(Runnable onSelectionChanged) {
        this.onSelectionChanged = onSelectionChanged;
    }

    /**
     * Returns the observable list of tracked sessions.
     *
     * <p>The list should be treated as the single source of truth for session-picker contents.</p>
     *
     * @return session collection backing the picker UI
     */
    public ObservableList<ProcessListener> items() {
        return items;
    }

    /**
     * Returns the currently selected process listener.
     *
     * @return selected listener, or {@code null} when no session is selected
     */
    public ProcessListener selectedListener() {
        return selectedListener;
    }

    /**
     * Binds the controller to a session-picker component and enables bidirectional selection
     * synchronization.
     *
     * <p>The binding:</p>
     * <ul>
     *     <li>registers a value listener on the supplied {@code picker};</li>
     *     <li>updates {@link #selectedListener()} whenever the picker value changes;</li>
     *     <li>notifies the callback supplied in the constructor on every picker value change;</li>
     *     <li>updates picker enabled-state immediately to reflect whether sessions exist.</li>
     * </ul>
     *
     * @param picker picker component that presents available launcher sessions
     */
    public void bindPicker(ComboBox<ProcessListener> picker) {
        this.picker = picker;
        // The listener fires on every value change, including the null set by clearSelection, so
        // once a picker is bound, selectedListener and the callback always follow it.
        picker.valueProperty().addListener((obs, oldValue, newValue) -> {
            selectedListener = newValue;
            onSelectionChanged.run();
        });
        // Called at once so an empty list leaves the picker disabled before the first refresh.
        updatePickerAvailability();
    }

    /**
     * Synchronizes the internal session list with {@link ProcessListener.Collection#getHistory()} and
     * updates selection when appropriate.
     *
     * <p>The method attempts to preserve an already-selected session (matched by process PID). If it
     * cannot retain a previous selection, or no session is currently selected, it selects the first
     * available session. When it is able to retain the same session, it avoids changing the selection
     * unless the picker needs to be aligned with the tracked selection.</p>
     */
    public void refreshFromHistory() {
        // A local copy gives the comparison and setAll below one snapshot to work on.
        List<ProcessListener> history = new ArrayList<>(ProcessListener.Collection.getHistory());
        // Items are replaced only when the PID sequence differs. If history holds new instances
        // with the same PIDs, items keep the old instances.
        if (!sameSessionOrder(history)) {
            items.setAll(history);
        }

        // This branch returns early and never reaches the availability update at the end, so it
        // runs its own before select. The picker is then enabled by the time a value is set.
        if (selectedListener == null) {
            updatePickerAvailability();
            if (!items.isEmpty()) {
                select(items.getFirst());
            } else {
                clearSelection();
            }
            return;
        }

        // Matched by PID rather than by identity, since setAll may have put new instances with the
        // same PID into items.
        ProcessListener retained = findByPid(selectedListener.processID, items);
        // Aligns the picker with the instance held in items. With no picker bound,
        // currentPickerValue is null, so this branch is taken on every refresh and the callback
        // runs each time.
        if (retained != null && currentPickerValue() != retained) {
            select(retained);
            return;
        }

        // The selected process has left history, so this falls back to the first item, or clears
        // when nothing is left.
        if (retained == null) {
            if (items.isEmpty()) {
                clearSelection();
            } else {
                select(items.getFirst());
            }
        }

        // Also reached when the retained session already matches the picker; only availability is
        // refreshed then.
        updatePickerAvailability();
    }

    /**
     * Selects the tracked session that matches the provided PID.
     *
     * @param pid process identifier to match against tracked sessions
     * @return {@code true} when a matching session was found and selected; {@code false} otherwise
     */
    public boolean selectByPid(long pid) {
        // With no match, the current selection is left as it is.
        ProcessListener listener = findByPid(pid, items);
        if (listener == null) {
            return false;
        }
        select(listener);
        return true;
    }

    /**
     * Selects the first tracked session when the collection is not empty.
     *
     * <p>Does nothing when no sessions are currently tracked.</p>
     */
    public void selectLatest() {
        // An empty list leaves the current selection untouched.
        if (items.isEmpty()) {
            return;
        }
        select(items.getFirst());
    }

    /**
     * Applies the supplied selection to the controller and, when bound, to the picker component.
     *
     * @param listener desired selected process listener
     */
    private void select(ProcessListener listener) {
        selectedListener = listener;
        // With a picker bound, the callback runs through the value listener from bindPicker, and
        // only if the value actually changes. Without a picker it is run directly.
        if (picker != null) {
            picker.getSelectionModel().select(listener);
        } else {
            onSelectionChanged.run();
        }
    }

    /**
     * Clears the current selection from controller state and, when present, from the bound picker.
     */
    private void clearSelection() {
        selectedListener = null;
        // Clearing a picker that has a selection fires the value listener with null, which runs
        // the callback. With no picker bound, no callback runs here.
        if (picker != null && picker.getSelectionModel().getSelectedItem() != null) {
            picker.getSelectionModel().clearSelection();
        }
    }

    /**
     * Reads the currently selected value from the bound picker.
     *
     * @return selected listener from the picker, or {@code null} when no picker is bound or nothing is
     *         selected
     */
    private ProcessListener currentPickerValue() {
        return picker == null ? null : picker.getSelectionModel().getSelectedItem();
    }

    /**
     * Enables or disables picker interaction based on whether tracked sessions exist.
     *
     * <p>When there are no sessions, the picker is disabled and its popup closed (if currently showing) to
     * avoid presenting an empty interactive dropdown.</p>
     */
    private void updatePickerAvailability() {
        if (picker == null) {
            return;
        }
        boolean hasSessions = !items.isEmpty();
        // The popup is closed before disabling so an open dropdown does not stay on screen over an
        // empty list.
        if (!hasSessions && picker.isShowing()) {
            picker.hide();
        }
        picker.setDisable(!hasSessions);
        // Dimmed to 0.72 opacity while disabled, full opacity otherwise.
        picker.setOpacity(hasSessions ? 1.0D : 0.72D);
    }

    /**
     * Checks whether the provided history list has the same order and PID sequence as the current
     * controller list.
     *
     * @param history history-derived list to compare
     * @return {@code true} when both lists represent identical session order; {@code false} otherwise
     */
    private boolean sameSessionOrder(List<ProcessListener> history) {
        // Example: items with PIDs 101, 205 against history 101, 205 gives true; history 205, 101
        // gives false.
        if (history.size() != items.size()) {
            return false;
        }
        for (int index = 0; index < history.size(); index++) {
            // Only PIDs are compared; no other field of the listeners plays a part.
            if (history.get(index).processID != items.get(index).processID) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the listener with the provided PID in a list.
     *
     * @param pid listener PID to search for
     * @param listeners listeners to inspect
     * @return matching listener, or {@code null} when none matches
     */
    private ProcessListener findByPid(long pid, List<ProcessListener> listeners) {
        // If PIDs repeat, the first match in list order wins.
        for (ProcessListener listener : listeners) {
            if (listener.processID == pid) {
                return listener;
            }
        }
        return null;
    }
}
