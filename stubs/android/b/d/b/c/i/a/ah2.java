/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * Reads the ads SDK flags: each has its default value.
 */
package b.d.b.c.i.a;

public class ah2 {
    public static final ah2 j = new ah2();
    public final Flags f = new Flags();

    public static class Flags {
        public <T> T a(c0<T> flag) {
            return flag.value;
        }
    }
}
