package e.a;

/**
 * A provider of one value.
 */
public interface a<T> {
    T get();
}
