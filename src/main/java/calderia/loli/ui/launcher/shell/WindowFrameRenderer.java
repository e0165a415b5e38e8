/*
 * Wraps a window's content in its own frame. A BorderPane holds the title bar on top and the
 * content in the centre, and a StackPane lays a resize grip over its lower-right corner. render
 * records the latest non-zero size, builds the title bar on the first call or on a full redraw,
 * hides the grip while the window is expanded, and asks the Host for content sized to the area
 * below the bar. The bar and grip handlers share dragX and dragY, an offset taken when the mouse
 * is pressed. Moving, resizing, toggling and closing all go through the Host.
 */
package calderia.loli.ui.launcher.shell;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import calderia.loli.minecraft.launch.options.WindowSize;

/**
 * Draws the undecorated window's frame: a title bar that drags the window (a double click toggles
 * the expanded state), the minimise, fullscreen and close buttons, a resize grip in the lower right
 * corner and the content below the title bar.
 */
public final class WindowFrameRenderer {
    /**
     * Public so callers can size content; render subtracts it from the window height to get the
     * content height.
     */
    public static final int TITLE_BAR_HEIGHT = 34;
    private static final int GRIP_SIZE = 16;
    // The grip never shrinks a window below this, whatever the stage's own minimum.
    private static final double MIN_WIDTH = 320;
    private static final double MIN_HEIGHT = 240;

    private final Host host;
    private final BorderPane frame = new BorderPane();
    private final Region grip = new Region();
    /**
     * The grip is added after the frame, so it is drawn on top and gets the clicks in its corner.
     */
    private final StackPane root = new StackPane(frame, grip);
    private int width;
    private int height;
    /**
     * For the title bar these hold the pointer minus the window origin; for the grip, the pointer
     * minus the window size. A press on either one overwrites them.
     */
    private double dragX;
    private double dragY;

    public WindowFrameRenderer(Host host) {
        this.host = host;
        root.getStyleClass().add("window-frame");
        grip.getStyleClass().add("window-resize-grip");
        grip.setId("window-resize-grip");
        grip.setPrefSize(GRIP_SIZE, GRIP_SIZE);
        // The maximum size stops the StackPane from stretching the grip over the whole window.
        grip.setMaxSize(GRIP_SIZE, GRIP_SIZE);
        grip.setCursor(Cursor.SE_RESIZE);
        StackPane.setAlignment(grip, Pos.BOTTOM_RIGHT);
        installResizeGrip();
    }

    /**
     * A width or height of 0 keeps the last one. The content gets the area below the title bar.
     */
    public Parent render(int width, int height, boolean redrawAll) {
        // The stored size sets the root's preferred size, so a call with 0 keeps the last known
        // dimension.
        if (width > 0) {
            this.width = width;
        }
        if (height > 0) {
            this.height = height;
        }
        // The fullscreen glyph and the title reflect the state when the bar is built, so they
        // update only on a full redraw.
        if (redrawAll || frame.getTop() == null) {
            frame.setTop(buildTitleBar());
        }
        grip.setVisible(!host.isExpanded());
        root.setPrefSize(this.width, this.height);

        // Uses the argument, not the stored height, so 0 reaches the content unchanged as
        // "unchanged". For example, 740 gives 706 and 20 gives 1.
        int contentHeight = height > 0 ? Math.max(height - TITLE_BAR_HEIGHT, 1) : 0;
        Parent content = host.renderContent(width, contentHeight, redrawAll);
        // The centre is replaced only when the Host returns a different node, so an unchanged node
        // is not removed and added again.
        if (frame.getCenter() != content) {
            frame.setCenter(content);
        }
        return root;
    }

    private HBox buildTitleBar() {
        Stage stage = host.stage();
        Label title = new Label(stage.getTitle());
        title.getStyleClass().add("window-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bar = new HBox(4, title, spacer);
        bar.getStyleClass().add("window-title-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setMinHeight(TITLE_BAR_HEIGHT);
        bar.setPrefHeight(TITLE_BAR_HEIGHT);
        // Utility windows get no minimise button.
        if (!host.isUtility()) {
            bar.getChildren().add(frameButton("window-minimize", "\u2013", host::minimizeAnimated));
        }
        bar.getChildren().add(frameButton("window-fullscreen", host.isExpanded() ? "\u2750" : "\u25A1", host::toggleFullscreenAnimated));
        Button close = frameButton("window-close", "\u2715", host::closeWindow);
        close.getStyleClass().add("window-close-button");
        bar.getChildren().add(close);

        // Dragging moves the window, except when it fills the screen.
        bar.setOnMousePressed(event -> {
            dragX = event.getScreenX() - stage.getX();
            dragY = event.getScreenY() - stage.getY();
        });
        bar.setOnMouseDragged(event -> {
            if (!host.isExpanded()) {
                stage.setX(event.getScreenX() - dragX);
                stage.setY(event.getScreenY() - dragY);
            }
        });
        bar.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                host.toggleFullscreenAnimated();
            }
        });
        return bar;
    }

    private static Button frameButton(String id, String glyph, Runnable action) {
        Button button = new Button(glyph);
        button.setId(id);
        button.getStyleClass().add("window-button");
        // Keeps keyboard focus away from the frame buttons.
        button.setFocusTraversable(false);
        button.setOnAction(event -> action.run());
        return button;
    }

    private void installResizeGrip() {
        grip.setOnMousePressed(event -> {
            // The offset is the pointer minus the current window size, so dragging changes the
            // size by the pointer's travel. For example, with width 1180 and a press at x 1400,
            // dragX is 220, and dragging to 1500 asks for width 1280.
            dragX = event.getScreenX() - host.stage().getWidth();
            dragY = event.getScreenY() - host.stage().getHeight();
            // Consuming the press keeps it from bubbling up to handlers on the parent nodes.
            event.consume();
        });
        grip.setOnMouseDragged(event -> {
            if (!host.isExpanded()) {
                // Clamped to at least 320×240 and truncated to whole pixels. Dragging does nothing
                // while the window is expanded.
                host.resizeWindow(WindowSize.window(
                        (int) Math.max(event.getScreenX() - dragX, MIN_WIDTH),
                        (int) Math.max(event.getScreenY() - dragY, MIN_HEIGHT)
                ));
            }
            event.consume();
        });
    }

    /**
     * Window actions and state that the frame delegates to its owner.
     */
    public interface Host {
        Stage stage();

        boolean isExpanded();

        boolean isUtility();

        void closeWindow();

        void toggleFullscreenAnimated();

        void minimizeAnimated();

        void resizeWindow(WindowSize size);

        Parent renderContent(int width, int height, boolean redrawAll);
    }
}
