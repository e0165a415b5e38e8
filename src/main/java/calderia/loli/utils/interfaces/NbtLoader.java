package calderia.loli.utils.interfaces;

/**
 * Converts an object to and from its NBT tag in the config file.
 */
public interface NbtLoader<T, Tag> {
    T load(Tag tag);

    Tag save(T object);
}
