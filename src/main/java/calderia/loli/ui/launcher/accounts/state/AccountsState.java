/*
 * Shared holder for the account section's nodes; AccountsUiController fills these fields in
 * buildOverview, and they stay null until then.
 */
package calderia.loli.ui.launcher.accounts.state;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public final class AccountsState {
    public Label summaryLabel;
    public Label feedbackLabel;
    public AnchorPane signInButton;
    public AnchorPane signOutButton;
    public VBox list;
}
