/*
 * Entry screen that requires a license agreement, chooses the first page to open, reports the
 * device to a server, and then either leads to an update or opens the browser. Without the stored
 * acceptance flag, onCreate shows an agreement dialog that cannot be cancelled, and acceptLicense
 * restarts this activity so the accepted path runs. On the accepted path, a background thread
 * posts device data, stores the server's reply in the "DB" preferences and calls checkUpdate on
 * the UI thread. checkUpdate then goes to showUpdateDialog, to another app's launch intent, or to
 * openBrowser with homeUrl.
 */
package com.pelnovio.free.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cast.HttpClient;
import b.d.b.c.i.a.bn;

import com.pelnovio.free.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * The page to open; onCreate fills it from preferences, the launch intent or a local asset,
     * and openBrowser passes it on.
     */
    public String homeUrl = "";

    /**
     * Device identity read from preferences, sent to the server, and replaced by the server's
     * reply.
     */
    public long deviceNo;
    public String deviceHash;
    public boolean deviceStatus;

    public SharedPreferences preferences;
    /**
     * Editor shared by onCreate and the reply handler, which puts several values and applies them
     * in one call.
     */
    public SharedPreferences.Editor editor;

    /**
     * Stores the acceptance flag, whose key is a string resource, then starts a fresh Splash and
     * finishes this one so the new onCreate takes the accepted branch.
     */
    public final void acceptLicense() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        editor.apply();

        this.startActivity(new Intent(this, Splash.class));
        this.finish();
    }


    /**
     * Chooses the next step from the stored update settings, which the reply handler may have just
     * refreshed; if the activity is already finishing, it does nothing.
     */
    public final void checkUpdate() {

        if (this.isFinishing()) {
            return;
        }

        if(preferences.getBoolean("UpdateStatus", false)) {

            // With an update flagged and no package name, the update dialog is shown. With a
            // package name, that app's launch intent opens in a new task, and the dialog is the
            // fallback when no launch intent exists.
            String updatePackageName = preferences.getString("UpdatePackageName", "");

            if (updatePackageName == null || updatePackageName.equals("")) {
                showUpdateDialog();
            } else {
                Intent intent = getPackageManager().getLaunchIntentForPackage(updatePackageName);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    showUpdateDialog();
                }
            }

        } else {
            openBrowser();
        }

    }

    /**
     * Shows the stored update message. The update button opens UpdateServer in a viewer, or opens
     * the browser when no server is stored; Not now and cancelling close the splash without
     * opening the browser.
     */
    public final void showUpdateDialog() {

        String updateServer = preferences.getString("UpdateServer", "");
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.app_name);
        adb.setMessage(preferences.getString("UpdateMessage", ""));
        adb.setCancelable(true);
        adb.setPositiveButton(getString(R.string.main_Update), (dialog, which) -> {
            if (updateServer == null || updateServer.equals("")) {
                openBrowser();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(updateServer));
                startActivity(i);
                finish();
            }
        });
        adb.setNegativeButton(getString(R.string.main_NotNow), (dialog, which) -> finish());
        adb.setOnCancelListener(dialog -> finish());
        adb.show();
    }

    public final void openBrowser() {

        // Once finish has been called, this does nothing, so Main is not started from a closing
        // splash.
        if (this.isFinishing()) {
            return;
        }

        // The same URL is broadcast on the WebBrowserGo action and passed to Main as the WebUrl
        // extra.
        Intent myIntent = new Intent();
        myIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
        myIntent.putExtra("WebUrl", homeUrl);
        sendBroadcast(myIntent);

        Intent intent = new Intent(Splash.this, Main.class);
        intent.putExtra("WebUrl", homeUrl);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        editor = preferences.edit();


        deviceNo = preferences.getLong("DeviceNo", 0);
        deviceHash = preferences.getString("DeviceHash", "");
        deviceStatus = preferences.getBoolean("DeviceStatus", true);


        // The theme flag defaults to dark here and is written back, so later reads find a stored
        // value even where their own default differs; MediaHistory's default is false.
        boolean useDarkTheme = preferences.getBoolean("UseDarkTheme", true);
        editor.putBoolean("UseDarkTheme", useDarkTheme);
        editor.apply();

        if (preferences.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {


            // The start page is the stored home page or its resource default, replaced by the last
            // visited site unless OpenLastWebSite is false.
            homeUrl = preferences.getString("HomePage", getString(R.string.settings_HomePage));

            if (preferences.getBoolean("OpenLastWebSite", true)) {
				homeUrl = preferences.getString("LastWebSite", homeUrl);
            }

            if (bn.isNetworkAvailable(this)) {
                Intent intent = getIntent();
                // A link the app was opened with is rebuilt from its encoded parts, each added
                // only when present. getPort returns -1 when there is no port, so nothing is
                // added; port 8080 adds ":8080". A query is added after "?" and a fragment after
                // "#".
                if (intent.getData() != null) {
                    String scheme = intent.getData().getScheme();
                    String host = intent.getData().getHost();
                    int port = intent.getData().getPort();
                    String path = intent.getData().getEncodedPath();
                    String query = intent.getData().getEncodedQuery();
                    String userInfo = intent.getData().getEncodedUserInfo();
                    String fragment = intent.getData().getEncodedFragment();

                    if (scheme != null && !scheme.equals("")) {
                        homeUrl = scheme + "://";
                    }
                    if (userInfo != null && !userInfo.equals("")) {
                        homeUrl = homeUrl + userInfo + "@";
                    }
                    if (host != null && !host.equals("")) {
                        homeUrl = homeUrl + host;
                    }
                    if (port > 0) {
                        homeUrl = homeUrl + ":" + port;
                    }
                    if (path != null && !path.equals("")) {
                        homeUrl = homeUrl + path;
                    }
                    if (query != null && !query.equals("")) {
                        homeUrl = homeUrl + "?" + query;
                    }
                    if (fragment != null && !fragment.equals("")) {
                        homeUrl = homeUrl + "#" + fragment;
                    }
                } else {
                    // Shared text is searched for its first http or https URL; text without one
                    // keeps the start page chosen above.
                    String StrUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (StrUrl != null && !StrUrl.equals("")) {
                        Pattern p = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
                        Matcher m = p.matcher(StrUrl);
                        if (m.find()) {
                            homeUrl = m.group(0);
                        }
                    }
                }
            } else {
                // Without a network connection, a bundled page chosen by the language resource is
                // opened instead.
                homeUrl = "file:///android_asset/index_" + getString(R.string.app_lang) + ".html";
            }



            // The network report runs off the UI thread; only the handling of its result goes back
            // to the UI thread.
            new Thread(() -> {

                // Build strings that are missing are replaced with empty strings before they go
                // into the form data.
                String DeviceManufacturer = Build.MANUFACTURER;
                if (DeviceManufacturer == null) {
                    DeviceManufacturer = "";
                }

                String DeviceModel = Build.MODEL;
                if (DeviceModel == null) {
                    DeviceModel = "";
                }

                String versionRelease = Build.VERSION.RELEASE;
                if (versionRelease == null) {
                    versionRelease = "";
                }

                HashMap<String, String> userData = new HashMap<>();
                userData.put("DeviceNo", String.valueOf(deviceNo));
                userData.put("DeviceHash", deviceHash);
                userData.put("DeviceStatus", String.valueOf(deviceStatus));
                userData.put("Token", bn.getPushToken(this));
                userData.put("UserID", bn.getInstallId(this));
                userData.put("DeviceManufacturer", DeviceManufacturer);
                userData.put("DeviceModel", DeviceModel);
                userData.put("OsLanguage", Locale.getDefault().toString());
                userData.put("OsVersion", versionRelease);
                // The time is sent in Unix seconds.
                userData.put("Time", String.valueOf(java.lang.System.currentTimeMillis() / 1000));
                userData.put("TimeZone", bn.getTimeZoneId());
                String appName = "";
                try {
                    PackageManager packageManager = getPackageManager();
                    appName = packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(getPackageName(), 0)).toString();
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                userData.put("AppName", appName);
                userData.put("PackageName", getPackageName());
                userData.put("VersionCode", String.valueOf(4));
                userData.put("VersionName", "1.3");
                
                // The code treats the string "error" as a failed post and retries once; if the
                // second try also fails, the result stays "error".
                String result = new HttpClient().post("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/" + "1.3" + "/appStart.php", userData, null, null);
                // Retry once on failure
                if (result.equals("error")) {
                    result = new HttpClient().post("https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/" + "1.3" + "/appStart.php", userData, null, null);
                }
                final String resultFinal = result;

                runOnUiThread(() -> {
					// An empty or "error" reply keeps the previously stored settings and goes
					// straight to checkUpdate.
					if (resultFinal.equals("") || resultFinal.equals("error")) {
						checkUpdate();
					} else {
						try {
							// A missing or mistyped key jumps to the catch before apply is
							// reached, so the stored preferences stay unchanged and checkUpdate
							// runs on the old values.
							JSONObject userDataJson = new JSONObject(resultFinal);

							deviceNo = userDataJson.getLong("deviceNo");
							deviceHash = userDataJson.getString("deviceHash");
							deviceStatus = userDataJson.getBoolean("deviceStatus");

							editor.putLong("DeviceNo", deviceNo);
							editor.putString("DeviceHash", deviceHash);
							editor.putBoolean("DeviceStatus", deviceStatus);

							editor.putString("UpdateMessage", userDataJson.getString("updateMessage"));
							editor.putString("UpdatePackageName", userDataJson.getString("updatePackageName"));
							editor.putString("UpdateServer", userDataJson.getString("updateServer"));

							editor.putBoolean("UpdateStatus", userDataJson.getBoolean("updateStatus"));

							editor.putInt("AdsPeriod", userDataJson.getInt("adsPeriod"));
							editor.putInt("AdsTimeout", userDataJson.getInt("adsTimeout"));
							editor.putBoolean("AdMobBannerAds", userDataJson.getBoolean("adMobBannerAds"));
							editor.putBoolean("AdMobInterstitialAds", userDataJson.getBoolean("adMobInterstitialAds"));

							editor.apply();

							checkUpdate();

						} catch (Exception ex) {
							checkUpdate();
						}
					}
				});

            }).start();

        } else {

            // Accept stores the flag and restarts this screen; Exit only finishes it.
            DialogInterface.OnClickListener accept = (dialog, which) -> acceptLicense();
            DialogInterface.OnClickListener exit = (dialog, which) -> finish();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so one of the two buttons has to be chosen.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.license_agreement_Title));
            builder.setView(R.layout.dialog_license_agreement);


            builder.setPositiveButton(getString(R.string.license_agreement_Continue), accept);
            builder.setNegativeButton(getString(R.string.license_agreement_Exit), exit);

            AlertDialog dialog = builder.create();
            dialog.show();

            // The message view is looked up after show, when the dialog's content has been
            // created.
            TextView message = (TextView) dialog.findViewById(R.id.message);
            if (message != null) {

                message.setText(getString(R.string.license_agreement_Message));

                String lable1 = getString(R.string.license_agreement_PrivacyPolicy);
                String link1 = "http://www." + getString(R.string.app_host) + "/privacy_policy.html";

                Linkify.TransformFilter Filter1 = (match, url) -> link1;

                // Each label string is compiled as a regular expression, every match in the
                // message becomes a link, and the transform filter sets the link target to the
                // fixed policy page.
                Pattern pattern1 = Pattern.compile(lable1);
                Linkify.addLinks(message, pattern1, null, null, Filter1);

                String lable2 = getString(R.string.license_agreement_TermsOfUse);
                String link2 = "http://www." + getString(R.string.app_host) + "/terms_and_conditions.html";

                Linkify.TransformFilter Filter2 = (match, url) -> link2;

                Pattern pattern2 = Pattern.compile(lable2);
                Linkify.addLinks(message, pattern2, null, null, Filter2);


            }

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
