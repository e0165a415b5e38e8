/*
 * Static helpers that give the onboarding dialogs their centered rows, labels, body column and a
 * hidden indeterminate progress bar.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public final class AccountsOnboardingUiSupport {
    private AccountsOnboardingUiSupport() {
    }

    public static ProgressBar indeterminateProgressBar(double width) {
        ProgressBar progressBar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
        // Starts unmanaged and invisible, so it takes no layout space until the controller's
        // setActionLoading reveals it.
        progressBar.setManaged(false);
        progressBar.setVisible(false);
        progressBar.setPrefWidth(width);
        progressBar.setStyle("-fx-accent: #c6a35a;");
        return progressBar;
    }

    public static HBox centeredRow(Node... children) {
        HBox row = new HBox(children);
        row.setAlignment(Pos.CENTER);
        return row;
    }

    public static void configureCenteredParagraph(Label label, double maxWidth) {
        label.setTextAlignment(TextAlignment.CENTER);
        label.setAlignment(Pos.CENTER);
        label.setMaxWidth(maxWidth);
    }

    public static void configureCenteredMessage(Label label) {
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        // Unlike configureCenteredParagraph, the width is unbounded, so the message can span the
        // whole body.
        label.setMaxWidth(Double.MAX_VALUE);
    }

    public static VBox centeredBody(double maxWidth, double spacing, Node... children) {
        // The body is capped at maxWidth and its children stack from the top, with the given
        // spacing between them.
        VBox body = new VBox(spacing, children);
        body.setAlignment(Pos.TOP_CENTER);
        body.setMaxWidth(maxWidth);
        return body;
    }
}
