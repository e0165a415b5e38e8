/*
 * Turns page switches into refresh calls. Leaving the wardrobe runs the preview resetter, and
 * arriving at the mods or launch page runs that page's refresher. The controller calls the host
 * even when the same page is chosen again, so reselecting mods or launch runs its refresher again.
 */
package calderia.loli.ui.launcher.navigation;

import calderia.loli.ui.launcher.page.Page;

public final class NavigationHostAdapter implements NavigationController.Host {
    private final Runnable wardrobePreviewResetter;
    private final Runnable optionalModsRefresher;
    private final Runnable buildStatusRefresher;

    public NavigationHostAdapter(Runnable wardrobePreviewResetter,
                                 Runnable optionalModsRefresher,
                                 Runnable buildStatusRefresher) {
        this.wardrobePreviewResetter = wardrobePreviewResetter;
        this.optionalModsRefresher = optionalModsRefresher;
        this.buildStatusRefresher = buildStatusRefresher;
    }

    @Override
    public void onPageSwitch(Page previousPage, Page nextPage) {
        // Checking nextPage skips the reset when the wardrobe itself is chosen again.
        if (previousPage == Page.WARDROBE && nextPage != Page.WARDROBE) {
            wardrobePreviewResetter.run();
        }
        if (nextPage == Page.MODS) {
            optionalModsRefresher.run();
        }
        if (nextPage == Page.LAUNCH) {
            buildStatusRefresher.run();
        }
    }
}
