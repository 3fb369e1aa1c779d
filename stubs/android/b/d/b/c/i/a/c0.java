/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * A flag of the ads SDK with its default value.
 */
package b.d.b.c.i.a;

public class c0<T> {
    public final T value;

    public c0(T value) {
        this.value = value;
    }
}
