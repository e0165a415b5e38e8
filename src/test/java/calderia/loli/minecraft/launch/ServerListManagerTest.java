/*
 * Checks ServerListManager.ensureServerEntry against servers.dat. An existing file holding one
 * other server is written with the NBT library, and the entry is ensured three times. The file is
 * then read back to confirm that one entry was added after the existing one. A last call on a
 * folder that does not yet exist checks that a fresh file with one entry is created.
 */
package calderia.loli.minecraft.launch;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ServerListManagerTest {
    @Test
    void addsTheServerEntryOnceAndKeepsOthers(@TempDir Path gameRoot) throws Exception {
        File file = gameRoot.resolve("servers.dat").toFile();
        CompoundTag existing = new CompoundTag("");
        CompoundTag other = new CompoundTag();
        other.putString("name", "Other");
        other.putString("ip", "other.example");
        existing.putList("servers", List.of(other));
        new Nbt().toFile(existing, file);

        // The third call gives the address in upper case and still adds nothing, and the stored ip
        // stays the lower-case form from the first call.
        for (int i = 0; i < 3; i++) {
            ServerListManager.ensureServerEntry(gameRoot.toFile(), "Skyforge", i == 2 ? "PLAY.skyforge.example" : "play.skyforge.example");
        }

        // A first byte of 10 is the NBT compound tag type, so the file is written uncompressed
        // rather than gzip, which begins with another byte.
        assertEquals(10, Files.readAllBytes(file.toPath())[0], "uncompressed compound");
        ListTag<CompoundTag> servers = new Nbt().fromFile(file).getList("servers");
        // The existing entry keeps its place first and the new entry is appended after it.
        assertEquals(List.of("other.example", "play.skyforge.example"), servers.getValue().stream().map(tag -> tag.getString("ip").getValue()).toList());
        assertEquals("Skyforge", servers.get(1).getString("name").getValue());

        File fresh = gameRoot.resolve("new").toFile();
        // The folder "new" does not exist beforehand; the call still leaves a servers.dat in it.
        ServerListManager.ensureServerEntry(fresh, "Skyforge", "play.skyforge.example");
        assertEquals(1, new Nbt().fromFile(new File(fresh, "servers.dat")).getList("servers").size());
    }
}
