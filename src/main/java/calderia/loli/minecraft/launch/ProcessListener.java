/*
 * Tracks one started game process. The constructor starts three daemon threads. Two readers, one
 * each for stdout and stderr, turn lines into log entries with a GameLogParser and append them to
 * the shared logs list. A watcher waits for the exit, joins both readers and only then publishes
 * the exit code, end time and running flag. Other threads read those volatile fields and take
 * copies of the logs through snapshotLogs. The nested Collection keeps each listener for the
 * history, newest first.
 */
package calderia.loli.minecraft.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.args.LaunchArguments;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One started game process: reads its stdout and stderr into logs and records how it ended.
 */
public final class ProcessListener {
    private static final Logger logger = LogManager.getLogger(ProcessListener.class);

    public final long processID;
    public final Process minecraftInstance;
    public final LaunchArguments arguments;
    /**
     * Both reader threads append here concurrently, hence the synchronized wrapper.
     */
    public final List<Version.Logging.Log> logs = Collections.synchronizedList(new ArrayList<>());
    public final long startedAtMillis = System.currentTimeMillis();
    public volatile boolean running = true;
    /**
     * These stay null while the game runs. exitCode stays null for good if the watcher is
     * interrupted.
     */
    public volatile Long endedAtMillis;
    public volatile Integer exitCode;

    ProcessListener(Process process, LaunchArguments arguments) {
        this.minecraftInstance = process;
        this.processID = process.pid();
        this.arguments = arguments;
        Thread stdout = startReader(process.getInputStream(), "stdout");
        Thread stderr = startReader(process.getErrorStream(), "stderr");
        // Exit code, end time and running change only after both streams are drained, so a
        // finished listener holds every line.
        Thread watcher = new Thread(() -> {
            try {
                int code = process.waitFor();
                stdout.join();
                stderr.join();
                exitCode = code;
                logger.info("Game process {} exited with code {}", processID, code);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            endedAtMillis = System.currentTimeMillis();
            running = false;
        }, "game-" + processID + "-watcher");
        // Daemon threads, so a running game's listeners never keep the launcher's JVM alive on
        // exit.
        watcher.setDaemon(true);
        watcher.start();
    }

    public List<Version.Logging.Log> snapshotLogs() {
        // Iterating a synchronizedList is only safe while holding its monitor, so the copy is
        // taken under that lock.
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    private Thread startReader(InputStream stream, String name) {
        Thread thread = new Thread(() -> {
            // Each stream has its own parser, so parser state from stdout and stderr never mixes.
            // A null result means the line produced no entry.
            GameLogParser parser = new GameLogParser();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Version.Logging.Log log = parser.accept(line);
                    if (log != null) {
                        logs.add(log);
                    }
                }
            } catch (IOException exception) {
                // A read error ends only this reader; the watcher's join still returns afterwards.
                logger.warn("Stopped reading game {} of process {}: {}", name, processID, exception.toString());
            }
        }, "game-" + processID + "-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Every listener started in this run of the launcher.
     */
    public static final class Collection {
        private static final List<ProcessListener> history = new ArrayList<>();

        private Collection() {
        }

        static synchronized void add(ProcessListener listener) {
            // addFirst keeps the newest listener at index 0, which the newest-first order of
            // getHistory relies on.
            history.addFirst(listener);
        }

        /**
         * Newest first.
         */
        public static synchronized List<ProcessListener> getHistory() {
            // An immutable copy, so callers can iterate it without holding the class lock.
            return List.copyOf(history);
        }
    }
}
