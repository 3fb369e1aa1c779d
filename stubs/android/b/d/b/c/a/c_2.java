/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * AdListener: f = loaded, c = failed to load, a = closed.
 */
package b.d.b.c.a;

public abstract class c_2 {
    public void f() {
    }

    public void c(l error) {
    }

    public void a() {
    }
}
