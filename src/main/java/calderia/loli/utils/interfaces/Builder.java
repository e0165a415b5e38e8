/*
 * Single-method factory interface: build returns the finished object.
 */
package calderia.loli.utils.interfaces;

public interface Builder<T> {
    T build();
}
