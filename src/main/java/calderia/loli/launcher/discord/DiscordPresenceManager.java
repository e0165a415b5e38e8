/*
 * init resolves a client id, opens the socket or pipe, does the handshake and sends one
 * SET_ACTIVITY; shutdown clears the activity and sends a close frame. The connection and its two
 * streams are static fields shared by both methods, which are synchronized so they never
 * interleave, and close resets all three to null so shutdown can tell whether a connection exists.
 * Every exchange is one request then one reply: writeFrame sends, then readFrame blocks for the
 * answer.
 */
package calderia.loli.launcher.discord;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.utils.Platform;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discord rich presence over the local Discord client's IPC socket. Frames are a little-endian
 * int32 opcode, an int32 length and UTF-8 JSON.
 */
public final class DiscordPresenceManager {
    private static final Logger logger = LogManager.getLogger(DiscordPresenceManager.class);
    private static final String IPC_NAME = "discord-ipc-0";
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;

    /**
     * Set together by connect and cleared together by close; connection is the object that gets
     * closed, the streams wrap it.
     */
    private static Closeable connection;
    private static InputStream input;
    private static OutputStream output;

    private DiscordPresenceManager() {
    }

    /** Connects and sets the activity; with no client id or no Discord running it only logs. */
    public static synchronized void init() {
        String clientId = clientId();
        if (clientId == null) {
            logger.info("Discord presence disabled: no Discord client id configured.");
            return;
        }
        try {
            connect();
            JsonObject handshake = new JsonObject();
            // Version 1 handshake; the code accepts only a reply whose evt is READY.
            handshake.addProperty("v", 1);
            handshake.addProperty("client_id", clientId);
            writeFrame(OP_HANDSHAKE, handshake);
            JsonObject ready = readFrame();
            // stringOf tolerates a missing evt, which fails this check rather than throwing
            // NullPointerException.
            if (!"READY".equals(stringOf(ready.get("evt")))) {
                throw new IOException("Discord handshake refused: " + ready);
            }

            JsonObject activity = new JsonObject();
            activity.addProperty("details", "WLauncher " + LauncherMetadata.version);
            activity.addProperty("state", "In the launcher");
            JsonObject timestamps = new JsonObject();
            // Epoch seconds, taken when the connection is made.
            timestamps.addProperty("start", Instant.now().getEpochSecond());
            activity.add("timestamps", timestamps);
            JsonObject answer = setActivity(activity);
            // A rejected activity is only logged; the connection stays open so shutdown can still
            // clear it.
            if ("ERROR".equals(stringOf(answer.get("evt")))) {
                logger.warn("Discord rejected the launcher activity: {}", answer.get("data"));
            }
            logger.info("Discord presence connected.");
        } catch (Exception e) {
            logger.info("Discord presence unavailable at {}: {}", ipcPath(), ExceptionUtils.getMessages(e));
            close();
        }
    }

    /** Clears the activity and closes the connection; without one it does nothing. */
    public static synchronized void shutdown() {
        if (connection == null) {
            return;
        }
        try {
            // A null activity clears the presence; setActivity waits for Discord's reply before
            // the close frame goes out.
            setActivity(null);
            writeFrame(OP_CLOSE, new JsonObject());
        } catch (Exception e) {
            logger.debug("Failed to clear Discord presence: {}", ExceptionUtils.getMessages(e));
        } finally {
            // Runs even when clearing fails, so the static fields always end up null.
            close();
        }
    }

    private static String clientId() {
        String value = BackendConfig.firstNonBlank(
            System.getProperty("wlauncher.discord.clientId"),
            System.getProperty("loli.discord.clientId"),
            System.getenv("WLAUNCHER_DISCORD_CLIENT_ID"));
        // firstNonBlank returns "" rather than null when nothing is set, so the blank check turns
        // that into the null init looks for.
        return value.isBlank() ? null : value;
    }

    /** The socket in XDG_RUNTIME_DIR, TMPDIR or /tmp; on Windows the named pipe. */
    static String ipcPath() {
        if (isWindows()) {
            // With Java escaping undone this is the pipe path \\?\pipe\discord-ipc-0.
            return "\\\\?\\pipe\\" + IPC_NAME;
        }
        // The first variable that is set and non-blank wins; only the name discord-ipc-0 is tried
        // in that directory.
        for (String variable : new String[] {"XDG_RUNTIME_DIR", "TMPDIR"}) {
            String value = System.getenv(variable);
            if (value != null && !value.isBlank()) {
                return Path.of(value, IPC_NAME).toString();
            }
        }
        return "/tmp/" + IPC_NAME;
    }

    private static boolean isWindows() {
        return Platform.current.operatingSystem() == Platform.OperatingSystem.WINDOWS;
    }

    private static void connect() throws IOException {
        String path = ipcPath();
        if (isWindows()) {
            // The named pipe is opened like a file in read/write mode; both streams share its
            // descriptor.
            RandomAccessFile pipe = new RandomAccessFile(path, "rw");
            connection = pipe;
            input = new FileInputStream(pipe.getFD());
            output = new FileOutputStream(pipe.getFD());
            return;
        }
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        // Stored before connect, so close can release the channel when connecting fails.
        connection = channel;
        channel.connect(UnixDomainSocketAddress.of(path));
        input = Channels.newInputStream(channel);
        output = Channels.newOutputStream(channel);
    }

    private static JsonObject setActivity(JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        // The launcher's own process id goes into args as pid.
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity == null ? JsonNull.INSTANCE : activity);
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        // Each command gets a fresh nonce, but the reply is just the next frame read, not matched
        // by nonce.
        command.addProperty("nonce", UUID.randomUUID().toString());
        writeFrame(OP_FRAME, command);
        return readFrame();
    }

    private static void writeFrame(int opcode, JsonObject payload) throws IOException {
        byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Eight header bytes then the payload, e.g. {} gives 10 bytes: opcode, length 2, then the
        // two JSON characters.
        ByteBuffer frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(json.length).put(json);
        output.write(frame.array());
        output.flush();
    }

    /** A close frame from Discord ends the connection with its message. */
    private static JsonObject readFrame() throws IOException {
        // The header is read first; each getInt advances the buffer, so the second call yields the
        // payload length, and exactly that many bytes are read.
        ByteBuffer header = ByteBuffer.wrap(readFully(8)).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = header.getInt();
        String json = new String(readFully(header.getInt()), StandardCharsets.UTF_8);
        if (opcode == OP_CLOSE) {
            throw new IOException("Discord closed the connection: " + json);
        }
        // getAsJsonObject throws when the payload is not a JSON object, which init's catch turns
        // into a closed, disabled presence.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static byte[] readFully(int length) throws IOException {
        // readNBytes blocks until length bytes arrive or the stream ends, so a shorter array means
        // Discord hung up mid-frame.
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("Discord connection closed.");
        }
        return bytes;
    }

    private static String stringOf(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            logger.debug("Failed to close Discord connection: {}", e.getMessage());
        } finally {
            // Cleared in finally so even a failing close leaves the state ready for a new init.
            connection = null;
            input = null;
            output = null;
        }
    }
}
