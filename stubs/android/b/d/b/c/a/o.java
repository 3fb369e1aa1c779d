/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * RequestConfiguration: -1 means unset.
 */
package b.d.b.c.a;

public class o {
    public int a = -1;
    public int b = -1;
}
