/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 */
package b.d.b.c.i.a;

import android.content.Context;

public class fb {
    public static fb b_4;

    public void b(Context context, String appId) {
    }
}
