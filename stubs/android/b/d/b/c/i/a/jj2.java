/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * An interstitial's manager: its service e never has an ad loaded.
 */
package b.d.b.c.i.a;

public class jj2 {
    public di2 e = new di2();
}
