/*
 * Tests the static JavaRuntime collection. A background search finds the running JVM, and the
 * collection ranks runtimes for a required version and an optional preferred one. It can be read
 * while another thread adds to it, and it refuses executables that are not a working Java. Tests
 * that add entries to the shared collection remove them in finally blocks, so other tests see it
 * as it was.
 */
package calderia.loli.minecraft.java.model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.IllegalJavaException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JavaRuntimeTest {
    @Test
    void discoversAndInspectsTheRunningRuntime() throws Exception {
        // search returns before it has finished; isSearching is polled every 50 ms until it ends,
        // with no time limit.
        JavaRuntime.Collection.search();
        while (JavaRuntime.Collection.isSearching()) {
            Thread.sleep(50);
        }
        JavaRuntime running = JavaRuntime.current.orElseThrow();
        assertEquals(Runtime.version().feature(), running.version().feature());
        // The running JVM is expected to be a 64-bit one.
        assertEquals(64, running.platform().architecture().bits());
        assertTrue(JavaRuntime.Collection.get().contains(running));
    }

    @Test
    void recommendedOrderPrefersPreferredThenRequiredVersionThenNewest() {
        Platform platform = Platform.current;
        JavaRuntime java17 = new JavaRuntime(new File("/a/java"), Runtime.Version.parse("17.0.2"), platform);
        JavaRuntime java21 = new JavaRuntime(new File("/b/java"), Runtime.Version.parse("21.0.1"), platform);
        JavaRuntime java25 = new JavaRuntime(new File("/c/java"), Runtime.Version.parse("25"), platform);
        List<JavaRuntime> added = List.of(java17, java25, java21);
        // A search holds the set's monitor while it changes the set.
        synchronized (JavaRuntime.Collection.get()) {
            // Holding the monitor through add, sort and remove keeps a search started by another
            // test from changing the set between these steps.
            added.forEach(JavaRuntime.Collection::add);
            try {
                // Required 21 and no preferred runtime: the exact 21 comes first, then the rest
                // newest first, 25 before 17.
                assertEquals(List.of(java21, java25, java17), sorted(added, 21, null));
                // With java17 preferred, it comes first although it is older than required; then
                // 21 as required, then 25.
                assertEquals(List.of(java17, java21, java25), sorted(added, 21, java17));
            } finally {
                JavaRuntime.Collection.get().removeAll(added);
            }
        }
    }

    @Test
    void theSetCanBeQueriedWhileAnotherThreadFillsIt() throws Exception {
        // Five thousand distinct paths make each add a new entry, so the filler runs long enough
        // for the reading loop to overlap it.
        List<JavaRuntime> added = IntStream.range(0, 5_000).mapToObj(i ->
                new JavaRuntime(new File("/fill/" + i + "/java"), Runtime.Version.parse("21"), Platform.current)).toList();
        Thread filler = new Thread(() -> added.forEach(JavaRuntime.Collection::add));
        filler.start();
        try {
            while (filler.isAlive()) {
                // Every read has to return a runtime while adds go on; an exception thrown by the
                // read fails the test.
                assertNotNull(JavaRuntime.Collection.getRecommended(21, null));
            }
        } finally {
            // Joining first ensures no add comes after the removal pass.
            filler.join();
            added.forEach(JavaRuntime.Collection.get()::remove);
        }
    }

    /** The collection's own order, of the runtimes added here. */
    private static List<JavaRuntime> sorted(List<JavaRuntime> added, int required, JavaRuntime preferred) {
        // sortRecommended ranks every runtime in the collection, including ones found by searches;
        // filtering keeps this test's entries in that same order.
        return JavaRuntime.Collection.sortRecommended(required, preferred).stream().filter(added::contains).toList();
    }

    @Test
    void anExecutableThatIsNotJavaIsRefused(@TempDir Path dir) throws Exception {
        // A script that exists, runs and prints text but is not a JVM.
        Path fake = Files.writeString(dir.resolve("java"), "#!/bin/sh\necho hello\n");
        fake.toFile().setExecutable(true);
        assertThrows(IllegalJavaException.class, () -> JavaRuntime.fromPath(fake.toFile()));
        // A path with no file behind it is refused with the same exception.
        assertThrows(IllegalJavaException.class, () -> JavaRuntime.fromPath(dir.resolve("missing").toFile()));
    }
}
