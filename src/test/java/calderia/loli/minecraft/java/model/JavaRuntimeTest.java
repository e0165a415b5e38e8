package calderia.loli.minecraft.java.model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import calderia.loli.minecraft.java.discovery.JavaRuntimeCollectionSupport;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.IllegalJavaException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JavaRuntimeTest {
    @Test
    void discoversInspectsAndOrdersInstalledRuntimes() throws Exception {
        JavaRuntime.Collection.search();
        while (JavaRuntime.Collection.isSearching()) {
            Thread.sleep(50);
        }
        JavaRuntime running = JavaRuntime.current.orElseThrow();
        assertEquals(Runtime.version().feature(), running.version().feature());
        assertEquals(64, running.platform().architecture().bits());
        assertTrue(JavaRuntime.Collection.get().contains(running));
        assertTrue(JavaRuntime.Collection.get().size() >= 2, "the machine has a second JDK: " + JavaRuntime.Collection.get());
        for (JavaRuntime runtime : JavaRuntime.Collection.get()) {
            int feature = runtime.version().feature();
            assertEquals(feature, JavaRuntime.Collection.sortRecommended(feature, null).getFirst().version().feature());
        }
    }

    @Test
    void recommendedOrderPrefersPreferredThenRequiredVersionThenNewest() {
        Platform platform = Platform.current;
        JavaRuntime java17 = new JavaRuntime(new File("/a/java"), Runtime.Version.parse("17.0.2"), platform);
        JavaRuntime java21 = new JavaRuntime(new File("/b/java"), Runtime.Version.parse("21.0.1"), platform);
        JavaRuntime java25 = new JavaRuntime(new File("/c/java"), Runtime.Version.parse("25"), platform);
        List<JavaRuntime> all = List.of(java17, java25, java21);
        assertEquals(List.of(java21, java25, java17), sorted(all, 21, null));
        assertEquals(List.of(java17, java21, java25), sorted(all, 21, java17));
        assertEquals(List.of(java25, java21, java17), sorted(all, 11, null));
    }

    private static List<JavaRuntime> sorted(List<JavaRuntime> runtimes, int required, JavaRuntime preferred) {
        return runtimes.stream().sorted(JavaRuntimeCollectionSupport.recommendedComparator(required, preferred,
                java.util.Comparator.<JavaRuntime>reverseOrder(), Optional.empty())).toList();
    }

    @Test
    void anExecutableThatIsNotJavaIsRefused(@TempDir Path dir) throws Exception {
        Path fake = Files.writeString(dir.resolve("java"), "#!/bin/sh\necho hello\n");
        fake.toFile().setExecutable(true);
        assertThrows(IllegalJavaException.class, () -> JavaRuntime.fromPath(fake.toFile()));
        assertThrows(IllegalJavaException.class, () -> JavaRuntime.fromPath(dir.resolve("missing").toFile()));
    }
}
