/*
 * Shows a window in an undecorated JavaFX stage and redraws its custom frame and content whenever
 * the size or the content changes. The constructor configures the stage, builds the minimize,
 * geometry, frame and shortcut controllers, installs property listeners, renders once and shows
 * the stage. Rendering goes through frameRenderer, which pulls the current ShellContent back
 * through renderContent; the first render creates the Scene with its stylesheet and shortcuts, and
 * later renders only swap its root. Sizes are read from SizeManager under sizeToken and passed
 * through the geometry controller before drawing.
 */
package calderia.loli.ui.launcher.shell;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.UIManager;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LauncherWindowShell {
    private static final Logger logger = LogManager.getLogger(LauncherWindowShell.class);
    private static final String WINDOW_STYLESHEET = "assets/styles/wlauncher.css";

    private final Stage stage;
    private final SizeManager.Token sizeToken;
    private final WindowFrameRenderer frameRenderer;
    private final WindowMinimizeController minimizeController;
    private final WindowShortcutController shortcutController;
    private final WindowGeometryController geometryController;

    /**
     * Stays null until apply is called; renderContent then hands null to the frame renderer.
     */
    private ShellContent content = null;
    private final boolean utility;

    public LauncherWindowShell(Stage stage, SizeManager.Token sizeToken, String title) {
        this(stage, sizeToken, title, false);
    }

    public LauncherWindowShell(Stage stage, SizeManager.Token sizeToken, String title, boolean utility) {
        this.stage = stage;
        this.sizeToken = sizeToken;
        this.utility = utility;

        // initStyle must run before the stage is first shown, which happens at the end of this
        // constructor.
        configureStage(title);

        // Must be created first: the shortcut and frame hosts bind
        // minimizeController::minimizeAnimated immediately, and a bound method reference on a null
        // receiver throws.
        this.minimizeController = new WindowMinimizeController(stage);
        this.geometryController = new WindowGeometryController(createGeometryHost());
        this.frameRenderer = new WindowFrameRenderer(createFrameRendererHost());
        this.shortcutController = new WindowShortcutController(createShortcutHost());

        // Listeners are installed only after every controller they call exists.
        installStageListeners();

        // The first render builds the scene, then the windowed bounds are captured, then the stage
        // is shown.
        refresh();
        geometryController.captureWindowedBounds();
        stage.show();
    }

    private void configureStage(String title) {
        stage.setTitle(title);
        stage.getIcons().add(UIManager.icon);
        stage.initStyle(StageStyle.UNDECORATED);
    }

    private void installStageListeners() {
        stage.widthProperty().addListener((obs, old, value) -> geometryController.handleWidthChanged(value.intValue(), value.doubleValue()));
        stage.heightProperty().addListener((obs, old, value) -> geometryController.handleHeightChanged(value.intValue(), value.doubleValue()));
        stage.xProperty().addListener((obs, old, value) -> geometryController.handleXChanged(value.doubleValue()));
        stage.yProperty().addListener((obs, old, value) -> geometryController.handleYChanged(value.doubleValue()));
        stage.iconifiedProperty().addListener((obs, wasIconified, iconified) -> minimizeController.handleIconifiedChanged(iconified));
    }

    public void resize(WindowSize size) {
        try {
            var oldSize = SizeManager.get(sizeToken);
            var currentSize = refreshSize(size);
            // Only dimensions that changed are passed on, and unchanged ones become 0; with an old
            // size of 800x600 and a new one of 1024x600 the call is renderToScene(1024, 0, false).
            var w = currentSize.width() != oldSize.width() ? currentSize.width() : 0;
            var h = currentSize.height() != oldSize.height() ? currentSize.height() : 0;
            renderToScene(w, h, false);
            logger.trace("Window \"{}\" resized. ({}x{})", stage.getTitle(), currentSize.width(), currentSize.height());
        } catch (Exception e) {
            // Failures are logged rather than rethrown, so a failed resize leaves the current
            // scene in place.
            logger.warn("Exception when window \"{}\" resize: {}", stage.getTitle(), ExceptionUtils.getMessages(e));
        }
    }

    public void refresh() {
        try {
            // Re-applies the stored size and redraws everything with redrawAll true, unlike
            // resize.
            var size = refreshSize(SizeManager.get(sizeToken));
            renderToScene(size.width(), size.height(), true);
            logger.trace("Window \"{}\" refreshed.", stage.getTitle());
        } catch (Exception e) {
            logger.warn("Exception when window \"{}\" refresh: {}", stage.getTitle(), ExceptionUtils.getMessages(e));
        }
    }

    public void apply(ShellContent content) {
        this.content = content;
        refresh();
    }

    public void close() {
        // The minimize animation is stopped before hiding, and the stage is de-iconified before it
        // is closed.
        minimizeController.stopAnimation(true);
        stage.hide();
        stage.setIconified(false);
        stage.close();
        logger.trace("Window \"{}\" closed.", stage.getTitle());
    }

    private WindowSize refreshSize(WindowSize size) {
        return geometryController.refreshSize(size);
    }

    private Scene buildScene(Parent root) {
        var scene = new Scene(root);
        scene.setFill(Color.rgb(24, 24, 24));

        try {
            // getSystemResource returns null for a missing resource, so toExternalForm throws and
            // the catch below logs it at debug level; the window still opens without the
            // stylesheet.
            var stylesheet = ClassLoader.getSystemResource(WINDOW_STYLESHEET).toExternalForm();
            scene.getStylesheets().add(stylesheet);
        } catch (Exception e) {
            logger.debug("Unable to load stylesheet {}: {}", WINDOW_STYLESHEET, ExceptionUtils.getMessages(e));
        }

        // Shortcuts are installed only when a scene is built, and because later renders reuse the
        // scene this happens once.
        shortcutController.install(scene);
        return scene;
    }

    private void toggleFullscreenAnimated() {
        geometryController.toggleFullscreenAnimated();
    }

    private boolean isExpanded() {
        return geometryController.isExpanded();
    }

    private void renderToScene(int width, int height, boolean redrawAll) {
        var root = frameRenderer.render(width, height, redrawAll);
        var currentScene = stage.getScene();
        // No scene exists only on the first render, so a scene is built just this once.
        if (currentScene == null) {
            stage.setScene(buildScene(root));
            return;
        }
        // Later renders keep the existing scene, so its fill, stylesheet and shortcut handlers
        // stay in place.
        currentScene.setRoot(root);
    }

    private Parent renderContent(int width, int height, boolean redrawAll) {
        return content == null ? null : content.render(width, height, redrawAll);
    }

    private WindowShortcutController.Host createShortcutHost() {
        return new WindowShortcutHostAdapter(
                this::isExpanded,
                utility,
                this::close,
                this::toggleFullscreenAnimated,
                minimizeController::minimizeAnimated
        );
    }

    private WindowFrameRenderer.Host createFrameRendererHost() {
        return new WindowFrameHostAdapter(
                stage,
                this::isExpanded,
                utility,
                this::close,
                this::toggleFullscreenAnimated,
                minimizeController::minimizeAnimated,
                this::resize,
                this::renderContent
        );
    }

    private WindowGeometryController.Host createGeometryHost() {
        return new WindowGeometryHostAdapter(
                stage,
                sizeToken,
                () -> minimizeController.isAnimating() || stage.isIconified(),
                this::renderToScene
        );
    }
}
