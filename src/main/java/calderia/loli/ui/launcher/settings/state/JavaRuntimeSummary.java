package calderia.loli.ui.launcher.settings.state;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Translation;

public final class JavaRuntimeSummary {
    private JavaRuntimeSummary() {
    }

    /**
     * The newest known runtime, else the one running the launcher; the launch itself picks the
     * runtime of the game's required version.
     */
    public static String summarize() {
        JavaRuntime runtime = JavaRuntime.Collection.getOne();
        if (runtime == null) {
            runtime = JavaRuntime.current.orElse(null);
        }
        return runtime == null
                ? Translation.get("generic.auto")
                : Translation.get("ui.settings.runtime.auto_summary", runtime.version().feature());
    }
}
