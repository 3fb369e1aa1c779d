/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 */
package b.d.b.c.i.a;

public class ek2 {
    public ek2(b.d.b.c.a.o configuration) {
    }
}
