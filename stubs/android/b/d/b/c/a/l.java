/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * LoadAdError.
 */
package b.d.b.c.a;

public class l {
    public final String message;

    public l(String message) {
        this.message = message;
    }
}
