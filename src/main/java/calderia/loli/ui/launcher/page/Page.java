/*
 * Enumerates the launcher pages, each carrying a translation key string; WARDROBE uses an
 * accounts-tab key rather than a page key.
 */
package calderia.loli.ui.launcher.page;

public enum Page {
    LAUNCH("ui.page.launch"),
    ACCOUNTS("ui.page.accounts"),
    MODS("ui.page.mods"),
    WARDROBE("ui.tab.accounts.wardrobe"),
    SETTINGS("ui.page.settings");

    private final String translationKey;

    Page(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }
}
