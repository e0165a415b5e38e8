/*
 * A callback that supplies a LauncherUiKit to UI code.
 */
package calderia.loli.ui.launcher.callbacks;

import calderia.loli.ui.launcher.components.LauncherUiKit;

@FunctionalInterface
public interface UiKitProvider {
    LauncherUiKit uiKit();
}
