/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * AdRequest.
 */
package b.d.b.c.a;

public class e_2 {
    public final boolean nonPersonalized;

    public e_2(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }
}
