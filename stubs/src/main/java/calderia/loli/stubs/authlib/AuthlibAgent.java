// Stand-in for the authlib-injector agent (-javaagent:<jar>=<yggdrasil root>): prints its argument.
package calderia.loli.stubs.authlib;

public final class AuthlibAgent {
    private AuthlibAgent() {
    }

    public static void premain(String argument) {
        System.out.println("authlib-injector stand-in: " + argument);
    }
}
