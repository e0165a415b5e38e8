/*
 * Builds and refreshes the launcher's account section: an action row with sign-in and sign-out
 * buttons, a summary and feedback line, and a list holding either an empty-state paragraph or a
 * card for the one account Host returns. Node references live in the shared AccountsState, so
 * later refreshes reach the same nodes. Every read of the account, every translation and every
 * wardrobe side effect goes through Host. populateAccounts is the main refresh entry, and it also
 * re-syncs the buttons, the summary and the wardrobe.
 */
package calderia.loli.ui.launcher.accounts.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.accounts.state.AccountsState;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;

public final class AccountsUiController {
    private final Host host;
    private final LauncherUiKit uiKit;
    private final AccountsState state;
    private final Color bodyColor;

    public AccountsUiController(Host host, AccountsState state, Color bodyColor) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.state = state;
        this.bodyColor = bodyColor;
    }

    public Parent buildOverview() {
        VBox layout = uiKit.sectionLayout();
        this.state.summaryLabel = uiKit.paragraph("");
        this.state.feedbackLabel = uiKit.messageLabel();

        // Both buttons are created here, but updateActionButtons shows only one at a time,
        // depending on whether Host reports an account.
        this.state.signInButton = LauncherButtons.textButton(UISettings.colorStyle.current().account, 240, 40,
                this.host.tr("ui.accounts.sign_in"), UISettings.fontStyle.title,
                event -> this.host.startDiscordAccountLogin());
        this.state.signOutButton = LauncherButtons.textButton(UISettings.colorStyle.current().close, 180, 40,
                this.host.tr("ui.accounts.sign_out"), UISettings.fontStyle.title,
                event -> this.host.signOutManagedAccount());

        HBox actionRow = new HBox(8, this.state.signInButton, this.state.signOutButton);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        // The list must exist before populateAccounts runs; otherwise that call takes its
        // list-less branch and only touches the wardrobe.
        this.state.list = new VBox(6);
        populateAccounts();

        layout.getChildren().addAll(this.state.summaryLabel, actionRow, this.state.feedbackLabel, this.state.list);
        refreshSummary();
        return layout;
    }

    /**
     * Setting managed as well as visible drops the hidden button from the HBox layout, so the
     * shown button sits at the row's start with no empty gap. The null checks allow calls before
     * buildOverview.
     */
    public void updateActionButtons() {
        boolean signedIn = this.host.resolveAccount() != null;
        if (this.state.signInButton != null) {
            this.state.signInButton.setManaged(!signedIn);
            this.state.signInButton.setVisible(!signedIn);
        }
        if (this.state.signOutButton != null) {
            this.state.signOutButton.setManaged(signedIn);
            this.state.signOutButton.setVisible(signedIn);
        }
    }

    public void refreshSummary() {
        if (this.state.summaryLabel != null) {
            // The summary text appears only while signed out; when an account is present it is
            // emptied and removed from the layout.
            boolean showSummary = this.host.resolveAccount() == null;
            this.state.summaryLabel.setManaged(showSummary);
            this.state.summaryLabel.setVisible(showSummary);
            this.state.summaryLabel.setText(showSummary ? this.host.tr("ui.accounts.summary.empty") : "");
        }
    }

    public void populateAccounts() {
        updateActionButtons();
        // Before buildOverview there is no list to fill, but the wardrobe is still refreshed,
        // remote skins included, so this method can be called at any time.
        if (this.state.list == null) {
            this.host.refreshWardrobeSelection();
            this.host.populateWardrobeCards();
            this.host.refreshRemoteWardrobeSkins();
            return;
        }
        this.state.list.getChildren().clear();
        Account account = this.host.resolveAccount();
        if (account == null) {
            // With no account, remote skins are cleared rather than refreshed, and
            // refreshRemoteWardrobeSkins is not called on this path.
            this.host.clearRemoteWardrobeSkins();
            this.state.list.getChildren().add(this.uiKit.paragraph(this.host.tr("ui.accounts.empty")));
            refreshSummary();
            this.host.refreshWardrobeSelection();
            this.host.populateWardrobeCards();
            return;
        }
        this.state.list.getChildren().add(accountCard(account));
        refreshSummary();
        // In every branch, wardrobe selection is refreshed before the cards are repopulated, and
        // remote skins come last when they are refreshed at all.
        this.host.refreshWardrobeSelection();
        this.host.populateWardrobeCards();
        this.host.refreshRemoteWardrobeSkins();
    }

    private HBox accountCard(Account account) {
        HBox row = new HBox(16);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 2, 6, 2));

        ImageView avatarView = new ImageView(resolveDiscordAvatar(account));
        avatarView.setFitWidth(72);
        avatarView.setFitHeight(72);
        // With preserveRatio, a non-square image is scaled to fit inside 72x72; for example,
        // 128x64 becomes 72x36, and the rest of the frame shows the background.
        avatarView.setPreserveRatio(true);
        avatarView.setSmooth(true);
        // The clip gives the image the same 72x72 rounded shape, arc 24, as the background and
        // border, so all three layers line up in the StackPane.
        Rectangle avatarClip = new Rectangle(72, 72);
        avatarClip.setArcWidth(24);
        avatarClip.setArcHeight(24);
        avatarView.setClip(avatarClip);

        Rectangle avatarBackground = new Rectangle(72, 72);
        avatarBackground.setArcWidth(24);
        avatarBackground.setArcHeight(24);
        avatarBackground.setFill(Color.rgb(18, 20, 22, 0.38));

        Rectangle avatarBorder = new Rectangle(72, 72);
        avatarBorder.setArcWidth(24);
        avatarBorder.setArcHeight(24);
        avatarBorder.setFill(Color.TRANSPARENT);
        avatarBorder.setStroke(Color.web("#CEAB5D", 0.64));
        avatarBorder.setStrokeWidth(1.4);
        // INSIDE keeps the 1.4 px stroke within the 72x72 bounds, so the border does not enlarge
        // the frame.
        avatarBorder.setStrokeType(StrokeType.INSIDE);

        StackPane avatarFrame = new StackPane(avatarBackground, avatarView, avatarBorder);
        // Pinning min, pref and max size to 72 stops the frame from stretching or shrinking inside
        // the HBox row.
        avatarFrame.setPrefSize(72, 72);
        avatarFrame.setMinSize(72, 72);
        avatarFrame.setMaxSize(72, 72);

        VBox text = new VBox(4);
        Label nameLabel = this.uiKit.headerLabel(LauncherBackendClient.discordDisplayName(account));
        nameLabel.setFont(this.uiKit.scaleFont(UISettings.fontStyle.bold, 21));
        Label roleLabel = this.uiKit.secondaryLabel(
                hasDiscordAccessRole(account)
                        ? this.host.tr("ui.accounts.role.active")
                        : this.host.tr("ui.accounts.role.missing")
        );
        // The colour follows the same role check as the text: the body colour when the role is
        // present, the close style's edge colour when it is missing.
        roleLabel.setTextFill(hasDiscordAccessRole(account)
                ? this.bodyColor
                : UISettings.colorStyle.current().close.edge());
        roleLabel.setFont(this.uiKit.scaleFont(UISettings.fontStyle.simple, 14));
        text.getChildren().addAll(nameLabel, roleLabel);

        row.getChildren().addAll(avatarFrame, text);
        return row;
    }

    private boolean hasDiscordAccessRole(Account account) {
        // Only a property equal to "true", ignoring case, counts; "TRUE" passes, while "1", "yes"
        // or null read as no role.
        return "true".equalsIgnoreCase(LauncherBackendClient.accountProperty(account, "discordHasRequiredRole"));
    }

    private Image resolveDiscordAvatar(Account account) {
        String discordId = LauncherBackendClient.accountProperty(account, "discordId");
        String avatarHash = LauncherBackendClient.accountProperty(account, "discordAvatar");
        // The CDN avatar is used only when both the Discord id and the avatar hash are non-blank;
        // otherwise the bundled icon is shown.
        if (!discordId.isBlank() && !avatarHash.isBlank()) {
            // Requests a 128 px image and scales it on load to fit 72x72, keeping the ratio and
            // smoothing on; the final true loads it in the background, so building the card does
            // not wait on the network.
            return new Image(
                    "https://cdn.discordapp.com/avatars/" + discordId + "/" + avatarHash + ".png?size=128",
                    72,
                    72,
                    true,
                    true,
                    true
            );
        }
        return this.uiKit.assetImage("assets/textures/warlords_icon.png");
    }

    /**
     * Everything the controller needs from outside: the current account, the login and sign-out
     * actions run by the buttons, and the wardrobe hooks that populateAccounts calls after each
     * refresh.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        Account resolveAccount();

        void startDiscordAccountLogin();

        void signOutManagedAccount();

        void refreshWardrobeSelection();

        void populateWardrobeCards();

        void refreshRemoteWardrobeSkins();

        void clearRemoteWardrobeSkins();
    }
}
