/*
 * Checks what DiscordPresenceManager sends over the Unix socket at ipcPath. First nothing is
 * listening, and init and shutdown must simply return. Then a local server thread records every
 * frame and answers as serve's comment describes. The client id comes from a system property that
 * the test sets and later restores, and the four recorded frames fix the sequence that init
 * followed by shutdown produces.
 */
package calderia.loli.launcher.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import calderia.loli.launcher.app.LauncherMetadata;

import org.junit.jupiter.api.Test;

class DiscordPresenceManagerTest {
    @Test
    void presenceFramesReachTheDiscordSocketAndNoListenerIsHarmless() throws Exception {
        Path socket = Path.of(DiscordPresenceManager.ipcPath());
        // An existing socket file means something else owns the path, so the test is skipped
        // instead of binding over it.
        assumeFalse(Files.exists(socket), "a Discord client already listens on " + socket);
        // Kept so the finally block can restore the property or clear it, as it was before.
        String previous = System.getProperty("wlauncher.discord.clientId");
        System.setProperty("wlauncher.discord.clientId", "4242");
        try {
            // Nothing listening: the launcher goes on.
            DiscordPresenceManager.init();
            DiscordPresenceManager.shutdown();

            List<String> frames = new CopyOnWriteArrayList<>();
            // Binding creates the socket file, and the file stays after the channel closes. The
            // finally below deletes it, so the existence check at the top does not skip the next
            // run.
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(socket));
                // A daemon thread, so a server blocked in accept or read cannot keep the JVM
                // alive; join waits at most 5 s for it to see the socket close.
                Thread discord = Thread.ofPlatform().daemon().start(() -> serve(server, frames));
                DiscordPresenceManager.init();
                DiscordPresenceManager.shutdown();
                discord.join(5000);
            } finally {
                Files.deleteIfExists(socket);
            }

            // Expected in order: opcode 0 with the client id, an opcode 1 SET_ACTIVITY carrying
            // the launcher version, an opcode 1 frame with a null activity, and a last frame with
            // opcode 2.
            assertEquals(4, frames.size(), frames.toString());
            assertTrue(frames.get(0).startsWith("0 ") && frames.get(0).contains("\"client_id\":\"4242\""), frames.get(0));
            assertTrue(frames.get(1).startsWith("1 ") && frames.get(1).contains("SET_ACTIVITY")
                && frames.get(1).contains(LauncherMetadata.version), frames.get(1));
            assertTrue(frames.get(2).startsWith("1 ") && frames.get(2).contains("\"activity\":null"), frames.get(2));
            assertTrue(frames.get(3).startsWith("2 "), frames.get(3));
        } finally {
            if (previous == null) {
                System.clearProperty("wlauncher.discord.clientId");
            } else {
                System.setProperty("wlauncher.discord.clientId", previous);
            }
        }
    }

    /** Answers like the Discord client: READY after the handshake, an empty result per command. */
    private static void serve(ServerSocketChannel server, List<String> frames) {
        try (SocketChannel client = server.accept()) {
            while (true) {
                // Each frame starts with an 8-byte little-endian header made of two 4-byte ints:
                // the opcode, then the body length.
                ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                while (header.hasRemaining()) {
                    // End of stream while reading a header means the launcher closed the socket,
                    // and the server returns.
                    if (client.read(header) < 0) {
                        return;
                    }
                }
                int opcode = header.flip().getInt();
                ByteBuffer body = ByteBuffer.allocate(header.getInt());
                // If the stream ends early, the rest of the body stays zero; the next header read
                // then hits the end and returns.
                while (body.hasRemaining() && client.read(body) >= 0) {
                }
                String json = new String(body.array(), StandardCharsets.UTF_8);
                frames.add(opcode + " " + json);
                // Opcode 0 gets a READY dispatch, and opcode 1 gets a reply that echoes the
                // command name and nonce with empty data; frames with any other opcode are only
                // recorded.
                if (opcode == 0) {
                    reply(client, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1}}");
                } else if (opcode == 1) {
                    JsonObject command = JsonParser.parseString(json).getAsJsonObject();
                    reply(client, "{\"cmd\":\"" + command.get("cmd").getAsString() + "\",\"nonce\":\""
                        + command.get("nonce").getAsString() + "\",\"evt\":null,\"data\":{}}");
                }
            }
        } catch (IOException e) {
            // The launcher closed the socket.
        }
    }

    private static void reply(SocketChannel client, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Every reply uses opcode 1 and the same header layout as incoming frames.
        client.write(ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(1).putInt(bytes.length).put(bytes).flip());
    }
}
