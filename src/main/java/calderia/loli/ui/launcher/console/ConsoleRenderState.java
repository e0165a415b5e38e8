/*
 * Holds what the console last rendered: session id, log count, query, filter and the HTML
 * document, plus a one-shot scroll request for the next page load. ConsoleContent compares each
 * snapshot against this state to decide whether to refilter and whether to reload the WebView.
 */
package calderia.loli.ui.launcher.console;

import java.util.Objects;

public final class ConsoleRenderState {

    private long lastRenderedPid = Long.MIN_VALUE;
    private int lastRenderedLogCount = -1;
    private String lastSearchQuery = "";
    private ConsoleLogFilter lastLogFilter = ConsoleLogFilter.ALL;
    private String lastRenderedHtml = "";
    private boolean pendingScrollToBottom;

    public boolean sourceChanged(ConsoleRefreshSnapshot snapshot) {
        return snapshot.processId() != lastRenderedPid || snapshot.liveLogCount() != lastRenderedLogCount;
    }

    public boolean filterChanged(ConsoleRefreshSnapshot snapshot) {
        return !Objects.equals(snapshot.searchQuery(), lastSearchQuery) || snapshot.filter() != lastLogFilter;
    }

    public void updateSnapshot(ConsoleRefreshSnapshot snapshot) {
        lastRenderedPid = snapshot.processId();
        // The stored count is the snapshot's, while sourceChanged compares it with the live count,
        // so lines added after the capture trigger another rebuild on the next tick.
        lastRenderedLogCount = snapshot.snapshotLogCount();
        lastSearchQuery = snapshot.searchQuery();
        lastLogFilter = snapshot.filter();
    }

    public boolean shouldLoadHtml(String renderedHtml) {
        return !Objects.equals(lastRenderedHtml, renderedHtml);
    }

    public void storeRenderedHtml(String renderedHtml) {
        lastRenderedHtml = renderedHtml;
    }

    /**
     * Replaces any earlier request, so a reload made without a scroll request cancels one that is
     * still pending.
     */
    public void requestScrollToBottom(boolean scrollToBottom, boolean autoScrollEnabled) {
        pendingScrollToBottom = scrollToBottom && autoScrollEnabled;
    }

    public boolean consumePendingScrollOnLoadSuccess() {
        if (!pendingScrollToBottom) {
            return false;
        }
        pendingScrollToBottom = false;
        return true;
    }
}
