/*
 * Adapts values fixed at construction to the WindowGeometryController.Host interface. The stage
 * and size token are returned exactly as given, the minimising state is read from the supplier on
 * every call, and each render request goes straight to the SceneRenderer. The adapter holds no
 * state of its own beyond these four references, so it only mirrors what its owner supplies.
 */
package calderia.loli.ui.launcher.shell;

import java.util.function.BooleanSupplier;

import javafx.stage.Stage;

/**
 * Implements the geometry host by forwarding to the values and callbacks given at construction.
 */
public final class WindowGeometryHostAdapter implements WindowGeometryController.Host {
    private final Stage stage;
    private final SizeManager.Token sizeToken;
    private final BooleanSupplier minimisingSupplier;
    private final SceneRenderer renderer;

    public WindowGeometryHostAdapter(Stage stage, SizeManager.Token sizeToken, BooleanSupplier minimisingSupplier,
                                     SceneRenderer renderer) {
        this.stage = stage;
        this.sizeToken = sizeToken;
        this.minimisingSupplier = minimisingSupplier;
        this.renderer = renderer;
    }

    @Override
    public Stage stage() {
        return stage;
    }

    @Override
    public SizeManager.Token sizeToken() {
        return sizeToken;
    }

    @Override
    public boolean isMinimising() {
        // The supplier is evaluated on each call instead of being cached, so the answer follows
        // the owner's current minimising state.
        return minimisingSupplier.getAsBoolean();
    }

    @Override
    public void renderToScene(int width, int height, boolean redrawAll) {
        renderer.render(width, height, redrawAll);
    }

    interface SceneRenderer {
        void render(int width, int height, boolean redrawAll);
    }
}
