/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * AdView: a view that stays empty.
 */
package b.d.b.c.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class h_2 extends View {
    private c_2 listener;
    private String adUnitId;
    private f_2 adSize;

    public h_2(Context context) {
        super(context);
    }

    public void setAdSize(f_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void b(e_2 request) {
        c_2 target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.c(new l("No ad: the ads service is not available")));
        }
    }

    /** destroy */
    public void a() {
        listener = null;
    }
}
