/*
 * Checks how LaunchActionButtonStyleSupport picks a button style: first from the launch state,
 * where busy beats a pending update, then from the English progress texts.
 */
package calderia.loli.ui.launcher.launch.view;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.settings.ColorStyle;
import calderia.loli.utils.Translation;

class LaunchActionButtonStyleSupportTest {
    private static final ColorStyle styles = ColorStyle.laurel;

    private static ColorStyle.ButtonStyle styleFor(String progressKey) {
        var state = new LaunchState();
        // Only the progress text is set, so the style depends on that text alone.
        state.progressText = Translation.get(progressKey);
        return LaunchActionButtonStyleSupport.resolve(state, styles);
    }

    @Test
    void styleFollowsStateThenTheEnglishProgressTexts() {
        var state = new LaunchState();
        assertSame(styles.launch, LaunchActionButtonStyleSupport.resolve(state, styles));
        // A status counting as a pending update switches the idle style from launch to account.
        state.cachedBuildStatus = new ModpackSynchronizer.BuildStatus(true, false, 10, 3);
        assertSame(styles.account, LaunchActionButtonStyleSupport.resolve(state, styles));
        // Busy (like cancel and error) wins over a pending update.
        state.busy = true;
        assertSame(styles.close, LaunchActionButtonStyleSupport.resolve(state, styles));

        // The updating-build text gives the same account style as a pending update, while the
        // checking-access text keeps the launch style.
        assertSame(styles.account, styleFor("ui.launch.feedback.updating_build"));
        assertSame(styles.launch, styleFor("ui.launch.feedback.checking_access"));
    }
}
