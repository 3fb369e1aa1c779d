/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * The mobile ads settings manager that Main initialises.
 */
package b.d.b.c.i.a;

import android.content.Context;

public class mj2 {
    private static final mj2 instance = new mj2();
    public final Object a_4 = new Object();
    public boolean c;
    public di2 b_4 = new di2();
    public b.d.b.c.a.o e = new b.d.b.c.a.o();
    public nj2 f;

    public static mj2 c() {
        return instance;
    }

    public void b(Context context) {
    }

    /** The SDK version. */
    public String a() {
        return "0.0.0";
    }
}
