/*
 * Opens a stream URL in the first external video player from a fixed list that is installed and
 * enabled, passing HTTP headers through an intent extra. Headers come from the caller's user agent
 * and a JSON object, with a stored user agent as the fallback. When no listed player is usable, it
 * shows a toast and turns off the boolean preference that selects this player.
 */
package app.cast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.pelnovio.free.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLauncher {

    /**
     * Holds a package and an activity class. Both are set on the intent, so the launch goes to
     * exactly this activity.
     */
    public static class PlayerTarget {
        public String packageName;
        public String activityName;

        public PlayerTarget(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }

    /**
     * List order is priority: the first entry that is installed and enabled wins.
     */
    public static PlayerTarget[] PLAYERS = new PlayerTarget[]{
        new PlayerTarget("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen"),
        new PlayerTarget("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen")
    };

    public static void play(Context context, String url, String headersJson, String userAgent) {
        SharedPreferences pref = context.getSharedPreferences("DB", Context.MODE_PRIVATE);

        PlayerTarget player = null;
        // NameNotFoundException means the package is not installed, so the loop moves on to the
        // next entry; disabled apps are also skipped.
        for (PlayerTarget target : PLAYERS) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(target.packageName, 0);
                if (ai.enabled) {
                    player = target;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (player != null) {
            try {
                // Headers are passed to the player as alternating name/value entries
                ArrayList<String> headers = new ArrayList<>();

                // The headers extra is a flat array of alternating entries, for example
                // ["User-Agent", ua, "Referer", url].
                if (userAgent != null && !userAgent.equals("")) {
                    headers.add("User-Agent");
                    headers.add(userAgent);
                }

                if (headersJson != null && !headersJson.equals("")) {
                    try {
                        JSONObject json = new JSONObject(headersJson);
                        JSONArray names = json.names();

                        for (int i = 0; i < json.length(); i++) {
                            // "range" and "user-agent" keys are dropped regardless of case, so a
                            // JSON User-Agent never replaces the one passed in. For
                            // {"Referer":"r","Range":"bytes=0-"}, only Referer and r are added.
                            if (names != null && (!names.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !names.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))) {
                                headers.add(names.getString(i));
                                // Values are converted with toString, so numbers and booleans are
                                // sent as text. Malformed JSON is ignored, and any entries already
                                // added are kept.
                                headers.add(json.get(names.getString(i)).toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The stored user agent is used only when neither the argument nor the JSON
                // produced any header.
                if (headers.size() == 0) {
                    headers.add("User-Agent");
                    headers.add(UrlUtils.getUserAgent(context, pref));
                }

                String[] array = headers.toArray(new String[headers.size()]);

                Intent vp = new Intent(Intent.ACTION_VIEW);
                vp.setPackage(player.packageName);
                vp.setClassName(player.packageName, player.activityName);
                vp.setData(Uri.parse(url));
                vp.putExtra("headers", array);
                context.startActivity(vp);
            } catch (Exception e) {
                // A launch failure, for example a missing activity, is only logged, and the
                // preference is left unchanged.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.preferences_AppSettings_UseMXPlayer_Error), Toast.LENGTH_LONG).show();

            // Turning the preference off here stops later calls from trying an external player
            // again until it is re-enabled.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("UseMXPlayer", false);
            editor.apply();
        }
    }
}
