// Stand-in for the game client: started by the launcher from the version JSON in stubs/data/runtime, it
// prints log4j XML events (INFO, WARN, ERROR) and one plain line, echoes what it was given, exits 0.
package calderia.loli.stubs.game;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

public final class GameClient {
    private GameClient() {
    }

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) {
                options.put(args[i].substring(2), args[i + 1]);
            }
        }
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:") && argument.contains("="))
                .findFirst().orElse(null);
        String logConfig = System.getProperty("log4j.configurationFile");

        log("INFO", "Setting user: " + options.get("username"));
        log("INFO", "Version: " + options.get("version") + ", game folder: " + options.get("gameDir"));
        log("INFO", "Asset index: " + options.get("assetIndex") + ", NeoForge: " + options.get("fml.neoForgeVersion"));
        if (options.containsKey("width")) {
            log("INFO", "Window size: " + options.get("width") + "x" + options.get("height"));
        }
        log("INFO", "Max memory (-Xmx): " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MiB");
        log(logConfig == null ? "WARN" : "INFO", "Log config property: " + (logConfig == null ? "not set" : logConfig));
        log(agent == null ? "WARN" : "INFO", "Authlib agent argument: " + (agent == null ? "not seen" : agent));
        System.out.println("Stand-in game: plain output line");
        log("WARN", "Stand-in game draws no world");
        log("ERROR", "Stand-in game error line (expected)");
        log("INFO", "Stopping!");
    }

    /**
     * Events always print as log4j XML whatever log4j.configurationFile names, unlike the real
     * client, whose console format follows the given log config.
     */
    private static void log(String level, String message) {
        System.out.println("<log4j:Event logger=\"StandInGame\" timestamp=\"" + System.currentTimeMillis()
                + "\" level=\"" + level + "\" thread=\"main\">");
        System.out.println("  <log4j:Message><![CDATA[" + message.replace("]]>", "]]]]><![CDATA[>") + "]]></log4j:Message>");
        System.out.println("</log4j:Event>");
    }
}
