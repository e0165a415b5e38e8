package calderia.loli.ui.launcher.accounts.onboarding;

public final class AccountsOnboardingAsyncSupport {
    private AccountsOnboardingAsyncSupport() {
    }

    /**
     * Daemon, so a pending sign-in does not keep the JVM alive on exit.
     */
    public static Thread startDaemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
