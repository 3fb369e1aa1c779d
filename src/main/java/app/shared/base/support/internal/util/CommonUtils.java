/*
 * Forwards window set-up, date-to-bookmark-number hashing and two-button dialogs to the static
 * helpers in bn. Results and failure values are therefore exactly those of bn, such as an MD5 hex
 * string for the bookmark number.
 */
package app.shared.base.support.internal.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import b.d.b.c.i.a.bn;

/**
 * The names under which the bookmark screen reaches bn's helpers.
 */
public class CommonUtils {

    public static void setupWindow(boolean enabled, Window window) {
        bn.setUpWindow(enabled, window);
    }

    public static String bookmarkNoFromDate(String date) {
        return bn.hash(date);
    }

    public static void showConfirmDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        bn.showDialog(context, title, message, positiveText, positive, negativeText, negative);
    }
}
