/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 */
package b.d.b.c.i.a;

public class lj2 {
    public lj2(mj2 manager, android.content.Context context) {
    }
}
