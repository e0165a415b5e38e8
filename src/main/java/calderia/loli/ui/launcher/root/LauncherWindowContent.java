/*
 * Builds the launcher window by creating shared state objects, one UI kit, navigation, page chrome
 * and a controller for each area: launch, accounts, optional mods, settings, wardrobe and console.
 * Each controller gets a host adapter whose callbacks reach back into the other controllers, so
 * this class is the only place that knows how they connect. Construction order matters because
 * bound method references read their receiver field when the host is created, while lambdas read
 * it only when invoked. After wiring, pages are registered with the root view and the launch page
 * is activated. render then resizes the shared root node on each call.
 */
package calderia.loli.ui.launcher.root;

import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.accounts.managed.ManagedAccountController;
import calderia.loli.ui.launcher.accounts.managed.ManagedAccountHostAdapter;
import calderia.loli.ui.launcher.accounts.managed.ManagedAccountSignOutController;
import calderia.loli.ui.launcher.accounts.managed.ManagedAccountSignOutHostAdapter;
import calderia.loli.ui.launcher.accounts.onboarding.AccountsOnboardingController;
import calderia.loli.ui.launcher.accounts.onboarding.AccountsOnboardingHostAdapter;
import calderia.loli.ui.launcher.accounts.onboarding.OnboardingDialogFactory;
import calderia.loli.ui.launcher.accounts.onboarding.OnboardingDialogHostAdapter;
import calderia.loli.ui.launcher.accounts.state.AccountsState;
import calderia.loli.ui.launcher.accounts.view.AccountsUiController;
import calderia.loli.ui.launcher.accounts.view.AccountsUiHostAdapter;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.console.ConsoleWindowController;
import calderia.loli.ui.launcher.console.ConsoleWindowHostAdapter;
import calderia.loli.ui.launcher.launch.flow.LaunchFlowController;
import calderia.loli.ui.launcher.launch.flow.LaunchFlowHostAdapter;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.launch.view.LaunchOverviewController;
import calderia.loli.ui.launcher.launch.view.LaunchOverviewHostAdapter;
import calderia.loli.ui.launcher.launch.view.LaunchUiController;
import calderia.loli.ui.launcher.launch.view.LaunchUiHostAdapter;
import calderia.loli.ui.launcher.mods.controller.OptionalModsController;
import calderia.loli.ui.launcher.mods.state.OptionalModsState;
import calderia.loli.ui.launcher.mods.view.OptionalModsHostAdapter;
import calderia.loli.ui.launcher.navigation.LauncherNavigationFactory;
import calderia.loli.ui.launcher.navigation.LauncherPageFactory;
import calderia.loli.ui.launcher.navigation.NavigationController;
import calderia.loli.ui.launcher.navigation.NavigationHostAdapter;
import calderia.loli.ui.launcher.page.Page;
import calderia.loli.ui.launcher.page.PageChromeController;
import calderia.loli.ui.launcher.settings.state.SettingsState;
import calderia.loli.ui.launcher.settings.view.SettingsUiController;
import calderia.loli.ui.launcher.settings.view.SettingsUiHostAdapter;
import calderia.loli.ui.launcher.shell.ShellContent;
import calderia.loli.ui.launcher.theme.LauncherTheme;
import calderia.loli.ui.launcher.wardrobe.adapter.WardrobeControllerHostAdapter;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeController;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.ui.launcher.wardrobe.view.WardrobeUiController;
import calderia.loli.ui.launcher.wardrobe.view.WardrobeUiHostAdapter;
import calderia.loli.ui.settings.ColorStyle;
import calderia.loli.utils.Translation;

public class LauncherWindowContent implements ShellContent {
    private static final int SIDEBAR_WIDTH = LauncherTheme.SIDEBAR_WIDTH;
    private static final Color TITLE_COLOR = LauncherTheme.TITLE_TEXT;
    private static final Color BODY_COLOR = LauncherTheme.BODY_TEXT;
    private static final double LAUNCH_BACKGROUND_IMAGE_OPACITY = LauncherTheme.LAUNCH_BACKGROUND_IMAGE_OPACITY;
    /**
     * Preview and card sizes are shared by WardrobeUiController and WardrobeController, so the
     * grid layout and the card rendering stay the same size.
     */
    private static final double WARDROBE_PREVIEW_WIDTH = 260.0;
    private static final double WARDROBE_PREVIEW_HEIGHT = 320.0;
    private static final int WARDROBE_CARD_WIDTH = 166;
    private static final int WARDROBE_CARD_HEIGHT = 176;

    private final LauncherRootView rootView;
    private final LauncherUiKit uiKit;
    private final LauncherNavigationFactory navigationFactory;
    private final LauncherPageFactory pageFactory;
    private final PageChromeController pageChrome;
    /**
     * State objects are created in field initializers, which run before the constructor body, so
     * every controller below receives a non-null state.
     */
    private final LaunchState launchState = new LaunchState();
    private final LaunchUiController launchUi;
    private final LaunchOverviewController launchOverview;
    private final ConsoleWindowController consoleWindowController;
    private final NavigationController navigationController;
    private final AccountsState accountsState = new AccountsState();
    private final AccountsUiController accountsUi;
    private final OnboardingDialogFactory onboardingDialogs;
    private final AccountsOnboardingController accountsOnboarding;
    private final OptionalModsState optionalModsState = new OptionalModsState();
    private final OptionalModsController optionalModsController;
    private final SettingsState settingsState = new SettingsState();
    private final SettingsUiController settingsUi;
    private final ManagedAccountController managedAccounts;
    private final ManagedAccountSignOutController accountActions;
    private final LaunchFlowController launchFlow;
    private final WardrobeState wardrobeState = new WardrobeState();
    private final WardrobeUiController wardrobeUi;
    private final WardrobeController wardrobeController;

    /**
     * Holds the last positive size passed to render. Both start at 0 until the first render
     * supplies a real dimension.
     */
    private int renderedWidth;
    private int renderedHeight;
    private final LauncherConfigSaveDebouncer configSaveDebouncer = new LauncherConfigSaveDebouncer();

    public LauncherWindowContent() {
        // Sets the global colour style before any component is built, so every widget created
        // below starts from the laurel style.
        this.applyLaurelTheme();
        this.uiKit = new LauncherUiKit(TITLE_COLOR, BODY_COLOR);
        this.navigationFactory = new LauncherNavigationFactory(this.uiKit, TITLE_COLOR, SIDEBAR_WIDTH);
        this.pageChrome = new PageChromeController(this.uiKit, LAUNCH_BACKGROUND_IMAGE_OPACITY);
        this.pageFactory = new LauncherPageFactory(this.pageChrome, this.uiKit, this::tr);
        // Built before launchUi because createLaunchUiHost binds
        // consoleWindowController::createLaunchActionButton directly. A bound method reference on
        // a null field throws NullPointerException right away.
        this.consoleWindowController = new ConsoleWindowController(this.createConsoleWindowHost());
        this.launchUi = new LaunchUiController(
                this.createLaunchUiHost(),
                this.launchState,
                BODY_COLOR,
                SIDEBAR_WIDTH
        );
        // This host uses only lambdas, so it can be built while wardrobeUi, optionalModsController
        // and launchOverview are still unassigned. Page.LAUNCH here matches the page activated at
        // the end of the constructor.
        this.navigationController = new NavigationController(this.createNavigationHost(), Page.LAUNCH);
        // Its host reaches managedAccounts, accountsOnboarding, accountActions and
        // wardrobeController only through lambdas, because all four are assigned later.
        this.accountsUi = new AccountsUiController(this.createAccountsUiHost(), this.accountsState, BODY_COLOR);
        this.onboardingDialogs = new OnboardingDialogFactory(this.createOnboardingDialogHost());
        // Needs onboardingDialogs and accountsUi already assigned, because its host stores
        // onboardingDialogs as a value and binds accountsUi::populateAccounts.
        this.accountsOnboarding = new AccountsOnboardingController(this.createAccountsOnboardingHost());
        this.optionalModsController = new OptionalModsController(this.createOptionalModsHost(), this.optionalModsState, BODY_COLOR);
        // Assigned before launchOverview, whose host binds settingsUi::describeRuntime and
        // settingsUi::describeMemory.
        this.settingsUi = new SettingsUiController(this.createSettingsUiHost(), this.settingsState);
        this.launchOverview = new LaunchOverviewController(this.createLaunchOverviewHost(), this.launchState);
        // Comes after launchOverview and accountsUi, because its host binds
        // launchOverview::refreshSummary and accountsUi::populateAccounts.
        this.managedAccounts = new ManagedAccountController(this.createManagedAccountHost());
        // The adapter gets method references on this, which never fail. The private wrappers below
        // read wardrobeController and the other fields only when called, so wardrobeController can
        // still be null here.
        this.accountActions = new ManagedAccountSignOutController(new ManagedAccountSignOutHostAdapter(
                this::clearWardrobeRemoteSkins,
                this::populateAccounts,
                this::refreshLaunchSummary,
                this::refreshWardrobeSelection,
                this::populateWardrobeCards,
                this::persistLauncherConfigAsync,
                this::setAccountsFeedback,
                this::tr
        ));
        this.launchFlow = new LaunchFlowController(this.createLaunchFlowHost(), this.launchState);
        // wardrobeUi must exist before wardrobeController, whose host binds three wardrobeUi
        // method references.
        this.wardrobeUi = new WardrobeUiController(
                this.createWardrobeUiHost(),
                this.wardrobeState,
                WARDROBE_PREVIEW_WIDTH,
                WARDROBE_PREVIEW_HEIGHT,
                WARDROBE_CARD_WIDTH,
                WARDROBE_CARD_HEIGHT
        );
        this.wardrobeController = new WardrobeController(
                this.createWardrobeControllerHost(),
                this.wardrobeState,
                WARDROBE_CARD_WIDTH,
                WARDROBE_CARD_HEIGHT
        );
        // Needs wardrobeController assigned, so it runs only after the WardrobeController is built.
        this.wardrobeController.initializeBuiltInSkins();

        // rootView is assigned last. ownerWindow dereferences it, so no host may call ownerWindow
        // while the constructor is still running.
        this.rootView = new LauncherRootView(this.navigationFactory, this.pageChrome);

        // Supplies buildPage as the builder that maps each Page constant to its controller's
        // content.
        LauncherPageRegistrar.registerAll(
                this.rootView,
                this.navigationFactory,
                this.navigationController,
                this::buildPage
        );
        this.pageChrome.updateBackdrop(false);

        // Opening the launch page as the last step means every controller and page registration is
        // already in place when navigation callbacks fire.
        this.navigationController.activate(Page.LAUNCH);
    }

    // Hosts are built before some controllers exist, so lambdas defer those field reads until invoked.
    private NavigationController.Host createNavigationHost() {
        return new NavigationHostAdapter(
                () -> this.wardrobeUi.resetPreviewToDefault(),
                () -> this.optionalModsController.refresh(),
                () -> this.launchOverview.refreshBuildStatusAsync()
        );
    }

    /**
     * uiKit, pageChrome and consoleWindowController already exist and are bound directly.
     * launchOverview and launchFlow are reached through lambdas because they are assigned later.
     */
    private LaunchUiController.Host createLaunchUiHost() {
        return new LaunchUiHostAdapter(
                this.uiKit,
                this.pageChrome,
                this::tr,
                this.consoleWindowController::createLaunchActionButton,
                () -> this.launchOverview.refreshSummary(),
                () -> this.launchOverview.refreshBuildStatusAsync(),
                this.pageChrome::updateBackdrop,
                this.pageChrome::ensureBackdropTimelineRunning,
                () -> this.launchFlow.launchSelectedProfile(),
                () -> this.launchFlow.requestLaunchCancel()
        );
    }

    /**
     * Besides refreshing the overview, the account callback writes the static Launcher.account:
     * the resolved account's identifier, or null when there is no account.
     */
    private LaunchOverviewController.Host createLaunchOverviewHost() {
        // launchOverview does not exist yet, but settingsUi and accountsUi do, so their method
        // references are bound here.
        return new LaunchOverviewHostAdapter(
                this::currentLaunchOptions,
                () -> this.managedAccounts.resolveAccount(),
                account -> Launcher.account = account == null ? null : account.identifier(),
                this.settingsUi::describeRuntime,
                this.settingsUi::describeMemory,
                this::tr,
                this.accountsUi::refreshSummary,
                () -> this.launchFlow.updateLaunchActionAvailability(),
                (text, warning) -> this.launchUi.setLaunchBuildStatusMessage(text, warning)
        );
    }

    /**
     * The text colour is read from UISettings on every call rather than captured once, so the
     * console follows the current colour style.
     */
    private ConsoleWindowController.Host createConsoleWindowHost() {
        return new ConsoleWindowHostAdapter(
                this::ownerWindow,
                this::tr,
                this.uiKit,
                () -> UISettings.colorStyle.current().text
        );
    }

    /**
     * Only needs objects that already exist, plus ownerWindow, which is resolved lazily through
     * rootView.
     */
    private OnboardingDialogFactory.Host createOnboardingDialogHost() {
        return new OnboardingDialogHostAdapter(
                this::ownerWindow,
                this.uiKit,
                this.pageChrome::resolveBackgroundPeriod
        );
    }

    private ManagedAccountController.Host createManagedAccountHost() {
        // accountsOnboarding is passed as a value, so it must be constructed before this host.
        return new ManagedAccountHostAdapter(
                this.accountsOnboarding,
                this.accountsUi::populateAccounts,
                this.launchOverview::refreshSummary,
                this::persistLauncherConfigAsync,
                this::summarizeException
        );
    }

    /**
     * The feedback callback writes to accountsState.feedbackLabel, the same label that
     * setAccountsFeedback targets. Remote skin refreshes go to wardrobeController only when
     * called, since that field is still null at construction.
     */
    private AccountsOnboardingController.Host createAccountsOnboardingHost() {
        return new AccountsOnboardingHostAdapter(
                this.onboardingDialogs,
                this.uiKit,
                this::setActionButtonInteractive,
                this::tr,
                this::summarizeException,
                () -> this.managedAccounts.resolveAccount(),
                () -> this.launchOverview.refreshSummary(),
                this.accountsUi::populateAccounts,
                (text, error) -> this.uiKit.setMessage(this.accountsState.feedbackLabel, text, error),
                (statusText, preferAuthoritativeRemote) -> this.wardrobeController.refreshRemoteSkins(statusText, preferAuthoritativeRemote),
                account -> this.managedAccounts.storeManagedAccount(account)
        );
    }

    /**
     * Every cross-controller action is a lambda, because managedAccounts, accountsOnboarding,
     * accountActions and wardrobeController are all assigned after accountsUi.
     */
    private AccountsUiController.Host createAccountsUiHost() {
        return new AccountsUiHostAdapter(
                this.uiKit,
                this::tr,
                () -> this.managedAccounts.resolveAccount(),
                () -> this.accountsOnboarding.startDiscordAccountLogin(),
                () -> this.accountActions.signOutManagedAccount(),
                () -> this.wardrobeController.refreshSelection(),
                () -> this.wardrobeController.populateCards(),
                () -> this.wardrobeController.refreshRemoteSkins(),
                () -> this.wardrobeController.clearRemoteSkins()
        );
    }

    /**
     * Needs only shared utilities, so it has no ordering constraints on other controllers.
     */
    private OptionalModsController.Host createOptionalModsHost() {
        return new OptionalModsHostAdapter(
                this.uiKit,
                this::tr,
                this::summarizeException
        );
    }

    /**
     * Settings changes trigger both a launch summary refresh and a debounced config save through
     * this host.
     */
    private SettingsUiController.Host createSettingsUiHost() {
        return new SettingsUiHostAdapter(
                this.uiKit,
                this.pageChrome,
                this::tr,
                this::currentLaunchOptions,
                () -> this.launchOverview.refreshSummary(),
                this::persistLauncherConfigAsync
        );
    }

    /**
     * The model-type, card and selection callbacks go to wardrobeController through lambdas,
     * because it is built after wardrobeUi.
     */
    private WardrobeUiController.Host createWardrobeUiHost() {
        return new WardrobeUiHostAdapter(
                this.uiKit,
                this.pageChrome,
                this::tr,
                slim -> this.wardrobeController.setModelType(slim),
                () -> this.wardrobeController.populateCards(),
                () -> this.wardrobeController.refreshSelection()
        );
    }

    private WardrobeController.Host createWardrobeControllerHost() {
        // wardrobeUi is bound by method reference, so it must be built before wardrobeController.
        return new WardrobeControllerHostAdapter(
                this.uiKit,
                this::tr,
                this::summarizeException,
                this.managedAccounts::resolveAccount,
                this::ownerWindow,
                this.wardrobeUi::refreshGridLayout,
                this.wardrobeUi::refreshModelTypeButtons,
                this.wardrobeUi::setStatus
        );
    }

    private LaunchFlowController.Host createLaunchFlowHost() {
        // Every method reference here needs its controller already assigned. All of them are
        // constructed before launchFlow.
        return new LaunchFlowHostAdapter(
                this.managedAccounts::resolveAccount,
                this.launchOverview::refreshSummary,
                this.accountsUi::populateAccounts,
                this.managedAccounts::replaceManagedAccount,
                this.launchOverview::updateBuildStatusSummary,
                this.optionalModsController::refresh,
                this::currentLaunchOptions,
                this.managedAccounts::shouldInvalidateManagedSession,
                this.managedAccounts::clearManagedAccountSession,
                this.navigationController::activate,
                (text, error) -> this.launchUi.setLaunchFeedback(text, error),
                this.launchUi::resolveIdleLaunchFeedback,
                this.launchUi::refreshLaunchActionButtonStyle,
                this::tr,
                this::summarizeException,
                this.consoleWindowController::focusListener
        );
    }

    /**
     * The switch expression over the enum must be exhaustive, so adding a Page constant without a
     * case here fails to compile. The launch and settings controllers build whole pages, while the
     * other areas supply an overview node that pageFactory wraps.
     */
    private Parent buildPage(Page page) {
        return switch (page) {
            case LAUNCH -> this.launchUi.buildPage();
            case ACCOUNTS -> this.pageFactory.buildAccountsPage(this.accountsUi.buildOverview());
            case MODS -> this.pageFactory.buildModsPage(this.optionalModsController.buildOverview());
            case WARDROBE -> this.pageFactory.buildWardrobePage(this.wardrobeUi.buildOverview());
            case SETTINGS -> this.settingsUi.buildPage();
        };
    }

    private Window ownerWindow() {
        return this.rootView.ownerWindow();
    }

    /**
     * The following wrappers read their target field at call time, which is what makes the
     * sign-out host safe to build before wardrobeController exists.
     */
    private void clearWardrobeRemoteSkins() {
        this.wardrobeController.clearRemoteSkins();
    }

    private void populateAccounts() {
        this.accountsUi.populateAccounts();
    }

    private void refreshLaunchSummary() {
        this.launchOverview.refreshSummary();
    }

    private void refreshWardrobeSelection() {
        this.wardrobeController.refreshSelection();
    }

    private void populateWardrobeCards() {
        this.wardrobeController.populateCards();
    }

    private void setAccountsFeedback(String text, boolean error) {
        this.uiKit.setMessage(this.accountsState.feedbackLabel, text, error);
    }

    /**
     * Falls back to the class's simple name when the message is null or blank. For example, an
     * IOException with message "  " yields "IOException", while one with message "disk full"
     * yields "disk full".
     */
    private String summarizeException(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Sets the style and marks the policy CUSTOM on the global UISettings, which affects every
     * reader of UISettings.colorStyle, not just this window.
     */
    private void applyLaurelTheme() {
        UISettings.colorStyle.set(ColorStyle.laurel);
        UISettings.colorStyle.policy = ColorStyle.Policy.CUSTOM;
    }

    /**
     * Public entry point that delegates to managedAccounts. It relies on the constructor having
     * finished, since the managed-account host reaches other controllers.
     */
    public void beginStartupAccessFlow() {
        this.managedAccounts.beginStartupAccessFlow();
    }

    /**
     * A null button is ignored. When not interactive, the button is both disabled and
     * mouse-transparent and shows the default cursor. The opacity is applied in either case, so
     * the caller chooses the dimmed value.
     */
    private void setActionButtonInteractive(AnchorPane button, boolean interactive, double opacity) {
        if (button == null) {
            return;
        }
        button.setDisable(!interactive);
        button.setMouseTransparent(!interactive);
        button.setCursor(interactive ? Cursor.HAND : Cursor.DEFAULT);
        button.setOpacity(opacity);
    }

    /**
     * Every save request from settings, accounts and sign-out goes through the single debouncer
     * instead of writing the config here.
     */
    private void persistLauncherConfigAsync() {
        this.configSaveDebouncer.requestSave();
    }

    /**
     * On the first call with no options set, creates Launcher.options with
     * LaunchOptions.copyOf(LaunchOptions.defaultOptions). Later calls return that same static
     * object, so settings, overview and launch flow all share it.
     */
    private LaunchOptions currentLaunchOptions() {
        if (Launcher.options == null) {
            Launcher.options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        }
        return Launcher.options;
    }

    /**
     * With no arguments, including a null varargs array, it calls the one-argument
     * Translation.get. For example, tr("title") uses Translation.get("title"), while tr("count",
     * 3) passes the arguments through.
     */
    public String tr(String key, Object... args) {
        return args == null || args.length == 0 ? Translation.get(key) : Translation.get(key, args);
    }

    @Override
    public Parent render(int width, int height, boolean redrawAll) {
        if (width > 0) {
            this.renderedWidth = width;
        }
        if (height > 0) {
            this.renderedHeight = height;
        }

        LauncherRootLayout.AppliedLayout appliedLayout = this.rootView.applyLayout(
                SIDEBAR_WIDTH,
                this.renderedWidth,
                this.renderedHeight
        );
        this.launchUi.updateLaunchButtonScale(appliedLayout.effectiveWidth(), appliedLayout.effectiveHeight());
        return this.rootView.root();
    }
}
