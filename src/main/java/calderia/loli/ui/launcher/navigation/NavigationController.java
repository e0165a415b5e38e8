/*
 * Holds one content node and one nav button per page, and switches which page is shown. activate()
 * notifies the host and fades each nav button toward its selected or inactive opacity. It then
 * either sets the pages instantly or cross-fades them, sliding the old page out to the left while
 * the new one slides in from the right. Only one page transition runs at a time, and a new
 * activation stops the running one.
 */
package calderia.loli.ui.launcher.navigation;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

import calderia.loli.ui.launcher.page.Page;
import calderia.loli.ui.launcher.theme.LauncherTheme;

public final class NavigationController {
    private final Host host;
    /**
     * Both maps iterate in Page declaration order. Registering a page again replaces its earlier
     * button and content.
     */
    private final Map<Page, Parent> pages = new EnumMap<>(Page.class);
    private final Map<Page, AnchorPane> navButtons = new EnumMap<>(Page.class);

    /**
     * Starts as the constructor's page whether or not content was ever registered for it, so the
     * first lookup of the previous page may return null.
     */
    private Page activePage;
    /**
     * Forces the first activation to set every page instantly, with no animation.
     */
    private boolean firstPageActivation = true;
    private ParallelTransition pageTransition;

    public NavigationController(Host host, Page initialPage) {
        this.host = host;
        this.activePage = initialPage;
    }

    public void register(Page page, AnchorPane navButton, Parent content) {
        this.navButtons.put(page, navButton);
        this.pages.put(page, content);
    }

    public Collection<Parent> pageViews() {
        // Returns the map's live view in Page order, so later registrations also appear through
        // it.
        return pages.values();
    }

    public void activate(Page page) {
        if (page == null || pages.isEmpty()) {
            return;
        }

        Page previousPage = activePage;
        Parent previous = pages.get(previousPage);
        Parent next = pages.get(page);
        // The active page, the host callback and the button fade all happen before the content
        // check, so they take effect even for a page with no registered content.
        activePage = page;
        host.onPageSwitch(previousPage, page);
        animateNavigationSelection(page);

        if (next == null) {
            return;
        }
        // Stopping a transition does not fire its onFinished handler. The pages it moved are
        // corrected later, by the instant branch or by the new transition's final reset.
        if (pageTransition != null) {
            pageTransition.stop();
            pages.values().forEach(node -> setTransitionCache(node, false));
            pageTransition = null;
        }
        // A page switch is instant on the first call, when the previous page has no content, or
        // when the previous and next pages are the same node.
        if (firstPageActivation || previous == null || previous == next) {
            pages.forEach((key, node) -> {
                boolean active = key == page;
                node.setVisible(active);
                node.setManaged(active);
                node.setOpacity(active ? 1.0 : 0.0);
                node.setTranslateX(0);
                setTransitionCache(node, false);
            });
            firstPageActivation = false;
            return;
        }

        // Both pages are managed and visible during the switch so they overlap. The next page
        // starts transparent and 28 pixels to the right.
        previous.setManaged(true);
        previous.setVisible(true);
        next.setManaged(true);
        next.setVisible(true);
        next.setOpacity(0.0);
        next.setTranslateX(28);
        // Both pages are cached with the SPEED hint only while the transition runs; the cache is
        // cleared again on finish or stop.
        setTransitionCache(previous, true);
        setTransitionCache(next, true);

        FadeTransition fadeOut = new FadeTransition(Duration.millis(150), previous);
        // The fade-out starts at no less than 0.92. For example, a page left at 0.4 by an
        // interrupted switch jumps to 0.92 and then fades out.
        fadeOut.setFromValue(Math.max(previous.getOpacity(), 0.92));
        fadeOut.setToValue(0.0);
        fadeOut.setInterpolator(Interpolator.EASE_BOTH);

        TranslateTransition slideOut = new TranslateTransition(Duration.millis(150), previous);
        slideOut.setFromX(previous.getTranslateX());
        slideOut.setToX(-20);
        slideOut.setInterpolator(Interpolator.EASE_BOTH);

        // The fade-in takes 230 ms against the fade-out's 150 ms, so the parallel transition lasts
        // 230 ms. The old page is fully gone for the last 80 ms.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(230), next);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.setInterpolator(Interpolator.EASE_BOTH);

        TranslateTransition slideIn = new TranslateTransition(Duration.millis(230), next);
        slideIn.setFromX(28);
        slideIn.setToX(0);
        slideIn.setInterpolator(Interpolator.EASE_BOTH);

        pageTransition = new ParallelTransition(fadeOut, slideOut, fadeIn, slideIn);
        // The final reset covers every page, not only the previous and next ones, so a page left
        // visible by a stopped transition is hidden too.
        pageTransition.setOnFinished(event -> {
            pages.forEach((key, node) -> {
                boolean active = key == page;
                node.setVisible(active);
                node.setManaged(active);
                node.setOpacity(active ? 1.0 : 0.0);
                node.setTranslateX(0);
                setTransitionCache(node, false);
            });
            pageTransition = null;
        });
        pageTransition.play();
        firstPageActivation = false;
    }

    private void animateNavigationSelection(Page page) {
        navButtons.forEach((key, node) -> {
            boolean selected = key == page;
            // Each timeline starts from the button's current opacity, so a switch made mid-fade
            // carries on from where that fade had reached.
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.ZERO,
                            new KeyValue(node.opacityProperty(), node.getOpacity(), Interpolator.LINEAR)
                    ),
                    new KeyFrame(
                            Duration.millis(180),
                            new KeyValue(node.opacityProperty(), selected ? 1.0 : LauncherTheme.INACTIVE_NAV_BUTTON_OPACITY, Interpolator.EASE_BOTH)
                    )
            );
            timeline.play();
        });
    }

    private void setTransitionCache(Node node, boolean enabled) {
        // Null is ignored, so callers can pass the result of a lookup that found no content.
        if (node == null) return;
        node.setCache(enabled);
        node.setCacheHint(enabled ? CacheHint.SPEED : CacheHint.DEFAULT);
    }

    /**
     * Called on every activate with a non-null page, including a page that is already active,
     * before any animation starts.
     */
    public interface Host {
        void onPageSwitch(Page previousPage, Page nextPage);
    }
}
