package calderia.loli.utils.containers;

/**
 * A value with an on/off switch; the value is kept while switched off.
 */
public class Switchable<T> {
    public boolean enabled;
    private T value;

    public Switchable(T value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    public static <T> Switchable<T> ofDisabled(T value) {
        return new Switchable<>(value, false);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    /**
     * The value when enabled, otherwise null.
     */
    public T getIfEnabled() {
        return enabled ? value : null;
    }
}
