/*
 * Converts Java runtimes to and from NBT string tags holding each executable's absolute path, one
 * at a time or as a list.
 */
package calderia.loli.minecraft.java.discovery;

import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.exceptions.IllegalJavaException;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.Logger;

/**
 * A runtime is saved as its executable's path and inspected again when loaded.
 */
public final class JavaRuntimeNbtSupport {
    private JavaRuntimeNbtSupport() {
    }

    public static JavaRuntime loadRuntime(StringTag tag) throws IllegalJavaException {
        return JavaRuntime.fromPath(new File(tag.getValue()));
    }

    public static StringTag saveRuntime(JavaRuntime runtime) {
        return new StringTag(runtime.executable().getAbsolutePath());
    }

    public static List<JavaRuntime> loadRuntimeSet(ListTag<StringTag> tag, Logger logger) {
        List<JavaRuntime> runtimes = new ArrayList<>();
        // An entry that no longer inspects is logged and skipped, so one removed runtime does not
        // lose the rest; duplicate entries are not merged.
        for (StringTag entry : tag) {
            try {
                runtimes.add(loadRuntime(entry));
            } catch (IllegalJavaException e) {
                logger.warn("Skipping saved Java runtime {}: {}", entry.getValue(), ExceptionUtils.getMessages(e));
            }
        }
        return runtimes;
    }

    public static ListTag<StringTag> saveRuntimeSet(Set<JavaRuntime> runtimes) {
        ListTag<StringTag> tag = new ListTag<>();
        // Iterating under the set's monitor keeps writers that synchronize on the same set from
        // changing it mid-save.
        synchronized (runtimes) {
            runtimes.forEach(runtime -> tag.add(saveRuntime(runtime)));
        }
        return tag;
    }
}
