// Stand-in for the local Discord client: listens on the IPC socket discord-ipc-0, answers the handshake
// and commands, prints every frame it receives, and serves one client after another until killed.
package calderia.loli.stubs.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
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
import java.util.stream.Stream;

public final class StandInDiscord {
    private StandInDiscord() {
    }

    public static void main(String[] args) throws IOException {
        String dir = Stream.of(System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"), "/tmp")
                .filter(value -> value != null && !value.isBlank()).findFirst().orElseThrow();
        // Only discord-ipc-0 is bound, where the real client takes the first free one of
        // discord-ipc-0 to discord-ipc-9.
        Path socket = Path.of(dir, "discord-ipc-0");
        Files.deleteIfExists(socket);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> socket.toFile().delete()));
            System.out.println("Stand-in Discord listening on " + socket);
            while (true) {
                try (SocketChannel client = server.accept()) {
                    System.out.println("client connected");
                    serve(client);
                } catch (IOException e) {
                    System.out.println("client gone: " + e.getMessage());
                }
            }
        }
    }

    private static void serve(SocketChannel client) throws IOException {
        while (true) {
            ByteBuffer header = read(client, 8);
            int op = header.getInt();
            String json = StandardCharsets.UTF_8.decode(read(client, header.getInt())).toString();
            System.out.println("frame op=" + op + " " + json);
            switch (op) {
                // The handshake's client_id goes unchecked; the real client closes with an error
                // on an unknown one.
                case 0 -> write(client, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,\"user\":{\"id\":\"0\",\"username\":\"stand-in\"}}}");
                case 1 -> {
                    // Any command gets empty data back, while the real client answers with
                    // command-specific data, such as the activity for SET_ACTIVITY.
                    JsonObject command = JsonParser.parseString(json).getAsJsonObject();
                    JsonObject reply = new JsonObject();
                    reply.add("cmd", command.get("cmd"));
                    reply.add("nonce", command.get("nonce"));
                    reply.add("evt", null);
                    reply.add("data", new JsonObject());
                    write(client, 1, reply.toString());
                }
                case 2 -> {
                    return;
                }
                case 3 -> write(client, 4, json);
                default -> {
                }
            }
        }
    }

    private static ByteBuffer read(SocketChannel client, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) {
                throw new EOFException("closed");
            }
        }
        return buffer.flip();
    }

    private static void write(SocketChannel client, int op, String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) {
            client.write(frame);
        }
    }
}
