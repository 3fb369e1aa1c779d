/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * InterstitialAd.
 */
package b.d.b.c.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import b.d.b.c.i.a.jj2;

public class k {
    public final jj2 a_4 = new jj2();
    private c_2 listener;
    private String adUnitId;

    public k(Context context) {
    }

    /** setAdUnitId */
    public void c(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** setAdListener */
    public void b(c_2 listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void a(e_2 request) {
        c_2 target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.c(new l("No ad: the ads service is not available")));
        }
    }

    /** show: nothing is ever loaded. */
    public void e() {
    }
}
