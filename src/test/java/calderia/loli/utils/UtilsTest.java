package calderia.loli.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {
    @Test
    void firstNonBlankTrimmedSkipsNullAndBlank() {
        assertEquals("x", StringValueSupport.firstNonBlankTrimmed(null, "  ", " x ", "y"));
        assertNull(StringValueSupport.firstNonBlankTrimmed(null, " "));
    }

    @Test
    void atomicWriteReplacesTheTargetAndLeavesNoTemporaryFile(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("sub/state.json");
        AtomicFileSupport.writeString(target, "old", StandardCharsets.UTF_8);
        AtomicFileSupport.writeString(target, "new", StandardCharsets.UTF_8);
        assertEquals("new", Files.readString(target));
        try (var files = Files.list(target.getParent())) {
            assertEquals(1, files.count());
        }
        assertTrue(FileHashSupport.matchesSha256(target, FileHashSupport.sha256("new").toUpperCase()));
        assertFalse(FileHashSupport.matchesSha256(dir.resolve("missing"), FileHashSupport.sha256("new")));
    }
}
