package calderia.loli.minecraft.launch;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.io.CompressionType;
import dev.dewy.nbt.tags.TagType;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the game's server list (servers.dat, an uncompressed NBT compound holding a "servers"
 * list of {name, ip}).
 */
public final class ServerListManager {
    private static final Logger logger = LogManager.getLogger(ServerListManager.class);
    private static final Nbt nbt = new Nbt();

    private ServerListManager() {
    }

    /**
     * Adds the server unless an entry with the same address (ignoring case) is there. Failures are
     * only logged, so a broken list never stops the launcher.
     */
    public static void ensureServerEntry(File gameRoot, String name, String address) {
        File file = new File(gameRoot, "servers.dat");
        try {
            CompoundTag root = file.isFile() ? nbt.fromFile(file) : new CompoundTag("");
            ListTag<CompoundTag> servers = root.containsListOf("servers", TagType.COMPOUND.getId())
                    ? root.getList("servers")
                    : new ListTag<>("servers");
            for (CompoundTag server : servers) {
                if (server.containsString("ip") && address.equalsIgnoreCase(server.getString("ip").getValue())) {
                    return;
                }
            }
            CompoundTag entry = new CompoundTag();
            entry.putString("name", name);
            entry.putString("ip", address);
            servers.add(entry);
            root.put("servers", servers);
            gameRoot.mkdirs();
            nbt.toFile(root, file, CompressionType.NONE);
        } catch (Exception exception) {
            logger.warn("Failed to update server list {}: {}", file.getAbsolutePath(), exception.toString());
        }
    }
}
