/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * An object wrapper.
 */
package b.d.b.c.f;

public class b_2<T> {
    public final T value;

    public b_2(T value) {
        this.value = value;
    }
}
