/*
 * Represents a game directory on disk and keeps the set of mods parsed from archive files in its
 * mods subfolder. The constructor scans at once, and refresh clears the set and rescans it. The
 * loader saves a directory as its absolute path in an NBT string tag, and loading builds a new
 * instance, which scans again.
 */
package calderia.loli.minecraft.client;

import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import calderia.loli.minecraft.client.resources.Modification;
import calderia.loli.utils.functions.ExceptionUtils;
import calderia.loli.utils.interfaces.NbtLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftDirectory {

	private static final Logger logger = LogManager.getLogger(MinecraftDirectory.class);

	public static final NbtLoader<MinecraftDirectory, StringTag> loader = new NbtLoader<>() {

		@Override
		public MinecraftDirectory load(StringTag tag) {
			return new MinecraftDirectory(new File(tag.getValue()));
		}

		@Override
		public StringTag save(MinecraftDirectory object) {
			return new StringTag(object.root.getAbsolutePath());
		}

	};

	public final File root;
	/**
	 * Backed by a concurrent map because the parallel stream in refresh adds to it from several
	 * threads.
	 */
	public final Set<Modification> mods = Collections.newSetFromMap(new ConcurrentHashMap<>());

	public MinecraftDirectory(File root) {
		this.root = root;
		this.refresh();
	}

	public void refresh() {
		final File modsDir = new File(root, "mods");
		mods.clear();

		try {
			// listFiles gives null when mods is missing or not a directory; the resulting
			// exception leaves the cleared set empty.
			Arrays.stream(Objects.requireNonNull(modsDir.listFiles()))
					.filter(File::isFile)
					.filter(MinecraftDirectory::isModArchive)
					.parallel()
					.flatMap(mod -> {
						// A file that fails to parse is logged and dropped, so one bad archive
						// does not stop the scan.
						try {
							return Stream.of(new Modification(mod));
						} catch (final Exception e) {
							logger.warn("Failed to parse mod from file {}: {}", mod.getAbsolutePath(), ExceptionUtils.getMessages(e));
							return Stream.empty();
						}
					})
					.forEach(mods::add);
		} catch (final Exception e) {
			// missing or unreadable mods directory leaves the set empty
		}
	}

	private static boolean isModArchive(File file) {
		// The root locale keeps lowercasing independent of the default locale, so names such as
		// MOD.JAR or Pack.Zip still match.
		final String name = file.getName().toLowerCase(Locale.ROOT);
		return name.endsWith(".jar") || name.endsWith(".zip");
	}

}
