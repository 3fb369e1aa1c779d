/*
 * Runs a WebView browser screen that checks each GET request it loads for audio, video, playlist
 * and subtitle URLs, probes each candidate on a background thread, and lists what it finds so the
 * user can play, cast, copy or download it. Requests go from the WebViewClient into
 * interceptResource, which blocks, skips or rewrites them and hands media candidates to
 * queueMediaExtraction. That method removes duplicates through queuedUrls and starts
 * probeMediaUrl, which reads headers and the first bytes, expands HLS master playlists into
 * variants and prepends MediaInfo entries to mediaList. A one-second timer started in onResume
 * shows the size of mediaList, and resetPageState empties the per-page lists whenever navigation
 * starts. Device discovery with the static device fields of CastCommunicationService drives the
 * cast button and pairing dialogs, while onCreate also sets up consent, banner and interstitial
 * ads, an analytics socket and a first-run intro.
 */
package com.pelnovio.free.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import b.d.b.c.a.f_2;
import b.d.b.c.a.h_2;
import b.d.b.c.a.k;
import b.d.b.c.a.l;
import b.d.b.c.f.b_2;
import b.d.b.c.i.a.ah2;
import b.d.b.c.i.a.bn;
import b.d.b.c.i.a.c0;
import b.d.b.c.i.a.di2;
import b.d.b.c.i.a.ek2;
import b.d.b.c.i.a.fb;
import b.d.b.c.i.a.jj2;
import b.d.b.c.i.a.kb;
import b.d.b.c.i.a.lj2;
import b.d.b.c.i.a.m0;
import b.d.b.c.i.a.mj2;
import b.d.b.c.i.a.nj2;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import app.browser.list.MediaInfo;
import app.browser.list.MediaInfoAdapter;
import app.browser.list.SuggestionItem;
import app.browser.list.SuggestionAdapter;
import app.browser.list.SubtitleItem;
import app.cast.NoOpProgressListener;
import app.cast.AdBlocker;
import app.cast.MediaCaster;
import app.cast.VideoPageParser;
import app.browser.core.util.RatingDialog;
import app.browser.core.util.ExitActivity;
import app.cast.HttpClient;
import app.cast.UrlUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.WebAppSession;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import com.pelnovio.free.R;
import com.pelnovio.free.functions.CustomWebView;
import com.pelnovio.free.playertype.BackgroundPlayer;
import com.pelnovio.free.playertype.PopupPlayer;
import com.pelnovio.free.service.CastCommunicationService;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity keeps all browser, media-detection, cast and ad state in public fields. Probe
 * threads write mediaList and queuedUrls, so those two are synchronized lists; subtitles and
 * subtitleUrls are plain ArrayLists written from the request and probe threads through
 * addSubtitle.
 */
public class Main extends AppCompatActivity {

    /**
     * Places a page's fullscreen element over the whole decor view and takes it down again on
     * hide. The saved fields let onHideCustomView restore the system UI flags and the orientation
     * that onShowCustomView changed.
     */
    public class FullscreenChromeClient extends WebChromeClient {

        /**
         * Non-null exactly while a fullscreen view is attached; onShowCustomView uses it to tell a
         * second show request from a first one.
         */
        public View customView;
        /**
         * Kept so the WebView can be told through onCustomViewHidden once the fullscreen view has
         * been removed.
         */
        public WebChromeClient.CustomViewCallback customViewCallback;
        /**
         * Orientation that was requested before entering fullscreen; it is put back on hide.
         */
        public int originalOrientation;
        /**
         * System UI visibility flags from before fullscreen, written back to the decor view on
         * hide.
         */
        public int originalUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster() {
          // The launcher icon is returned as the video poster only while a fullscreen view is
          // showing; otherwise null is returned, which leaves the poster to the WebView.
          if (customView == null) {
            return null;
          }
          return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);
        }

        @Override
        public void onHideCustomView() {
            // Remove the custom view from its container.
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            // Cleared so the next onShowCustomView is treated as a fresh show and not as a second
            // request.
            customView = null;

            // Reset the old system UI visibility state.
            getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);

            // Restore the old device orientation
            setRequestedOrientation(originalOrientation);

            // Notify the callback that the custom view is gone
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        /**
         * Attaches the given view full size to the decor view, which this code casts to a
         * FrameLayout, after saving the current UI flags and orientation, then switches to
         * immersive fullscreen.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A custom view is already shown: hide it instead.
            if (customView != null) {
                // A show request that arrives while a view is already up closes the current view
                // and drops the new one, so at most one fullscreen view is attached at a time.
                onHideCustomView();
                return;
            }

            // Stores the value of input
            customView = view;

            // Stores the standard configuration of user visibility
            originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

            // Stores the default user orientation
            originalOrientation = getRequestedOrientation();

            // Define the reference to callback
            customViewCallback = callback;

            // Add the custom view over the whole window
            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Hide the system bars and keep full screen
            getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Static so that sendIpLocation and the socket listeners share one connection; onCreate
     * creates it and onDestroy disconnects it and sets it to null.
     */
    public static Socket analyticsClient;

    // Core
    public Handler adHandler;
    /**
     * Main-thread handler created in onCreate; the address bar's text watcher uses it to delay and
     * replace suggestion lookups.
     */
    public Handler handler;
    /**
     * Drives the one-second refresh of the media count button; it is created in onResume and
     * cancelled in onPause, so it only runs while the activity is in front.
     */
    public Timer pageTimer;

    // Preferences
    public SharedPreferences prefs;
    /**
     * Loaded from the BlockAds preference (default true) and flipped by the ad block menu item;
     * interceptResource checks it before any other rule.
     */
    public boolean blockAds;
    /**
     * Read again on each onResume, so a home page changed in another screen takes effect when the
     * user comes back.
     */
    public String homePage;
    public boolean bannerAdsEnabled;
    public String bannerAdUnitId;
    public boolean interstitialAdsEnabled;
    public String interstitialAdUnitId;
    /**
     * Number of onResume calls between interstitial showings, from the AdsPeriod preference
     * (default 5); a value of zero or less turns interstitials off in onResume.
     */
    public int adsPeriod;
    /**
     * Minimum number of seconds between interstitials (AdsTimeout, default 0), added to the
     * current epoch second when an ad is shown.
     */
    public int adsTimeout;
    /**
     * Counts down by one on each onResume while interstitials are on; an ad may show only once it
     * is zero or below.
     */
    public int adCounter = 0;
    /**
     * Epoch second before which no interstitial is shown; the starting 0 lets the first eligible
     * resume show an ad.
     */
    public long adNextTime = 0;
    /**
     * Cached result of the last isCastConnected call; the ok.ru extractor reads it to decide which
     * user agent to fetch with.
     */
    public boolean castConnected = false;
    /**
     * True when a device is connected or any device has been discovered; onCastButtonClicked opens
     * the device picker only while it is set.
     */
    public boolean castIconActive = false;
    /**
     * Reference scroll position for hiding and showing the navigation bar; the scroll callback
     * sets it to Integer.MAX_VALUE after showing the bar and to 0 after hiding it, so the next
     * scroll event sets a new reference.
     */
    public int scrollOffset = 0;
    /**
     * Mirrors the checked state of the change user agent menu item; onCreateOptionsMenu restores
     * the check mark from it.
     */
    public boolean desktopMode = false;

    // Address Bar
    public CustomWebView webView;
    public TextView titleView;
    public EditText addressInput;
    public RelativeLayout addressLayout;
    public ListView suggestionList;
    public SuggestionAdapter suggestionAdapter;
    /**
     * The last pending suggestion lookup. It is removed from handler before a new one is posted,
     * so only the last keystroke within half a second sends a request.
     */
    public Runnable searchRunnable;
    public FrameLayout progressFrame;
    public ProgressBar progressBar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public MenuItem refreshItem = null;
    public MenuItem castItem = null;

    // Background Receiver
    public BroadcastReceiver webUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("WebUrl");
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    };

    // Media Finder
    public RelativeLayout mediaListLayout;
    public TextView mediaCountView;
    /**
     * User agent last set on the WebView by updateUserAgent; it is also passed with most queued
     * probes so media requests match the page's own requests.
     */
    public String userAgent;
    /**
     * Stored per device in preferences under CastUserAgent- followed by bn.hash of the device
     * name; while it is null the ok.ru fetch uses userAgent instead.
     */
    public String castUserAgent;
    /**
     * Counts market, tel and mailto navigations that arrive without a recent touch; resetPageState
     * sets it back to 0 for each page. Once it reaches 3, such links are neither opened nor
     * counted, even after a touch.
     */
    public int marketRedirects = 0;
    /**
     * Set by the ok.ru extractor from videoPageParser.extractPoster and passed to
     * MediaCaster.startCast; cleared for each page.
     */
    public String referer;
    /**
     * Follows the title mode of the address bar; onCreateOptionsMenu hides every menu item while
     * it is false, which is while the address input is open.
     */
    public boolean drawerIndicatorEnabled = true;
    /** Filled by the probe threads and read by the UI, so every use goes through its lock. */
    public List<MediaInfo> mediaList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created in onCreate; interceptResource asks it whether a URL is blocked, but only while
     * blockAds is true.
     */
    public AdBlocker adBlocker;
    /**
     * Build.VERSION.SDK_INT, read once in onCreate and used for the API-level checks in the
     * WebView setup and in shouldOverrideUrlLoading.
     */
    public int sdkVersion;
    /**
     * True from a touch down on the WebView until 500 ms after the touch up; handleUrlOverride
     * opens market, tel and mailto links only while it is set, and counts navigations that arrive
     * without a recent touch.
     */
    public boolean touching = false;
    /**
     * True while the scroll callback has the navigation layout set VISIBLE and false after that
     * callback set it GONE; it starts true with the bar showing.
     */
    public boolean navHidden = true;
    /**
     * Holds the titleMode argument of the last setAddressBarMode call, so it is true while the
     * title shows and the address input is hidden. The back key first returns to title mode when
     * it is false.
     */
    public boolean addressBarVisible = true;
    /**
     * While true, YouTube watch pages are not sent through the extra link lookup in
     * interceptResource, and the media button stays hidden on hosts containing youtube.
     */
    public boolean youtubeAllowed = true;
    /**
     * Read from UseDarkTheme in onCreate; it picks the theme before the layout is inflated and the
     * divider colour and button backgrounds afterwards.
     */
    public boolean darkTheme = false;

    /**
     * Set in onCreate when an activity resolves a market details intent for this package; only
     * then are store web links rewritten to market links in handleUrlOverride.
     */
    public boolean marketAvailable = false;
    /**
     * Backing list of suggestionAdapter; each lookup result clears it and fills it again on the UI
     * thread.
     */
    public List<SuggestionItem> suggestions = new ArrayList<>();
    /**
     * Normalized URLs already handed to a probe thread; queueMediaExtraction checks and adds under
     * one lock, so each URL is probed once until resetPageState clears the list.
     */
    public List<String> queuedUrls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Subtitles found on the current page, read by saveSubtitlesAndPlay and written to the
     * SubtitleList preference.
     */
    public List<SubtitleItem> subtitles = new ArrayList<>();
    /**
     * URLs already recorded as subtitles; addSubtitle uses it to skip duplicates.
     */
    public List<String> subtitleUrls = new ArrayList<>();

    // Clear stuff
    public BroadcastReceiver clearDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearBrowserData(context);
        }
    };

    // Discover Device Variables
    public DiscoveryManager discoveryManager;
    /**
     * On a newly discovered device, reconnects to it when AutoConnect (default true) is on, its id
     * equals the saved lastDeviceID and nothing is connected yet; every event then updates the
     * cast icon.
     */
    public DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            String dID = prefs.getString("lastDeviceID", "");
            if (prefs.getBoolean("AutoConnect", true) && dID != null) {
                if (dID.equals(device.getId()) && !isCastConnected()) {
                    if (pickerDialog != null)
                        pickerDialog.dismiss();
                    // Every assignment in this class sets the three static device fields together,
                    // and the teardown paths clear them together.
                    CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = device;
                    // Clearing the device's listeners first leaves castListener as its only
                    // listener before connect is called.
                    CastCommunicationService.k.getListeners().clear();
                    CastCommunicationService.k.addListener(castListener);
                    CastCommunicationService.k.setPairingType(null);
                    CastCommunicationService.k.connect();
                    devicePicker.pickDevice(CastCommunicationService.k);
                }
            }
            refreshCastIcon();
        }
        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            // Only the device held in the static field triggers teardown; removing any other
            // device only refreshes the button.
            if (CastCommunicationService.k == device) {
                // The cast service is stopped before the device's listeners are dropped and the
                // fields are cleared.
                stopService(new Intent(Main.this, CastCommunicationService.class));
                if (CastCommunicationService.k != null) {
                    CastCommunicationService.k.removeListener(castListener);
                    CastCommunicationService.k.getListeners().clear();
                    // disconnect is sent only while the device still reports a connection.
                    if (CastCommunicationService.k.isConnected()) {
                        CastCommunicationService.k.disconnect();
                    }
                    CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
                }
            }
            refreshCastButton(Main.this);
        }
        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            refreshCastButton(Main.this);
        }
        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            refreshCastButton(Main.this);
        }
    };

    /**
     * Listener attached to the chosen device. On failure or disconnect it stops the cast service
     * and clears the static device fields; on ready it saves the device id, closes the pairing
     * dialogs and starts the cast session, first launching a receiver web app where the device
     * offers one.
     */
    public ConnectableDeviceListener castListener = new ConnectableDeviceListener() {
        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }
        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            stopService(new Intent(Main.this, CastCommunicationService.class));
            if (CastCommunicationService.k != null) {
                CastCommunicationService.k.removeListener(castListener);
                CastCommunicationService.k.getListeners().clear();
                if (CastCommunicationService.k.isConnected()) {
                    CastCommunicationService.k.disconnect();
                }
                CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
            }
            refreshCastButton(Main.this);
        }
        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            // Both pairing dialogs are closed, since the device can drop while one of them is
            // still open.
            if (pairingDialog.isShowing()) {
                pairingDialog.dismiss();
            }
            if (pairingCodeDialog.isShowing()) {
                pairingCodeDialog.dismiss();
            }
            stopService(new Intent(Main.this, CastCommunicationService.class));
            if (CastCommunicationService.k != null) {
                CastCommunicationService.k.removeListener(castListener);
                CastCommunicationService.k.getListeners().clear();
                // Unlike onConnectionFailed, no disconnect is sent here because the device has
                // already reported the disconnect.
                CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = null;
            }
            refreshCastButton(Main.this);
        }
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            SharedPreferences.Editor editor = prefs.edit();
            // Saving the id only once the device is ready is what lets onDeviceAdded reconnect to
            // it on a later discovery.
            editor.putString("lastDeviceID", device.getId());
            editor.apply();
            if (pairingDialog.isShowing()) {
                pairingDialog.dismiss();
            }
            if (pairingCodeDialog.isShowing()) {
                pairingCodeDialog.dismiss();
            }
            // appId stays null for devices with none of the three named services; those start the
            // cast session at once without launching a web app.
            String appId = null;
            if (device.getServiceByName("webOS TV") != null) {
                appId = getString(R.string.applicationID_WebOS);
            } else if (device.getServiceByName("Chromecast") != null) {
                // The Chromecast id is set on CastService and then read back, so the launch uses
                // the same value CastService holds.
                CastService.setApplicationID(getString(R.string.applicationID_Chromecast));
                appId = CastService.getApplicationID();
            } else if (device.getServiceByName("AirPlay") != null) {
                appId = "http://www.example.com/";
            }
            if (appId == null) {
                startCastSession(Main.this);
            }
            else {
                WebAppLauncher webAppLauncher = device.getCapability(WebAppLauncher.class);
                // Without a WebAppLauncher capability nothing more happens here, and the cast
                // session is not started.
                if (webAppLauncher != null) {
                    WebAppSession.LaunchListener launchListener = new WebAppSession.LaunchListener() {
                        @Override
                        public void onSuccess(WebAppSession webAppSession) {
                            startCastSession(Main.this);
                        }
                        // A failed launch is ignored, so the session is not started for that
                        // device.
                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    };
                    webAppLauncher.launchWebApp(appId, false, launchListener);
                }
            }
        }
        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            // FIRST_SCREEN asks for confirmation on the TV and shows pairingDialog; PIN_CODE and
            // MIXED need a code typed here and show pairingCodeDialog; any other type shows
            // nothing.
            switch (pairingType) {
                case FIRST_SCREEN:
                    pairingDialog.show();
                    break;
                case PIN_CODE:
                case MIXED:
                    pairingCodeDialog.show();
            }
        }
    };

    /**
     * Handles one GET request: it returns an empty response to block it when ad blocking matches,
     * and otherwise null so the WebView loads it normally, after maybe queueing the URL as media.
     * Rules are tried in order and the first match wins: captcha and segment URLs, site-specific
     * extractors, subtitles, static assets, YouTube, known media extensions, and finally an
     * unknown URL is probed on a thread. redirection counts the redirects followed so far; calls
     * are made only while it is below 3, so at most three redirects are followed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final WebResourceResponse interceptResource(final String url, final Map<String, String> headers, final int redirection) {
        if (blockAds && adBlocker.isBlocked(url)) {
            // An empty text/plain body stands in for the blocked resource.
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
        }
        else if (url.toLowerCase(Locale.ENGLISH).contains("google.com/recaptcha") ||
                 url.toLowerCase(Locale.ENGLISH).contains("areyouhuman") ||
                 url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)")) {
            // Captcha pages and .ts or .m4s segments, ending the URL or followed by a query or
            // fragment, are passed through and never reach the probing branches below.
            return null;
        }
        else if (url.contains("//href.li/")) {
            // Requests through this link-redirect host are left alone.
            return null;
        }
        else if (url.contains("dailymotion.com")) {
            // && binds before ||, so this matches live.m3u8 anywhere, or proxy together with .m3u8
            // or .mp4; any other request to the host is loaded without being queued.
            if (url.contains("live.m3u8") ||
                url.contains("proxy") && (url.contains(".m3u8") || url.contains(".mp4"))) {
                queueMediaExtraction(url, headers, userAgent, "");
            }
            return null;
        }
        else if (url.contains("vimeo.akamaized.net")) {
            // Drops /sep/ from the path and turns a master.json file into master.m3u8, so a URL
            // ending in /sep/video/master.json?x=1 is queued as /video/master.m3u8.
            queueMediaExtraction(url.replace("/sep/", "/").replaceAll("master\\.json.*?$", "master.m3u8"), headers, userAgent, "");
            return null;
        }
        else if (url.contains("mycdn.me")) {
            // The pattern matching runs on a new thread, so the WebView's request thread returns
            // at once.
            new Thread(() -> {
                // Captures everything after type= up to the next &; a URL where type is the last
                // parameter has no & after it and is not queued.
                Pattern typePattern = Pattern.compile("type=(.*?)&");
                Matcher typeMatch = typePattern.matcher(url);
                if (typeMatch.find()) {
                    String type = typeMatch.group(1);
                    if (type != null) {
                        String quality = "";
                        // Codes 0 to 5 map to the labels written below; any other code keeps an
                        // empty label.
                        switch (type) {
                            case "0":
                                quality = "240p";
                                break;
                            case "1":
                                quality = "360p";
                                break;
                            case "2":
                                quality = "480p";
                                break;
                            case "3":
                                quality = "720p";
                                break;
                            case "4":
                                quality = "144p";
                                break;
                            case "5":
                                quality = "1080p";
                        }
                        // Every ct value is rewritten to ct=0, so URLs that differ only in that
                        // parameter normalize to the same queued entry.
                        queueMediaExtraction(url.replaceAll("ct=\\d+", "ct=0"), headers, userAgent, quality);
                    }
                }
            }).start();
            return null;
        }
        else if (url.contains("ok.ru/videoembed/")) {
            // Fetches the embed page again by its video id, with the cast device's stored user
            // agent while a device is connected and castUserAgent is known, then queues each entry
            // of the page's video list with a quality label from its type code.
            new Thread(() -> {
                try {
                    VideoPageParser videoPageParser = new VideoPageParser();
                    // Get VideoID
                    String videoID = videoPageParser.extractGroup(url.trim(), "videoembed/(.*?)$", null);
                    if (!videoID.equals("") && !videoID.equals("error") && !videoID.equals("notfound")) {
                        String okSource;
                        if (castConnected && castUserAgent != null) {
                            okSource = new HttpClient().fetch("https://ok.ru/videoembed/" + videoID, null, null, castUserAgent);
                        }
                        else {
                            okSource = new HttpClient().fetch("https://ok.ru/videoembed/" + videoID, null, null, userAgent);
                        }
                        // referer is replaced for each embed page handled, before the video list
                        // is read.
                        referer = videoPageParser.extractPoster(okSource);
                        String videoList = videoPageParser.extractVideoList(okSource);
                        if (!videoList.equals("") && !videoList.equals("error") && !videoList.equals("notfound")) {
                            try {
                                JSONArray videoListArray = new JSONArray(videoList);
                                for (int i = 0; i < videoListArray.length(); i++) {
                                    JSONObject videoObject = new JSONObject(videoListArray.getString(i));
                                    String videoType = videoPageParser.extractGroup(videoObject.getString("url"), "type=(.*?)&", null);
                                    if (!queuedUrls.contains("type=" + videoType)) {
                                        String quality = "";
                                        switch (videoType) {
                                            case "0":
                                                quality = "240p";
                                                break;
                                            case "1":
                                                quality = "360p";
                                                break;
                                            case "2":
                                                quality = "480p";
                                                break;
                                            case "3":
                                                quality = "720p";
                                                break;
                                            case "4":
                                                quality = "144p";
                                                break;
                                            case "5":
                                                quality = "1080p";
                                        }
                                        // The same user agent choice as for the page fetch is
                                        // passed on to the probe of each video URL.
                                        if (castConnected && castUserAgent != null) {
                                            queueMediaExtraction(videoObject.getString("url"), null, castUserAgent, quality);
                                        }
                                        else {
                                            queueMediaExtraction(videoObject.getString("url"), null, userAgent, quality);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            return null;
        }
        else if (!TextUtils.isEmpty(url) && url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.srt|\\.vtt)(#.*|\\?.*|$)")) {
            // Subtitle files go to the subtitle list, not the media list; the match allows a
            // trailing query or fragment, as in a.vtt?lang=en.
            addSubtitle(null, url);
            return null;
        }
        else if (!TextUtils.isEmpty(url) && url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.css|/css|\\.js|\\.jpg|\\.png|\\.gif|\\.xml|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat|/ping|s\\.google\\.com.*)(#.*|\\?.*|$)")) {
            // Stylesheets, scripts, images, fonts, JSON and the listed endpoints are loaded
            // without being probed; without this rule, each such asset would reach the fallback
            // branch and open its own connection.
            return null;
        }
        else if (!youtubeAllowed && url.contains("youtube.com") && url.contains("watch?v=")) {
            // Only when youtubeAllowed is false: the video id is sent to a lookup service whose
            // JSON link object maps numeric keys to arrays of stream URLs, and the first URL under
            // each key that is present is queued with the label written next to it.
            new Thread(() -> {
                try {
                    // For watch?v=abc&t=5 this gives abc: the text after the first v= is cut at
                    // the next &.
                    String youtubeID = url.trim().split("v=")[1].split("&")[0];
                    if (!youtubeID.equals("")) {
                        String youTubeReference = new HttpClient().fetch("http://ytapi.example/get.php?apikey=YOUR_API_KEY&id=" + youtubeID,null, null, "");
                        if (!youTubeReference.equals("error")) {
                            try {
                                JSONObject youTubeReferenceObject = new JSONObject(youTubeReference);
                                JSONObject youTubeLinksObject = new JSONObject(youTubeReferenceObject.getString("link"));
                                if (youTubeLinksObject.has("17")) {
                                    queueMediaExtraction(youTubeLinksObject.getJSONArray("17").getString(0), null, userAgent, "Mobile");
                                }
                                if (youTubeLinksObject.has("36")) {
                                    queueMediaExtraction(youTubeLinksObject.getJSONArray("36").getString(0), null, userAgent, "144p");
                                }
                                if (youTubeLinksObject.has("18")) {
                                    queueMediaExtraction(youTubeLinksObject.getJSONArray("18").getString(0), null, userAgent, "360p");
                                }
                                if (youTubeLinksObject.has("43")) {
                                    queueMediaExtraction(youTubeLinksObject.getJSONArray("43").getString(0), null, userAgent, "480p");
                                }
                                if (youTubeLinksObject.has("22")) {
                                    queueMediaExtraction(youTubeLinksObject.getJSONArray("22").getString(0), null, userAgent, "720p");
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            return null;
        }
        else if (url.contains("videoplayback") && (url.contains("source=youtube") || url.contains("source=yt_otf"))) {
            // Playback requests from YouTube itself are loaded without being probed.
            return null;
        }
        else if ((url.contains(".bp.blogspot.com") || url.contains(".googleusercontent.com")) && (url.contains("=m") || url.contains("%3dm") || url.contains("%3Dm"))) {
            // Replaces an =m size token of two or three digits, also written %3d or %3D, with
            // three fixed tokens labelled 1080p, 720p and 360p; a URL ending =m18 is queued as
            // =m37, =m22 and =m18. If the replacement throws, the original URL is queued once
            // without a label.
            try {
                queueMediaExtraction(url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m37"), headers, userAgent, "1080p");
                queueMediaExtraction(url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m22"), headers, userAgent, "720p");
                queueMediaExtraction(url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m18"), headers, userAgent, "360p");
            }
            catch (Exception e) {
                queueMediaExtraction(url, headers, userAgent, "");
            }
            return null;
        }
        else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp4|\\.webm|\\.mpd|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)")) {
            // Known video or stream extensions and videoplayback, followed only by the end or a
            // query (unlike the subtitle rule, a fragment does not match), are queued with the
            // page's headers.
            queueMediaExtraction(url, headers, userAgent, "");
            return null;
        }
        else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
            // Audio extensions are queued the same way as video.
            queueMediaExtraction(url, headers, userAgent, "");
            return null;
        }
        else {
            // Anything else is opened on a new thread with the page's headers passed as JSON and
            // is classified by the response. An audio, video, HLS, DASH or Smooth Streaming
            // content type queues it at once; otherwise a 200 body whose first chunk starts with
            // #EXTM3U or contains <mpd is queued. A 301, 302 or 303 with a Location header is
            // resolved and handed back to interceptResource.
            new Thread(() -> {
                String headerList = null;
                // Without request headers, headerList stays null and is passed on as null.
                if (headers != null) {
                    // Assign the Headers
                    JSONObject headerListObject = new JSONObject(headers);
                    headerList = headerListObject.toString();
                }
                HttpURLConnection urlConnection = new HttpClient().openConnection(url, null, headerList, userAgent);
                if (urlConnection != null) {
                    try {
                        int responseCode = urlConnection.getResponseCode();
                        String contentType = urlConnection.getContentType();
                        String responseLocation = urlConnection.getHeaderField("Location");
                        String responseCookie = urlConnection.getHeaderField("Set-Cookie");

                        if (responseCode == 200) {
                            // Set once the content type alone has queued the URL, so the body is
                            // not read.
                            boolean safeExtraction = false;
                            if (contentType != null &&
                                (contentType.startsWith("audio") ||
                                 contentType.startsWith("video") ||
                                 contentType.contains("x-mpegurl") ||
                                 contentType.contains("vnd.apple.mpegurl") ||
                                 contentType.contains("dash+xml") ||
                                 contentType.contains("vnd.ms-sstr+xml"))) {
                                queueMediaExtraction(url, headers, userAgent, "");
                                safeExtraction = true;
                            }
                            if (!safeExtraction) {
                                InputStream inputStream = urlConnection.getInputStream();
                                // Only the result of the first read call, at most 4096 bytes, is
                                // examined.
                                byte[] dataBuffer = new byte[4096];
                                ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
                                int rc = inputStream.read(dataBuffer);
                                if (rc >= 0) {
                                    fileBuffer.write(dataBuffer, 0, rc);
                                    // Decoding as US-ASCII and then trimming and lowercasing lets
                                    // #EXTM3U with leading whitespace or in any letter case match.
                                    String fileData = new String(fileBuffer.toByteArray(), "US-ASCII").trim().toLowerCase();
                                    if (fileData.startsWith("#extm3u") || fileData.contains("<mpd ")) {
                                        queueMediaExtraction(url, headers, userAgent, "");
                                    }
                                }
                                inputStream.close();
                            }
                        } else if ((responseCode == 302 || responseCode == 301 || responseCode == 303) && responseLocation != null) {
                            // A relative Location value is made absolute against the requested
                            // URL; a result equal to error ends the chain.
                            responseLocation = UrlUtils.resolveUrl(url, responseLocation);
                            if (!responseLocation.equals("error")) {
                                // Starting from 0, the recursive calls carry 1, 2 and 3, and the
                                // call with 3 does not recurse again; both cookie branches make
                                // the same call.
                                if (redirection < 3) {
                                    if (responseCookie != null) {
                                        interceptResource(responseLocation, headers, redirection + 1);
                                    } else {
                                        interceptResource(responseLocation, headers, redirection + 1);
                                    }
                                }
                            }
                        }
                    } catch (Exception e)  {
                        e.printStackTrace();
                    } finally {
                        urlConnection.disconnect();
                    }
                }
            }).start();
            // The probe runs in the background, so the WebView loads the request normally in the
            // meantime.
            return null;
        }
    }

    /**
     * Synchronized, as the intercept and probe threads queue at once and the check and the add must
     * be one step.
     */
    public final synchronized void queueMediaExtraction(String url, Map<String, String> headers, String userAgent, String quality) {
        // Normalizing first makes the duplicate check compare the same form of the URL that is
        // stored and later probed.
        url = UrlUtils.normalizeUrl(url);
        if (!queuedUrls.contains(url)) {
            queuedUrls.add(url);
            final String finalUrl = url;
            // Each new URL gets its own thread. probeMediaUrl calls back here for playlist
            // variants, and those start threads of their own.
            Thread thread = new Thread(() -> probeMediaUrl(finalUrl, headers, userAgent, quality));
            thread.start();
        }
    }

    /**
     * Runs on its own thread. It builds a JSON header object from the WebView cookie for the URL
     * and any Referer, opens the URL unless it is an .m3u8 with DetectMediaQuality off, and turns
     * what it reads into MediaInfo entries prepended to mediaList. An HLS master playlist queues
     * each labelled variant and adds itself as an Auto entry when it has more than one; a media
     * playlist is added or, if an entry for it exists, only has its label updated.
     */
    public void probeMediaUrl(String url, Map<String, String> headers, String userAgent, String quality) {
        // Title guessed from the URL alone; it is kept when no connection is opened.
        String title = URLUtil.guessFileName(url, null, null);

        flushCookies();

        String cookie;
        JSONObject headerList = new JSONObject();

        // The cookie WebView holds for this exact URL, added to the headers only when there is
        // one.
        cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            try {
                headerList.put("Cookie", cookie);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (headers != null && headers.get("Referer") != null) {
            try {
                headerList.put("Referer", headers.get("Referer"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Request headers as JSON
        if (headerList.length() > 0) {
            // cookie is reused to hold the whole header JSON, for example
            // {"Cookie":"a=1","Referer":"…"}, or an empty string when neither header is present;
            // this string is sent to openMediaConnection and stored in each MediaInfo created
            // here.
            cookie = headerList.toString();
        }
        else {
            cookie = "";
        }

        // Extraction timestamps
        String dateTime = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        // -1 stands for an unknown size, kept when Content-Length is missing or not a number.
        long long_value = -1;

        HttpURLConnection urlConnection;
        // && binds before ||, so URLs without .m3u8 are always opened and playlists only while
        // DetectMediaQuality (default true) is on.
        if (!url.contains(".m3u8") || url.contains(".m3u8") && prefs.getBoolean("DetectMediaQuality", true)) {
            urlConnection = new HttpClient().openMediaConnection(url, null, cookie, userAgent);
        }
        else {
            urlConnection = null;
        }

        if (urlConnection != null) {
            String rc_value = urlConnection.getHeaderField("Content-Disposition");
            String cl_value = urlConnection.getHeaderField("Content-Length");
            String ct_value = urlConnection.getContentType();
            // Content-Disposition and the content type give a better file name than the URL alone.
            title = URLUtil.guessFileName(url, rc_value, ct_value);
            // A .bin name guessed for an HLS content type is renamed to .m3u8.
            if (ct_value != null && ct_value.equals("application/vnd.apple.mpegurl") && title.endsWith(".bin")) {
                title = title.replaceAll("\\.bin$", ".m3u8");
            }
            if (cl_value != null) {
                try {
                    long_value = Long.parseLong(cl_value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            InputStream inputStream = null;
            try {
                inputStream = urlConnection.getInputStream();
                byte[] dataBuffer = new byte[4096];
                ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
                int rc;
                boolean parseData = true;
                boolean validM3U8 = false;
                String mediaType = null;
                // The first chunk decides the type. Once #EXTM3U is seen the rest of the body is
                // collected without further checks, while an MPD or any other body stops after the
                // first chunk and is not read further.
                while ((rc = inputStream.read(dataBuffer)) != -1) {
                    if (!parseData) {
                        fileBuffer.write(dataBuffer, 0, rc);
                        continue;
                    }
                    fileBuffer.write(dataBuffer, 0, rc);
                    String fileData = new String(fileBuffer.toByteArray(), "US-ASCII").trim().toLowerCase();
                    if (fileData.startsWith("#extm3u")) {
                        parseData = false;
                        validM3U8 = true;
                        mediaType = "m3u8";
                        continue;
                    }
                    else if (fileData.contains("<mpd ")) {
                        mediaType = "mpd";
                    }
                    break;
                }
                // The whole playlist is split into lines. Each #EXT-X-STREAM-INF line is
                // remembered and paired with the next line that does not start with #, which is
                // its variant URI.
                if (validM3U8) {
                    String linesList[] = new String(fileBuffer.toByteArray(), "US-ASCII").split("\n");
                    int variant_nb = 0;
                    String extension = "";
                    for (String aLinesList : linesList) {
                        String line = aLinesList.trim();
                        if (!line.equals("")) {
                            // Only the first TYPE attribute of an #EXT-X-MEDIA line is checked;
                            // SUBTITLES renditions become subtitles named by NAME, with the URI
                            // resolved against the playlist URL, and other rendition types are
                            // skipped.
                            if (line.startsWith("#EXT-X-MEDIA:")) {
                                boolean SubOk = false;
                                // Captures a quoted or unquoted value up to the next comma or
                                // quote.
                                Pattern type = Pattern.compile("TYPE=\"?([^,\"]*)\"?");
                                Matcher type_value = type.matcher(line);
                                while (type_value.find()) {
                                    if ("SUBTITLES".equals(type_value.group(1))) {
                                        SubOk = true;
                                    }
                                    break;
                                }
                                if (SubOk) {
                                    Pattern name = Pattern.compile("NAME=\"?([^,\"]*)\"?");
                                    Matcher name_value = name.matcher(line);
                                    Pattern subtitle_part = Pattern.compile("URI=\"?([^,\"]*)\"?");
                                    Matcher subtitle_value = subtitle_part.matcher(line);
                                    // Only the first URI of the line is used; when no NAME is
                                    // found, addSubtitle falls back to the file name.
                                    while (subtitle_value.find()) {
                                        String subtitleUrl = UrlUtils.resolveUrl(url, subtitle_value.group(1));
                                        if (!subtitleUrl.equals("error")) {
                                            if (name_value.find()) {
                                                addSubtitle(name_value.group(1), subtitleUrl);
                                            }
                                            else {
                                                addSubtitle(null, subtitleUrl);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                                extension = line;
                            }
                            else if (!line.startsWith("#") && !extension.equals("")) {
                                // Reached only when a STREAM-INF line came before. Lines without
                                // one are media playlist entries and are skipped, which is how a
                                // media playlist ends with variant_nb at 0.
                                String get_url = UrlUtils.resolveUrl(url, line);
                                if (!get_url.equals("error")) {
                                    String url_fix = UrlUtils.normalizeUrl(get_url);
                                    if (!url_fix.equals("")) {
                                        // A trailing comma lets the lazy patterns below, which
                                        // stop at a comma, also match the last attribute; for
                                        // BANDWIDTH=800000,RESOLUTION=640x360 they give 800000 and
                                        // 640x360.
                                        String extinf = extension + ",";
                                        // Cleared so the next URI line needs a STREAM-INF line of
                                        // its own.
                                        extension = "";
                                        // error means the attribute's block below threw, notfound
                                        // means its pattern did not match; either value makes the
                                        // attribute unusable when the label is chosen.
                                        String resolution = "error";
                                        String stream_name = "error";
                                        String quality_name = "error";
                                        String bandwidth = "error";
                                        boolean algo_ok;
                                        try {
                                            String algo_value = extinf.replace(Character.toString('\n'), "");
                                            algo_value = algo_value.replace(Character.toString('\r'), "");
                                            // The loop keeps the match whose index equals r, which
                                            // is 0, so the first RESOLUTION found wins; the NAME,
                                            // QUALITY and BANDWIDTH blocks below work the same
                                            // way.
                                            Pattern r_value = Pattern.compile("RESOLUTION=\"?(.*?)\"?,");
                                            Matcher r_value_find = r_value.matcher(algo_value);
                                            algo_ok = false;
                                            int r = 0;
                                            if (0 == 0) {
                                                r = Integer.parseInt("0");
                                            }
                                            int y = 0;
                                            while (r_value_find.find()) {
                                                if (r_value_find.group(1) != null && r == y) {
                                                    resolution = r_value_find.group(1).replace("\\", "").trim();
                                                    algo_ok = true;
                                                    break;
                                                }
                                                else {
                                                    y += 1;
                                                }
                                            }
                                            if (!algo_ok) {
                                                resolution = "notfound";
                                            }
                                        }
                                        catch (Exception | OutOfMemoryError ignored) {
                                        }
                                        try {
                                            String algo_value = extinf.replace(Character.toString('\n'), "");
                                            algo_value = algo_value.replace(Character.toString('\r'), "");
                                            Pattern n_value = Pattern.compile("NAME=\"?(.*?)\"?,");
                                            Matcher n_value_find = n_value.matcher(algo_value);
                                            algo_ok = false;
                                            int n = 0;
                                            if (0 == 0) {
                                                n = Integer.parseInt("0");
                                            }
                                            int y = 0;
                                            while (n_value_find.find()) {
                                                if (n_value_find.group(1) != null && n == y) {
                                                    stream_name = n_value_find.group(1).replace("\\", "").trim();
                                                    algo_ok = true;
                                                    break;
                                                }
                                                else {
                                                    y += 1;
                                                }
                                            }
                                            if (!algo_ok) {
                                                stream_name = "notfound";
                                            }
                                        }
                                        catch (Exception | OutOfMemoryError ignored) {
                                        }
                                        try {
                                            String algo_value = extinf.replace(Character.toString('\n'), "");
                                            algo_value = algo_value.replace(Character.toString('\r'), "");
                                            Pattern q_value = Pattern.compile("QUALITY=\"?(.*?)\"?,");
                                            Matcher q_value_find = q_value.matcher(algo_value);
                                            algo_ok = false;
                                            int q = 0;
                                            if (0 == 0) {
                                                q = Integer.parseInt("0");
                                            }
                                            int y = 0;
                                            while (q_value_find.find()) {
                                                if (q_value_find.group(1) != null && q == y) {
                                                    quality_name = q_value_find.group(1).replace("\\", "").trim();
                                                    algo_ok = true;
                                                    break;
                                                }
                                                else {
                                                    y += 1;
                                                }
                                            }
                                            if (!algo_ok) {
                                                quality_name = "notfound";
                                            }
                                        }
                                        catch (Exception | OutOfMemoryError ignored) {
                                        }
                                        try {
                                            String algo_value = extinf.replace(Character.toString('\n'), "");
                                            algo_value = algo_value.replace(Character.toString('\r'), "");
                                            Pattern b_value = Pattern.compile("BANDWIDTH=\"?(.*?)\"?,");
                                            Matcher b_value_find = b_value.matcher(algo_value);
                                            algo_ok = false;
                                            int bw = 0;
                                            if (0 == 0) {
                                                bw = Integer.parseInt("0");
                                            }
                                            int y = 0;
                                            while (b_value_find.find()) {
                                                if (b_value_find.group(1) != null && bw == y) {
                                                    bandwidth = b_value_find.group(1).replace("\\", "").trim();
                                                    algo_ok = true;
                                                    break;
                                                }
                                                else {
                                                    y += 1;
                                                }
                                            }
                                            if (!algo_ok) {
                                                bandwidth = "notfound";
                                            }
                                        }
                                        catch (Exception | OutOfMemoryError ignored) {
                                        }
                                        // The label is taken from the resolution as formatted by
                                        // UrlUtils.formatResolution, else from NAME, then QUALITY,
                                        // then BANDWIDTH. A variant with none of these is neither
                                        // queued nor counted.
                                        if (!resolution.equals("error") && !resolution.equals("notfound")) {
                                            variant_nb++;
                                            queueMediaExtraction(url_fix, headers, userAgent, UrlUtils.formatResolution(resolution));
                                        }
                                        else if (!stream_name.equals("error") && !stream_name.equals("notfound")) {
                                            variant_nb++;
                                            queueMediaExtraction(url_fix, headers, userAgent, stream_name);
                                        }
                                        else if (!quality_name.equals("error") && !quality_name.equals("notfound")) {
                                            variant_nb++;
                                            queueMediaExtraction(url_fix, headers, userAgent, quality_name);
                                        }
                                        else if (!bandwidth.equals("error") && !bandwidth.equals("notfound")) {
                                            variant_nb++;
                                            queueMediaExtraction(url_fix, headers, userAgent, bandwidth);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With more than one labelled variant, the master itself is prepended under
                    // the label Auto; with exactly one variant the master adds no entry, since
                    // that variant is queued on its own.
                    if (variant_nb > 1) {
                        mediaList.add(0, new MediaInfo(title, url, cookie, userAgent, "Auto", long_value, mediaType, dateTime));
                    } else if (variant_nb == 0) {
                        // No variants means a media playlist. If mediaList already holds an entry
                        // with this URL, a non-empty quality replaces its label; otherwise a new
                        // entry is prepended.
                        boolean parseEntry = false;
                        // Iterating a synchronized list needs its lock, and doing the add inside
                        // the same block keeps the check and the insert as one step against other
                        // probe threads.
                        synchronized (mediaList) {
                            for (MediaInfo mediaItem : mediaList) {
                                if (mediaItem.url.equals(url)) {
                                    if (!quality.equals("")) {
                                        mediaItem.quality = quality;
                                    }
                                    parseEntry = true;
                                }
                            }
                            if (!parseEntry) {
                                mediaList.add(0, new MediaInfo(title, url, cookie, userAgent, quality, long_value, mediaType, dateTime));
                            }
                        }
                    }
                }
                else {
                    // A non-playlist response, including an MPD, is prepended with the label it
                    // was queued with.
                    mediaList.add(0, new MediaInfo(title, url, cookie, userAgent, quality, long_value, mediaType, dateTime));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            urlConnection.disconnect();
        }
        else {
            // Without a connection only unlabelled URLs are listed, so labelled candidates such as
            // the three size variants or playlist variants are dropped when they cannot be opened.
            if (quality.equals("")) {
                mediaList.add(0, new MediaInfo(title, url, cookie, userAgent, quality, long_value, null, dateTime));
            }
        }
    }

    /**
     * Called before each navigation, so the detected media, queued URLs and subtitles belong only
     * to the page being loaded; the suggestion list is hidden and the external link counter starts
     * again at 0.
     */
    public final void resetPageState() {
        suggestionList.setVisibility(View.GONE);
        marketRedirects = 0;
        referer = "";
        mediaList.clear();
        queuedUrls.clear();
        subtitleUrls.clear();
        subtitles.clear();
    }

    /**
     * Records a subtitle URL once, with the WebView cookie for it as {"Cookie":…} JSON (or an
     * empty string when there is none) and the current userAgent; a null or empty name falls back
     * to the file name guessed from the URL.
     */
    public final void addSubtitle(String subtitle, String url) {
        if (!subtitleUrls.contains(url)) {
            subtitleUrls.add(url);
            String headerList = "";
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                JSONObject headerListObject = new JSONObject();
                try {
                    headerListObject.put("Cookie", cookie);
                    headerList = headerListObject.toString();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (subtitle == null || subtitle.equals("")) {
                subtitle = URLUtil.guessFileName(url, null, null);
            }
            subtitles.add(new SubtitleItem(subtitle, url, headerList, userAgent));
        }
    }

    // Intents / Intent-Handling
    public boolean handleUrlOverride(WebView view, String url) {
        // Returns true when the WebView must not load the URL and false to let it load. External
        // schemes go to other apps, rtsp and rtmp get an unsupported-format dialog, and http or
        // https loads go ahead after any media they point to is queued and the page state is
        // reset. Any other scheme ends at the final return true and is not loaded.
        if (marketAvailable && url.startsWith("https://play.google.com/store/apps/details?")) {
            url = url.replace("https://play.google.com/store/apps/details?", "market://details?");
        }
        if (url.startsWith("market://")) {
            // A market link opens only within 500 ms of a touch and while fewer than 3 untouched
            // attempts were counted; either way it returns true, so the WebView never loads it.
            if (touching && marketRedirects < 3) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    url = url.replaceFirst("market://", "http://play.google.com/store/apps/");
                    view.loadUrl(url);
                }
            }
            else {
                if (marketRedirects < 3) {
                    marketRedirects++;
                }
            }
            return true;
        }
        else if (url.startsWith("https://maps.google.") || url.startsWith("intent://maps.google.")) {
            if (url.contains("intent://")) {
                url = url.replace("intent://", "https://");
                url = url.substring(0, url.indexOf("#Intent;"));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Map links open in another app without the touch check that market, tel and mailto
            // links get.
            startActivity(intent);
            return true;
        }
        else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
            // Phone and mail links follow the same touch and counter rule as market links.
            if (touching && marketRedirects < 3) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                if (marketRedirects < 3) {
                    marketRedirects++;
                }
            }
            return true;
        }
        else if (url.startsWith("rtsp://") || url.startsWith("rtmp://")) {
            try {
                // Streaming schemes are never loaded; the dialog is skipped if the window is
                // already gone.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Main.this);
                dialogBuilder.setTitle("Unsupported format");
                dialogBuilder.setMessage("Cast device does not support this broadcast format.");
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                dialogBuilder.create().show();

            }
            catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (url.startsWith("http:") || url.startsWith("https:")) {
            // The same size-variant rule as in interceptResource, but without request headers,
            // since none are known for a navigation.
            if (((url.contains(".bp.blogspot.com") || url.contains(".googleusercontent.com")) && (url.contains("=m") || url.contains("%3dm") || url.contains("%3Dm")))) {
                try {
                    queueMediaExtraction(url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m37"), null, userAgent, "1080p");
                    queueMediaExtraction(url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m22"), null, userAgent, "720p");
                    queueMediaExtraction(url.replaceAll("(=|%3d|%3D)m\\d{2,3}", "=m18"), null, userAgent, "360p");
                }
                catch (Exception e) {
                    queueMediaExtraction(url, null, userAgent, "");
                }
            }
            else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp4|\\.webm|\\.mpd|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg)(\\?.*|$)")) {
                queueMediaExtraction(url, null, userAgent, "");
            }
            else if (url.toLowerCase(Locale.ENGLISH).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                queueMediaExtraction(url, null, userAgent, "");
            }

            // Shows the loading indicator and resets page state before returning false, so media
            // from the old page is not listed with the new one.
            progressFrame.setVisibility(View.VISIBLE);
            resetPageState();
            updateTitle(url, null);
            return false;
        }
        return true;
    }

    // UI interactions
    public void onBackClicked(View v) {
        // Page state is reset before goBack, so the previous page's media list is built again.
        if (webView.canGoBack()) {
            resetPageState();
            webView.goBack();
        }
    }

    public void onForwardClicked(View v) {
        // Same reset before going forward.
        if (webView.canGoForward()) {
            resetPageState();
            webView.goForward();
        }
    }

    /**
     * Picks the toolbar text: the full URL while the page has no title, the URL's authority once
     * it has one, and the app name for file: URLs. For host h on port 8080 with a title, h:8080 is
     * shown; the title itself is shown only when the URL cannot be parsed.
     */
    public final void updateTitle(String url, String title) {
        String urlString;
        if (addressInput != null && titleView != null) {
            if (title == null || title.equals("")) {
                urlString = url;
            } else {
                try {
                    URL newurl = new URL(url);
                    if (newurl.getProtocol().equals("file")) {
                        urlString = getString(R.string.app_name);
                    } else {
                        urlString = newurl.getAuthority();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    urlString = title;
                }
            }
            titleView.setText(urlString);
        }
    }

    // Address hints / Suggestions
    public void onSuggestionClicked(final AdapterView<?> parent, View view, int position, long id) {
        // Loads the tapped suggestion through the same path as typed input.
        SuggestionItem selection = suggestions.get(position);
        navigateToInput(selection.word);
    }

    /**
     * Copies the word from the tapped row into the address input without navigating, with the
     * cursor at the end.
     */
    public void SuggestedOk(View v) {
        TextView suggestedWord = ((RelativeLayout) v.getParent()).findViewById(R.id.SuggestedWord);
        String address = suggestedWord.getText().toString();
        addressInput.setText(address);
        addressInput.setSelection(addressInput.getText().length());
    }

    /**
     * true shows the title and hides the address input and the keyboard; false shows the input,
     * focuses it and opens the keyboard. The input is refilled with the current URL either way,
     * and invalidateOptionsMenu lets onCreateOptionsMenu hide or show the menu items by
     * drawerIndicatorEnabled.
     */
    public final void setAddressBarMode(boolean titleMode) {
        addressBarVisible = titleMode;
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Before the action bar is built these views are null; addressBarVisible has already been
        // updated by then.
        if (addressInput == null || titleView == null) {
            return;
        }
        drawerToggle.setDrawerIndicatorEnabled(titleMode);
        drawerIndicatorEnabled = titleMode;
        addressInput.setText(webView.getUrl());
        if (titleMode) {
            invalidateOptionsMenu();
            addressLayout.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            // The keyboard call waits 100 ms, after the visibility change has been applied.
            new Handler().postDelayed(() -> {
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
                }
            }, 100);
        }
        else {
            invalidateOptionsMenu();
            addressLayout.setVisibility(View.VISIBLE);
            addressInput.requestFocus();
            titleView.setVisibility(View.GONE);
            new Handler().postDelayed(() -> {
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(addressInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

    public final void navigateToInput(String addressString) {
        setAddressBarMode(true);
        resetPageState();
        if (URLUtil.isValidUrl(addressString) && Patterns.WEB_URL.matcher(addressString).matches()) {
            webView.loadUrl(addressString);
        }
        else {
            String nonURLString = "http://" + addressString;
            if (Patterns.WEB_URL.matcher(nonURLString).matches()) {
                webView.loadUrl(nonURLString);
            }
            else {
                try {
                    String searchEngine = prefs.getString("SearchEngine", "https://www.google.com/search?q=");
                    webView.loadUrl(searchEngine + URLEncoder.encode(addressString, "utf-8"));
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the getIP2Location socket event: it fetches the IP location service with the app's
     * user agent and emits the raw response under result, or the text error when the response
     * lacks country_code. The args array is not read.
     */
    public void sendIpLocation(Object[] args) {
        try {
            JSONObject ip2LocationObject = new JSONObject();
            HttpClient httpClient = new HttpClient();
            String ip2Location = httpClient.fetch("https://api.ip2location.com/v2/?key=demo&lang=en&package=WS24&addon=continent,country,region,city,geotargeting,country_groupings,time_zone_info", null, null, UrlUtils.getUserAgent(Main.this, prefs));
            if (!ip2Location.contains("country_code")) {
                ip2Location = "error";
            }
            ip2LocationObject.put("result", ip2Location);
            analyticsClient.emit("responseIP2Location", ip2LocationObject);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the saved web history, the WebView cache, form data and history, the app cache
     * directory, all cookies and the detected media state, then reloads the page and shows a
     * toast.
     */
    public final void clearBrowserData(Context context) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("WebHistoryListJsonData", "[]");
        editor.apply();
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        deleteRecursive(context.getCacheDir());
        // With a null callback the removal is not waited for; flush then writes the cookie store.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        try {
            WebViewDatabase.getInstance(context).clearFormData();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        mediaList.clear();
        queuedUrls.clear();
        subtitleUrls.clear();
        subtitles.clear();
        webView.reload();
        Toast.makeText(Main.this, getString(R.string.settings_clearData_Completed), Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes everything under a directory depth first and returns how many files and folders were
     * deleted; the directory itself is kept. For cache/a/b.txt it deletes b.txt (1) and then a
     * (2). A null path, a file or an unreadable directory returns 0.
     */
    public final int deleteRecursive(File fileOrDirectory) {
        int deletedFiles = 0;
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            try {
                for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
                    if (child.isDirectory()) {
                        deletedFiles += deleteRecursive(child);
                    }
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    /**
     * Keeps the field and the WebView setting the same, so probes use the agent the pages see.
     */
    public final void updateUserAgent(String value) {
        userAgent = value;
        webView.getSettings().setUserAgentString(value);
    }

    // AdMob
    public void initMobileAds() {
        // Runs the ad SDK's setup only while the manager's flag, read under the manager's lock, is
        // false, and sets the flag inside that lock, so a second call skips setup. A
        // RemoteException is logged, and the banner and interstitial loads run afterwards in every
        // case.
        mj2 settingManager = mj2.c();
        synchronized (settingManager.a_4) {
            if (!settingManager.c) {
                try {
                    if (fb.b_4 == null) {
                        fb.b_4 = new fb();
                    }
                    fb.b_4.b(Main.this, null);
                    settingManager.b(Main.this);
                    settingManager.c = true;
                    settingManager.b_4.M4(new kb());
                    settingManager.b_4.initialize();
                    di2 settingService = settingManager.b_4;
                    lj2 initListener = new lj2(settingManager, Main.this);
                    settingService.c4(null, new b_2<>(initListener));
                    if (settingManager.e.a != -1 || settingManager.e.b != -1) {
                        b.d.b.c.a.o requestConfiguration = settingManager.e;
                        try {
                            settingManager.b_4.T3(new ek2(requestConfiguration));
                        } catch (RemoteException e) {
                            bn.z3("Unable to set request configuration parcel.", e);
                        }
                    }
                    m0.a(Main.this);
                    c0<Boolean> initFlag = m0.v2;
                    if (!ah2.j.f.a(initFlag).booleanValue() && !settingManager.a().endsWith("0")) {
                        bn.X3("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        settingManager.f = new nj2(settingManager);
                    }
                } catch (RemoteException e) {
                    bn.G3("MobileAdsSettingManager initialization failed", e);
                }
            }
        }
        // Both loads check their own enabled flags, so a disabled ad type is skipped.
        loadBannerAd();
        loadInterstitialAd();
    }

    /**
     * Builds a new banner into adContainer on each call while banner ads are on. The container
     * becomes visible only from the listener's f callback; the c callback schedules one more
     * request 60 seconds later.
     */
    public final void loadBannerAd() {
        if (bannerAdsEnabled) {
            adContainer = findViewById(R.id.adMobView);
            adBannerView = new h_2(this);
            adBannerView.setAdSize(f_2.l);
            adBannerView.setAdUnitId(bannerAdUnitId);
            adBannerView.setAdListener(new b.d.b.c.a.c_2() {
                @Override
                public void f() {
                    adContainer.setVisibility(View.VISIBLE);
                }
                @Override
                public void c(final l adError) {
                    // Retry loading after 60 seconds
                    adHandler = new Handler();
                    // A new handler replaces adHandler on each c callback, so
                    // onConfigurationChanged and onDestroy can cancel only the latest retry.
                    adHandler.postDelayed(() -> {
                        if (adBannerView != null) {
                            b.d.b.c.a.e_2 adRequest = UrlUtils.buildAdRequest(Main.this);
                            adBannerView.b(adRequest);
                        }
                    }, 60000);
                }
            });
            // The banner is added to the container before the first request is sent.
            adContainer.addView(adBannerView);
            b.d.b.c.a.e_2 adRequest = UrlUtils.buildAdRequest(Main.this);
            adBannerView.b(adRequest);
        }
    }

    /**
     * interstitialAdsEnabled also serves as a ready flag: it is set false while a request is out
     * and set true again from the f or c callback, and onResume shows an ad only while it is true.
     * The a callback sends a new request at once.
     */
    public final void loadInterstitialAd() {
        if (interstitialAdsEnabled) {
            interstitialAd = new k(this);
            interstitialAd.c(interstitialAdUnitId);
            interstitialAd.b(new b.d.b.c.a.c_2() {
                @Override
                public void f() {
                    interstitialAdsEnabled = true;
                }
                @Override
                public void a() {
                    if (interstitialAd != null) {
                        interstitialAdsEnabled = false;
                        b.d.b.c.a.e_2 adRequest = UrlUtils.buildAdRequest(Main.this);
                        interstitialAd.a(adRequest);
                    }
                }
                @Override
                public void c(final l adError) {
                    interstitialAdsEnabled = true;
                }
            });
            interstitialAdsEnabled = false;
            b.d.b.c.a.e_2 adRequest = UrlUtils.buildAdRequest(Main.this);
            interstitialAd.a(adRequest);
        }
    }

    // Dialogs / Other
    public final void showMediaOptions(final String title, final MediaInfo mediaInfo, final boolean useProxy) {
        // The switch below depends on this order: 0 play, 1 another app, 2 cast, 3 popup, 4
        // background, 5 copy, 6 download.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.open_menu_Play));
        items.add(getString(R.string.open_menu_PlayWith));
        items.add(getString(R.string.open_menu_PlayWithChromecast));
        items.add(getString(R.string.open_menu_PopupPlay));
        items.add(getString(R.string.open_menu_BackgroundPlay));
        items.add(getString(R.string.open_menu_Copy));
        items.add(getString(R.string.open_menu_Download));
        final CharSequence[] options = items.toArray(new CharSequence[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle(title);
        // Before any choice is handled, the current page is saved to media history.
        builder.setItems(options, (dialog, item) -> {
            if (webView != null) {
                UrlUtils.saveMediaHistory(prefs, bn.hash(webView.getUrl()), webView.getTitle(), "", UrlUtils.getWebUserAgent(), webView.getUrl());
            }
            switch (item) {
                case 0:
                    bn.openMedia(Main.this,"mainplayer", "true", bn.hash(mediaInfo.getUrl()), title, mediaInfo.getUrl(), mediaInfo.getHeaders(), mediaInfo.getUserAgent(), mediaInfo.getMediaType());
                    break;
                case 1:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(mediaInfo.getUrl()), "video/*");
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        bn.openMedia(Main.this,"mainplayer", "true", bn.hash(mediaInfo.getUrl()), title, mediaInfo.getUrl(), mediaInfo.getHeaders(), mediaInfo.getUserAgent(), mediaInfo.getMediaType());
                    }
                    break;
                case 2:
                    // Casting passes the referer found by the ok.ru extractor and the proxy choice
                    // from the media list dialog.
                    MediaCaster.startCast(Main.this, title, getString(R.string.app_name), referer, mediaInfo.getUrl(), mediaInfo.getMediaType(), null, mediaInfo.getHeaders(), mediaInfo.getUserAgent(), useProxy, false, 0);
                    break;
                case 3:
                    bn.openMedia(Main.this,"popupplayer", "true", bn.hash(mediaInfo.getUrl()), title, mediaInfo.getUrl(), mediaInfo.getHeaders(), mediaInfo.getUserAgent(), mediaInfo.getMediaType());
                    break;
                case 4:
                    bn.openMedia(Main.this,"backgroundplayer", "true", bn.hash(mediaInfo.getUrl()), title, mediaInfo.getUrl(), mediaInfo.getHeaders(), mediaInfo.getUserAgent(), mediaInfo.getMediaType());
                    break;
                case 5:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("WebUrl", mediaInfo.getUrl());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(Main.this, getString(R.string.open_menu_Copy_Ok), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 6:
                    // Without storage permission only the permission is requested, and the
                    // download is not started.
                    if (UrlUtils.hasStoragePermission(Main.this)) {
                        bn.openMedia(Main.this,"downloadservice", "true", bn.hash(mediaInfo.getUrl()), title, mediaInfo.getUrl(), mediaInfo.getHeaders(), mediaInfo.getUserAgent(), mediaInfo.getMediaType());
                    }
                    else {
                        UrlUtils.requestStoragePermission(Main.this);
                    }
                    break;
            }
        });
        builder.show();
    }

    /**
     * Writes the page's subtitles as a JSON array and the proxy choice to preferences before the
     * options are shown. commit is synchronous, and the options appear only if it succeeds; the
     * dialog is then closed and the page reloaded, which clears the detected media through
     * resetPageState.
     */
    public void saveSubtitlesAndPlay(CheckBox proxy, List<MediaInfo> m3u8List, AlertDialog medialistDialog, AdapterView<?> adapterView, View v, int i, long l) {
        JSONArray subtitleArray = new JSONArray();
        for (SubtitleItem subtitleItem : subtitles) {
            try {
                JSONObject subtitleObject = new JSONObject();
                subtitleObject.put("SubtitleName", subtitleItem.name);
                subtitleObject.put("SubtitleUrl", subtitleItem.url);
                subtitleObject.put("Headers", subtitleItem.headers);
                subtitleObject.put("UserAgent", subtitleItem.userAgent);
                subtitleArray.put(subtitleObject);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SubtitleList", subtitleArray.toString());
        editor.putBoolean("UseProxy", proxy.isChecked());
        if (editor.commit()) {
            String title = "";
            if (webView != null) {
                if (webView.getTitle() != null) {
                    title = webView.getTitle();
                }
            }
            // i indexes the copy shown in the dialog, so entries added to mediaList since then do
            // not shift the choice.
            showMediaOptions(title, m3u8List.get(i), proxy.isChecked());
            medialistDialog.dismiss();
            reloadPage();
        }
    }

    public void flushCookies() {
        // Writes WebView cookies to storage; probeMediaUrl calls this before reading the cookie
        // for its URL.
        CookieManager.getInstance().flush();
    }

    /**
     * Starts the cast service when bn.isServiceRunning reports false, as a foreground service from
     * API 26, then looks up a user agent stored for this device's name. With none stored, a device
     * whose name contains samsung gets the app's own user agent saved, and other devices have a
     * sync page loaded through MediaCaster with bn.getInstallId in its URL.
     */
    public void startCastSession(Main activityContext) {
        if (!bn.isServiceRunning(activityContext, CastCommunicationService.class)) {
            Intent startIntent = new Intent(activityContext, CastCommunicationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activityContext.startForegroundService(startIntent);
            }
            else {
                activityContext.startService(startIntent);
            }
        }
        refreshCastIcon();

        // UserAgent Detection
        String cast_name = "Unknown";
        // A device with no friendly name is stored under the name Unknown, so all such devices
        // share one entry.
        if (CastCommunicationService.k != null) {
            if (CastCommunicationService.k.getFriendlyName() != null) {
                cast_name = CastCommunicationService.k.getFriendlyName();
            }
        }
        // The key is CastUserAgent- followed by bn.hash of the device name.
        castUserAgent = prefs.getString("CastUserAgent-" + bn.hash(cast_name), null);

        if (castUserAgent == null) {
            if (cast_name.toLowerCase().contains("samsung")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CastUserAgent-" + bn.hash(cast_name), UrlUtils.getUserAgent(this, prefs));
                editor.apply();
            }
            else {
                MediaCaster.loadMediaOnDevice(Main.this, getString(R.string.synchronized_Title), getString(R.string.synchronized_Subtitle), getString(R.string.app_useragent_server) + "sync.png", getString(R.string.app_useragent_server) + "index.php?id=" + bn.getInstallId(Main.this), null, null, null, null, true, 1);
            }
        }
    }

    /**
     * Also updates the castConnected field, so later readers of that field see this result.
     */
    public final boolean isCastConnected() {
        boolean castConnectionStatus = false;
        if (CastCommunicationService.k != null && CastCommunicationService.k.isConnected()) {
            castConnectionStatus = true;
        }
        castConnected = castConnectionStatus;
        return castConnected;
    }

    /**
     * Device picker dialog built in onCreate; it is shown from onCastButtonClicked and dismissed
     * on auto-connect and in onDestroy.
     */
    public android.app.AlertDialog pickerDialog;

    /**
     * Created in onCreate; pickDevice records the device chosen by hand or by auto-connect.
     */
    public DevicePicker devicePicker;
    /**
     * Created once in onCreate and reused for each pairing that needs confirmation on the TV.
     */
    public AlertDialog pairingDialog;
    /**
     * Created once in onCreate; its OK button sends the typed code to the device in the static
     * field.
     */
    public AlertDialog pairingCodeDialog;
    /**
     * Layout that holds the banner; it stays hidden until the banner listener makes it visible.
     */
    public RelativeLayout adContainer;
    public k interstitialAd;
    public h_2 adBannerView;
    public ConsentInformation consentInfo;

    /**
     * Updates the cast icon; the argument is not read.
     */
    public void refreshCastButton(Main activityContext) {
        refreshCastIcon();
    }

    /**
     * Does nothing before the first page has loaded, while getUrl is null; otherwise resets page
     * state so the reloaded page's media is detected again.
     */
    public final void reloadPage() {
        if (webView.getUrl() != null) {
            resetPageState();
            webView.reload();
        }
    }

    /**
     * Three states: the connected icon while a device is connected, the plain cast icon when
     * discovery has found devices, and the red icon when none were found. castIconActive follows
     * the same states, and it is set even before the menu exists, when castItem is still null.
     */
    public final void refreshCastIcon() {
        if (isCastConnected()) {
            castIconActive = true;
            if (castItem != null) {
                castItem.setIcon(ContextCompat.getDrawable(this, R.drawable.baseline_cast_connected_white_24));
            }
        }
        else if (discoveryManager != null && discoveryManager.getAllDevices().size() > 0) {
            castIconActive = true;
            if (castItem != null) {
                castItem.setIcon(ContextCompat.getDrawable(this, R.drawable.baseline_cast_white_24));
            }
        }
        else {
            castIconActive = false;
            if (castItem != null) {
                castItem.setIcon(ContextCompat.getDrawable(this, R.drawable.baseline_cast_red_24));
            }
        }
    }

    /**
     * Needs a non-empty publisher id from AdMobPublisherId, with the resource value as default. In
     * the EEA or an unknown region, an UNKNOWN status shows the consent dialog and starts ads
     * after it, and any other status starts them at once. Outside it, the status is set to UNKNOWN
     * with the source programmatic and ads start.
     */
    public final void requestConsent() {
        String publisherID = prefs.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if (publisherID != null && !publisherID.equals("")) {
            String[] publisherIds = {publisherID};
            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                    if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            if (!isFinishing()) {
                                UrlUtils.showConsentDialog(Main.this, consentInfo.getAdProviders(), consentInfo, willShow -> {
                                    initMobileAds();
                                    return false;
                                });
                            }
                        }
                        else {
                            initMobileAds();
                        }
                    }
                    else {
                        // Outside the EEA the status is set without asking the user before ads
                        // start.
                        consentInfo.setConsentStatus(ConsentStatus.UNKNOWN, "programmatic");
                        initMobileAds();
                    }
                }
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    new Handler().postDelayed(() -> {
                        // A failed update is retried every 10 seconds until one succeeds or the
                        // activity is finishing.
                        if (!isFinishing()) {
                            requestConsent();
                        }
                    }, 10000);
                }
            });
        }
    }

    // Main Lifecycle
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // The banner is destroyed and rebuilt for the new layout, with any pending retry cancelled
        // first.
        super.onConfigurationChanged(newConfiguration);
        // Ad (new device layout)
        if (adHandler != null) {
            // Retry callbacks are removed first, so a late retry cannot reach the banner being
            // torn down.
            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }
        if (adBannerView != null) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(adBannerView);
            adBannerView.setAdListener(null);
            adBannerView.a();
            adBannerView = null;
        }
        if (bannerAdsEnabled && adContainer != null) {
            loadBannerAd();
        }
        // An existing interstitial is dropped and loaded again; interstitialAdsEnabled is forced
        // true because loadInterstitialAd only builds an ad while it is true.
        if (interstitialAd != null) {
            interstitialAd.b(null);
            interstitialAd = null;
            interstitialAdsEnabled = true;
            loadInterstitialAd();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: theme before setContentView, then the rating dialog, toolbar
        // and drawer, address bar, ads, image loader, media button, WebView and its clients,
        // receivers, navigation bar, discovery, intro and analytics. Later steps need earlier
        // ones, as updateUserAgent needs webView and resetPageState needs suggestionList.
        super.onCreate(savedInstanceState);
        // All of this screen's settings live in the private preferences file DB.
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        // The theme must be set before setContentView for the inflated views to use it.
        if (darkTheme) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_main);
        bn.setUpWindow(true, getWindow());

        final Context appContext = this;
        // The builder values are read by RatingDialog; this screen only sets them and shows the
        // dialog.
        RatingDialog.Builder ratingBuilder = new RatingDialog.Builder(this);
        ratingBuilder.session = 15;
        ratingBuilder.threshold = 4.0F;
        ratingBuilder.title = getString(R.string.rating_dialog_experience);
        ratingBuilder.titleTextColor = R.color.colorBlack;
        ratingBuilder.positiveButtonText = getString(R.string.rating_dialog_maybe_later);
        ratingBuilder.negativeButtonText = getString(R.string.rating_dialog_never);
        ratingBuilder.positiveButtonTextColor = R.color.colorBlack;
        ratingBuilder.negativeButtonTextColor = R.color.grey_500;
        ratingBuilder.formTitle = getString(R.string.rating_dialog_feedback_title);
        ratingBuilder.formHint = getString(R.string.rating_dialog_feedback_hint);
        ratingBuilder.formSubmitText = getString(R.string.rating_dialog_submit);
        ratingBuilder.formCancelText = getString(R.string.rating_dialog_cancel);
        ratingBuilder.ratingBarColor = R.color.colorYellow;
        ratingBuilder.playstoreUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        ratingBuilder.thresholdClearedListener = NoOpProgressListener.INSTANCE;
        ratingBuilder.formSubmitListener = feedback -> UrlUtils.sendFeedback(prefs, appContext, feedback);
        new RatingDialog(ratingBuilder.context, ratingBuilder).show();
        // Created on the main thread, so the suggestion callbacks posted to it run there.
        handler = new Handler();

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Menu Options
        drawerLayout = findViewById(R.id.drawer_layout);

        // The overrides only call super; the toggle draws the drawer indicator on the toolbar.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };

        drawerLayout.addDrawerListener(drawerToggle);
        // syncState is posted so it runs after the drawer layout has been laid out.
        drawerLayout.post(() -> drawerToggle.syncState());
        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setVerticalScrollBarEnabled(true);
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        // Check if application is already ignore battery optimizations
        if (bn.isIgnoringBatteryOptimizations(this)) {
            // The battery optimization entry is hidden when bn.isIgnoringBatteryOptimizations
            // reports true.
            MenuItem BatteryOptimizations = navigationView.getMenu().findItem(R.id.nav_BatteryOptimizations);
            BatteryOptimizations.setVisible(false);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            // Custom Action bar
            actionBar.setDisplayShowCustomEnabled(true);
            // The custom layout replaces the title and home views, so those are turned off.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            // Inflate your custom layout
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            View toolbarLayout = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
            actionBar.setCustomView(toolbarLayout, layoutParams);

            // Apply the custom view
            Toolbar ctoolbar = (Toolbar) toolbarLayout.getParent();
            // The custom view's parent is the Toolbar, whose content insets are set to 0 so the
            // layout spans the whole width.
            ctoolbar.setContentInsetsAbsolute(0, 0);

            // Tapping the title switches to editing the address.
            titleView = toolbarLayout.findViewById(R.id.webTitle);
            titleView.setOnClickListener(v -> setAddressBarMode(false));

            addressLayout = toolbarLayout.findViewById(R.id.webAdressLayout);

            addressInput = toolbarLayout.findViewById(R.id.webAdress);
            // Enter on key down loads the typed text; any other key is left to the EditText.
            addressInput.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        navigateToInput(addressInput.getText().toString());
                        return true;
                    }
                }
                return false;
            });

            // Losing focus goes back to title mode and hides the suggestion list.
            addressInput.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    setAddressBarMode(true);
                    suggestionList.setVisibility(View.GONE);
                }
            });

            addressInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    // Suggestions are looked up only for edits made while the input has focus.
                    if (addressInput.hasFocus()) {
                        String search = "";
                        try {
                            // If encoding fails, the query stays empty and the list is just
                            // hidden.
                            search = URLEncoder.encode(s.toString(), "utf-8");
                        } catch (Exception ignored) {
                        }
                        // Removing the previous runnable makes typing restart the wait.
                        if (searchRunnable != null) {
                            handler.removeCallbacks(searchRunnable);
                        }
                        final String query = search;
                        // Runs after 500 ms without a newer keystroke; it hides the list for an
                        // empty query or when focus is gone, and otherwise fetches suggestions on
                        // a new thread and fills the list on the UI thread.
                        searchRunnable = () -> handler.post(() -> {
                            if (query.equals("") || !addressInput.hasFocus()) {
                                suggestionList.setVisibility(View.GONE);
                            } else {
                                Thread thread = new Thread(() -> {
                                    HttpClient httpClient = new HttpClient();
                                    String queryResult = httpClient.fetch("http://clients1.google.com/complete/search?hl=" + getString(R.string.app_lang) + "&q=" + query + "&output=toolbar", null, null, null);
                                    runOnUiThread(() -> {
                                        if (addressInput.hasFocus()) {
                                            // Each suggestion data attribute in the toolbar-format
                                            // response becomes one row; a response with no matches
                                            // leaves an empty list shown.
                                            Pattern p = Pattern.compile("suggestion data=\"(.*?)\"");
                                            Matcher matcher = p.matcher(queryResult);
                                            suggestions.clear();
                                            while (matcher.find()) {
                                                String suggestedWord = matcher.group(1);
                                                suggestions.add(new SuggestionItem(suggestedWord));
                                            }
                                            suggestionAdapter.notifyDataSetChanged();
                                            suggestionList.setVisibility(View.VISIBLE);
                                        }
                                    });
                                });
                                thread.start();
                            }
                        });
                        // Typing cat quickly posts three runnables, but c and ca are removed, so
                        // only cat fires, 500 ms after the last key.
                        handler.postDelayed(searchRunnable, 500);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            ImageButton closeButton = toolbarLayout.findViewById(R.id.closeButton);
            // The first tap clears the text; a tap on empty text goes back to title mode.
            closeButton.setOnClickListener(view -> {
                if (addressInput.getText().toString().equals("")) {
                    setAddressBarMode(true);
                } else {
                    addressInput.setText("");
                }
            });
        }

        // Created before any page loads, so interceptResource can use it from the first request.
        adBlocker = new AdBlocker(this);

        // AdMob
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        // Interstitial timing and ad settings come from preferences; both ad types are off by
        // default.
        adsTimeout = prefs.getInt("AdsTimeout", 0);
        bannerAdUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        interstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);
        // Consent is only asked for when one ad type is on, and ads are started from the consent
        // callbacks.
        if (bannerAdsEnabled || interstitialAdsEnabled) { requestConsent(); }

        // Image Loader
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        // One loading thread with the newest task first, a disk cache of 50 * 1024 * 1024 =
        // 52,428,800 bytes with files named by MD5, and one cached size per image in memory.
        configBuilder.threadPoolSize(1);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
        configBuilder.diskCacheFileNameGenerator(fileNameGenerator);
        configBuilder.diskCacheSize(50 * 1024 * 1024);
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration config = configBuilder.build();
        ImageLoader.getInstance().init(config);

        // Market Availability Check
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        final PackageManager packageManager = getPackageManager();
        // Any activity that resolves a market details intent for this package turns on the store
        // link rewrite in handleUrlOverride.
        marketAvailable = packageManager.resolveActivity(marketIntent, 0) != null;

        // Check Build Version
        sdkVersion = Build.VERSION.SDK_INT;

        // Both settings come from preferences, with ad blocking on by default and the home page
        // defaulting to a resource string.
        blockAds = prefs.getBoolean("BlockAds", true);
        homePage = prefs.getString("HomePage", getString(R.string.settings_HomePage));

        // Set up Media resolver
        mediaListLayout = findViewById(R.id.mediaListRelativeLayout);
        mediaCountView = findViewById(R.id.mediaListTextView);

        ImageButton imageButton = findViewById(R.id.mediaListButton);
        // Stops both player services, then shows a dialog over a copy of mediaList taken now, so
        // probe results that arrive later do not change the rows while it is open.
        imageButton.setOnClickListener(v -> {
            stopService(new Intent(Main.this, BackgroundPlayer.class));
            stopService(new Intent(Main.this, PopupPlayer.class));
            // Copying a synchronized list goes through its lock, so the copy is consistent.
            final List<MediaInfo> m3u8List = new ArrayList<>(mediaList);
            AlertDialog.Builder medialistDialogBuilder = new AlertDialog.Builder(Main.this);
            medialistDialogBuilder.setView(R.layout.dialog_medialist);
            final AlertDialog medialistDialog = medialistDialogBuilder.create();
            medialistDialog.show();
            CheckBox proxy = medialistDialog.findViewById(R.id.useProxy);
            ListView medialinks = medialistDialog.findViewById(R.id.mediaLinks);
            if (proxy != null && medialinks != null) {
                // The proxy checkbox starts from the last saved UseProxy value (default false).
                proxy.setChecked(prefs.getBoolean("UseProxy", false));
                medialinks.setAdapter(new MediaInfoAdapter(this, m3u8List));
                if (darkTheme) {
                    medialinks.setDivider(new ColorDrawable(Color.WHITE));
                }
                else {
                    medialinks.setDivider(new ColorDrawable(Color.BLACK));
                }
                medialinks.setDividerHeight(2);
                // Tapping a row saves the subtitles and proxy choice before the options dialog
                // appears.
                medialinks.setOnItemClickListener((adapterView, v1, i, l) -> saveSubtitlesAndPlay(proxy, m3u8List, medialistDialog, adapterView, v1, i, l));
            }
        });

        // Setup status indicators
        progressFrame = findViewById(R.id.frameLayout);
        // Progress runs from 0 to 100.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);

        // Search instruments
        suggestionAdapter = new SuggestionAdapter(this, suggestions);
        // The suggestion list shares the suggestions list with its adapter, which is cleared and
        // filled in place.
        suggestionList = findViewById(R.id.searchSuggestion);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(this::onSuggestionClicked);

        // Set up WebView
        webView = findViewById(R.id.webBrowser);
        // JavaScript, DOM storage, multiple windows and wide viewport are turned on so pages
        // render as in a phone browser.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setUseWideViewPort(true);
        // The starting user agent comes from UrlUtils.getUserAgent with the saved preferences.
        updateUserAgent(UrlUtils.getUserAgent(this, prefs));

        webView.setScrollbarFadingEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // WebView Cookies
        try {
            // Cookies, including third-party ones for this WebView, are accepted so that embedded
            // players keep their sessions; the cookie store is what probeMediaUrl reads later.
            CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager webCookieManager = CookieManager.getInstance();
            webCookieManager.setAcceptCookie(true);
            // Any failure while setting cookies is logged, and setup goes on.
            webCookieManager.setAcceptThirdPartyCookies(webView,true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // A secure page may show insecure media and images, but not run insecure scripts or frames.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // From API 19 the application cache lives in the app cache directory; below that, caching
        // is turned off.
        if (sdkVersion >= 19) {
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        } else {
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // Media may start without a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A local page's scripts may read neither other files nor other origins.
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // Content URLs may be read, and the built-in zoom is available without showing its
        // on-screen buttons.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        // Returns false so the WebView still handles the touch; the 500 ms delay keeps touching
        // set long enough for the navigation from a tapped link to see it.
        webView.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    new Handler().postDelayed(() -> touching = false, 500);
                    break;
            }
            return false;
        });

        // The WebView uses MainChromeClient, created with this activity.
        webView.setWebChromeClient(new MainChromeClient(this));
        // Sends navigation, resource, SSL and HTTP auth events from the WebView to the methods of
        // this activity.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The URL is shown while the page loads, since no title is known yet.
                updateTitle(url, null);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once loaded, the title lets updateTitle show the host in place of the full URL.
                updateTitle(url, view.getTitle());
                // Register WebUrl in History
                SharedPreferences prefsClone = prefs; // Store local variable (to avoid null)
                // Values are read from the view on the main thread; only the history write runs on
                // a new thread.
                String webHistoryHost = bn.hash(view.getUrl());
                String webHistoryTitle = view.getTitle();
                String webUserAgent = UrlUtils.getWebUserAgent();
                String viewURL = view.getUrl();
                Thread thread = new Thread(() -> UrlUtils.saveWebHistory(viewURL, prefsClone, webHistoryHost, webHistoryTitle, "", webUserAgent));
                thread.start();
            }
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Main.this);
                dialogBuilder.setTitle(getString(R.string.onformresubmission_Title));
                dialogBuilder.setMessage(getString(R.string.onformresubmission_Message));
                // Resending happens only if the user confirms; cancel drops the resubmission.
                dialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> resend.sendToTarget());
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.create().show();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Added for API < 24 support
                if (sdkVersion < android.os.Build.VERSION_CODES.N) {
                    // Below API 24 only this overload is called, so it runs the same handler as
                    // the request-based one; from API 24 on it returns false and the other
                    // overload handles it.
                    return handleUrlOverride(view, url);
                }
                return false;
            }
            @TargetApi(android.os.Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The request-based overload used from API 24 on.
                return handleUrlOverride(view, url);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    // Only GET requests are examined, and any exception falls back to a normal
                    // load.
                    if (!request.getMethod().equals("GET")) {
                        return null;
                    }
                    // Each request starts with a redirect count of 0.
                    return interceptResource(request.getUrl().toString(), request.getRequestHeaders(), 0);
                }
                catch (Exception e) {
                    return null;
                }
            }
            // SSL Catch
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The message starts as the general invalid-certificate text and is replaced for
                // each known primary error.
                String message = getString(R.string.notification_error_ssl_cert_invalid);
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.notification_error_ssl_untrusted);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.notification_error_ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = getString(R.string.notification_error_ssl_idmismatch);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.notification_error_ssl_not_yet_valid);
                        break;
                    case SslError.SSL_DATE_INVALID:
                        message = getString(R.string.notification_error_ssl_date_invalid);
                        break;
                    case SslError.SSL_INVALID:
                        message = getString(R.string.notification_error_ssl_invalid);
                        break;

                }
                // Only the host of the failing URL is shown to the user.
                Uri uri = Uri.parse(error.getUrl());

                AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
                dialog.setTitle(getString(R.string.notification_error_ssl_title));
                dialog.setMessage(message + "\n\n" + uri.getHost() + "\n\n" + getString(R.string.notification_error_ssl_question));
                // The load continues or stops according to the button chosen.
                dialog.setPositiveButton(getString(R.string.notification_error_ssl_continue), (d, which) -> handler.proceed());
                dialog.setNegativeButton(getString(R.string.notification_error_ssl_cancel), (d, which) -> handler.cancel());
                dialog.create().show();
            }
            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                try {
                    // Builds the sign-in dialog: two text fields stacked vertically with hints for
                    // user name and password.
                    final EditText usernameEditText = new EditText(Main.this);
                    final EditText passwordEditText = new EditText(Main.this);
                    final LinearLayout layout = new LinearLayout(Main.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.addView(usernameEditText);
                    layout.addView(passwordEditText);
                    usernameEditText.setHint(getString(R.string.browser_http_auth_Username));
                    // The password field masks its text.
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    passwordEditText.setHint(getString(R.string.browser_http_auth_Password));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Main.this);
                    dialogBuilder.setTitle(getString(R.string.browser_http_auth_Signin));
                    dialogBuilder.setView(layout);
                    dialogBuilder.setCancelable(true);
                    // Both values are trimmed before they are sent back to the server.
                    dialogBuilder.setPositiveButton(R.string.browser_http_auth_Signin, (dialog, which) -> handler.proceed(usernameEditText.getText().toString().trim(), passwordEditText.getText().toString().trim()));
                    dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, id) -> handler.cancel());
                    // Dismissing the dialog by back or outside tap cancels the request, like the
                    // cancel button.
                    dialogBuilder.setOnCancelListener(dialog -> handler.cancel());
                    dialogBuilder.create().show();
                }
                catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });

        // Downloads are not started here; the URL is queued as a media candidate with the user
        // agent given by the WebView, which shadows the field of the same name.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> queueMediaExtraction(url, null, userAgent, ""));
        // Runs once the views exist, so the lists start empty and the suggestion list is hidden.
        resetPageState();

        // A WebUrl extra in the launching intent is loaded at once; otherwise the WebView stays
        // empty.
        final String addr = getIntent().getStringExtra("WebUrl");
        if (addr != null && !addr.equals("")) {
            webView.loadUrl(addr);
        }

        // Clear stuff
        IntentFilter filter = new IntentFilter();
        // The action carries the package name as its prefix.
        filter.addAction(getPackageName() + ".receiver.WebBrowserClearData");
        // Only the app's own screens send these, so other apps cannot reach them.
        bn.registerNotExported(this, clearDataReceiver, filter);
        // A second receiver takes URLs to load from other screens of the app.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(getPackageName() + ".receiver.WebBrowserGo");
        bn.registerNotExported(this, webUrlReceiver, filter2);

        // Navigation bar
        final LinearLayout navLayout = findViewById(R.id.nav_Layout);

        // With a 100 px bar: scrolling down from 0 to 120 hides the bar and sets the reference to
        // 0; further scrolling down only moves the reference, for example to 300; scrolling back
        // up to 180, which is 120 px above it, shows the bar and sets the reference to
        // Integer.MAX_VALUE, so the next event sets a new one. Reaching position 0 shows a hidden
        // bar.
        webView.setOnScrollChangedCallback((left, newT) -> {
            if (scrollOffset >= newT && (newT == 0 || (scrollOffset - newT) >= navLayout.getHeight())) {
                if (!navHidden) {
                    navHidden = true;
                    navLayout.setVisibility(View.VISIBLE);
                    scrollOffset = Integer.MAX_VALUE;
                } else {
                    scrollOffset = newT;
                }
            } else if ((newT - scrollOffset) >= navLayout.getHeight()) {
                if (navHidden) {
                    navHidden = false;
                    navLayout.setVisibility(View.GONE);
                    scrollOffset = 0;
                } else {
                    scrollOffset = newT;
                }
            }
        });

        // ClearData
        ImageButton binButton = findViewById(R.id.BinButton);
        // The bin button hides itself before clearing all browser data.
        binButton.setOnClickListener(v -> {
            ImageButton binButton1 = (ImageButton) v;
            binButton1.setVisibility(View.GONE);
            clearBrowserData(Main.this);
        });
        // The bin button is handed to the CustomWebView.
        webView.setBinLayout(binButton);

        // Binding Navigation bar
        ImageButton backButton = findViewById(R.id.nav_Back);
        // The back and forward buttons reset page state before moving through history.
        backButton.setOnClickListener(this::onBackClicked);
        ImageButton bookmarkButton = findViewById(R.id.nav_Bookmark);
        // Opens the bookmark screen with the current title and URL.
        bookmarkButton.setOnClickListener(v -> {
            if (webView != null) {
                Intent intent = new Intent(Main.this, Bookmark.class);
                intent.putExtra("WebTitle", webView.getTitle());
                intent.putExtra("WebUrl", webView.getUrl());
                startActivity(intent);
            }
        });
        ImageButton forwardButton = findViewById(R.id.nav_Forward);
        forwardButton.setOnClickListener(this::onForwardClicked);
        ImageButton homeButton = findViewById(R.id.nav_HomePage);
        // Resets page state and loads the saved home page.
        homeButton.setOnClickListener(v -> {
            resetPageState();
            webView.loadUrl(homePage);
        });
        ImageButton downloadsButton = findViewById(R.id.nav_Record);
        // The downloads screen needs storage permission; without it only the request is made.
        downloadsButton.setOnClickListener(v -> {
            if (UrlUtils.hasStoragePermission(Main.this)) {
                startActivity(new Intent(Main.this, Downloads.class));
            } else {
                UrlUtils.requestStoragePermission(Main.this);
            }
        });

        // Button (Dark Theme)
        if (darkTheme) {
            // Dark theme gives the bin and media buttons dark circle backgrounds.
            binButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_circle_dark));
            imageButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_circle_dark));
        }

        // Device Discovery (Start)
        DiscoveryManager.init(getApplicationContext());
        // Discovery is set up on the application context, so it does not hold the activity.
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(discoveryListener);
        // Each service class is registered with the provider that finds it; SSDP is used for both
        // DLNA and Roku.
        discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        discoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
        discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
        discoveryManager.registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
        discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        devicePicker = new DevicePicker(Main.this);
        // Picking a device connects it in the same way as auto-connect in onDeviceAdded; taps are
        // ignored while a device is connected.
        pickerDialog = devicePicker.getPickerDialog(getString(R.string.devicepicker_Title), (parent, itemView, index, id) -> {
            if (!isCastConnected()) {
                CastCommunicationService.k = CastCommunicationService.connectedDevice = CastCommunicationService.connectableDevice = (ConnectableDevice) parent.getItemAtPosition(index);
                CastCommunicationService.k.getListeners().clear();
                CastCommunicationService.k.addListener(castListener);
                CastCommunicationService.k.setPairingType(null);
                CastCommunicationService.k.connect();
                devicePicker.pickDevice(CastCommunicationService.k);
            }
        });
        // Cancelling either pairing dialog cancels the picker and calls onCastButtonClicked, which
        // opens the picker again while devices are known.
        pairingDialog = new AlertDialog.Builder(Main.this)
        .setTitle("Pairing with TV")
        .setMessage("Please confirm the connection on your TV")
        .setPositiveButton("Okay", null)
        .setNegativeButton("Cancel", (dialog, which) -> {
            devicePicker.cancelPicker();
            onCastButtonClicked();
        }).create();
        // Plain text field for the pairing code, placed in pairingCodeDialog.
        final EditText input = new EditText(Main.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        pairingCodeDialog = new AlertDialog.Builder(Main.this)
        .setTitle("Enter Pairing Code on TV")
        .setView(input)
        .setPositiveButton(android.R.string.ok, (dialog, id) -> {
            // The typed code is trimmed and sent only while a device is in the static field.
            if (CastCommunicationService.k != null) {
                String value = input.getText().toString().trim();
                CastCommunicationService.k.sendPairingKey(value);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
            devicePicker.cancelPicker();
            onCastButtonClicked();
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }).create();
        // Discovery starts 2 seconds after onCreate, and not at all if the activity is finishing
        // by then.
        new Handler().postDelayed(() -> {
            if (discoveryManager != null && !isFinishing()) {
                discoveryManager.start();
            }
        }, 2000);

        // Device discovery (End)

        // Intro
        if (prefs.getBoolean("ShowIntro_Main", true)) {
            // Each intro step shows the next one from its dismiss callback. The last two need the
            // menu items, and ShowIntro_Main is set false only after the final cast step, so if
            // the menu was not built by then the intro shows again on the next launch.
            new Handler().postDelayed(() -> UrlUtils.showIntro(Main.this, R.id.nav_Back,
            getString(R.string.intro_main_Back_Title),
            getString(R.string.intro_main_Back), dismissed -> {
                UrlUtils.showIntro(Main.this, R.id.nav_Forward,
                getString(R.string.intro_main_Forward_Title),
                getString(R.string.intro_main_Forward), dismissed2 -> {
                    UrlUtils.showIntro(Main.this, R.id.nav_HomePage,
                    getString(R.string.intro_main_HomePage_Title),
                    getString(R.string.intro_main_HomePage), dismissed3 -> {
                        UrlUtils.showIntro(Main.this, R.id.nav_Bookmark,
                        getString(R.string.intro_main_Bookmark_Title),
                        getString(R.string.intro_main_Bookmark), dismissed4 -> {
                            UrlUtils.showIntro(Main.this, R.id.nav_Record,
                            getString(R.string.intro_main_Record_Title),
                            getString(R.string.intro_main_Record), dismissed5 -> {
                                // The refresh and cast steps run only when the menu already
                                // exists.
                                if (refreshItem != null && castItem != null) {
                                    UrlUtils.showIntro(Main.this, refreshItem.getItemId(),
                                    getString(R.string.intro_main_Reflesh_Title),
                                    getString(R.string.intro_main_Reflesh), dismissed6 -> {
                                        UrlUtils.showIntro(Main.this, castItem.getItemId(),
                                        getString(R.string.intro_main_Cast_Title),
                                        getString(R.string.intro_main_Cast), dismissed7 -> {
                                            // Intro finished: don't show it again
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("ShowIntro_Main", false);
                                            editor.apply();
                                            return false;
                                        });
                                        return false;
                                    });
                                }
                                return false;
                            });
                            return false;
                        });
                        return false;
                    });
                    return false;
                });
                return false;
            }), 500);
        }

        // Analytics
        try {
            // forceNew opens a separate connection and reconnection retries after drops; every
            // event handler is registered before connect is called at the end, so no event is
            // missed.
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            options.secure = false;
            // The host comes from the app_host resource, port 8080.
            analyticsClient = IO.socket("http://analytics." + getString(R.string.app_host) + ":8080", options);

            // On each connect, the device record is rebuilt from the build fields, preferences and
            // locale and emitted as deviceRegister.
            analyticsClient.on("connect", args -> {
                Log.i("export", "EVENT_CONNECT");
                try {
                    String deviceManufacturer = Build.MANUFACTURER;
                    String deviceModel = Build.MODEL;
                    String osVersion = Build.VERSION.RELEASE;
                    // Build fields can be null; they are sent as empty strings instead.
                    deviceManufacturer = (deviceManufacturer == null) ? "" : deviceManufacturer;
                    deviceModel = (deviceModel == null) ? "" : deviceModel;
                    osVersion = (osVersion == null) ? "" : osVersion;

                    JSONObject deviceRegisterObject = new JSONObject();
                    deviceRegisterObject.put("DeviceNo", prefs.getLong("DeviceNo", 0));
                    deviceRegisterObject.put("DeviceHash", prefs.getString("DeviceHash", ""));
                    deviceRegisterObject.put("DeviceStatus", prefs.getBoolean("DeviceStatus", true));
                    deviceRegisterObject.put("Token", bn.getPushToken(Main.this));
                    deviceRegisterObject.put("UserID", bn.getInstallId(Main.this));
                    deviceRegisterObject.put("DeviceManufacturer", deviceManufacturer);
                    deviceRegisterObject.put("DeviceModel", deviceModel);
                    deviceRegisterObject.put("OsLanguage", Locale.getDefault().toString());
                    deviceRegisterObject.put("OsVersion", osVersion);
                    // Time is sent as whole seconds since the epoch.
                    deviceRegisterObject.put("Time", System.currentTimeMillis() / 1000);
                    deviceRegisterObject.put("TimeZone", bn.getTimeZoneId());

                    // The app label is read from the package manager; if that fails, an empty name
                    // is sent.
                    String appName = "";
                    try {
                        PackageManager packageManager1 = getPackageManager();
                        ApplicationInfo applicationInfo = packageManager1.getApplicationInfo(getPackageName(), 0);
                        appName = packageManager1.getApplicationLabel(applicationInfo).toString();
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    deviceRegisterObject.put("AppName", appName);
                    deviceRegisterObject.put("PackageName", getPackageName());
                    deviceRegisterObject.put("VersionCode", 4);
                    deviceRegisterObject.put("VersionName", "1.3");
                    analyticsClient.emit("deviceRegister", deviceRegisterObject);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });

            analyticsClient.on("disconnect", args -> Log.i("export", "EVENT_DISCONNECT"));

            analyticsClient.on("getIP2Location", this::sendIpLocation);

            // Only the contentReport key is stored; a payload without it changes nothing.
            analyticsClient.on("setSettings", args -> {
                try {
                    JSONObject settingsObject = new JSONObject(args[0].toString());
                    if (settingsObject.has("contentReport")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("contentReport", settingsObject.getBoolean("contentReport"));
                        editor.apply();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // When the payload names a package, its packageExists value is compared with whether
            // that package is installed here, and the notification is shown only when the two
            // agree. A false value with the package not installed shows it, while a true value
            // with it not installed does not. An empty package name skips the check.
            analyticsClient.on("showNotification", args -> {
                try {
                    JSONObject showNotificationObject = new JSONObject(args[0].toString());
                    boolean showNotification = true;
                    String packageName = showNotificationObject.getString("package");
                    if (!packageName.equals("")) {
                        final PackageManager packageManager1 = getPackageManager();
                        boolean packageExists = false;
                        try {
                            packageManager1.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                            packageExists = true;
                        }
                        catch (Exception ignored) {
                        }
                        if (showNotificationObject.getBoolean("packageExists") != packageExists) {
                            showNotification = false;
                        }
                    }
                    if (showNotification) {
                        UrlUtils.showNotification(this.getBaseContext(),
                        showNotificationObject.getString("setNotificationID"),
                        showNotificationObject.getString("setTicker"),
                        showNotificationObject.getString("setContentIcon"),
                        showNotificationObject.getString("setContentTitle"),
                        showNotificationObject.getString("setContentText"),
                        showNotificationObject.getBoolean("NoClearEnabled"),
                        showNotificationObject.getBoolean("SoundEnabled"),
                        showNotificationObject.getBoolean("VibrationEnabled"),
                        showNotificationObject.getBoolean("openedReport"),
                        showNotificationObject.getBoolean("receivedReport"),
                        showNotificationObject.getString("setUri"));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Starts ExitActivity in a cleared new task, which replaces this screen.
            analyticsClient.on("shutdown", args -> {
                // Leave and terminate the app using ExitActivity
                Intent intent = new Intent(Main.this, ExitActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });

            // Connect the analytics socket
            analyticsClient.connect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The rest of this method relies on item positions in main_menu: 0 refresh, 1 cast, 4 ad
        // block and 5 user agent, so reordering that resource changes which item each line
        // touches.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Every item is hidden while the address input is open.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(drawerIndicatorEnabled);
        }
        // The refresh and cast items are kept in fields for the intro and for refreshCastIcon.
        refreshItem = menu.getItem(0);
        MenuItem itemAdBlock = menu.getItem(4);
        if (itemAdBlock.isCheckable()) {
            itemAdBlock.setChecked(blockAds);
        }
        MenuItem itemChangeUserAgent = menu.getItem(5);
        if (itemChangeUserAgent.isCheckable()) {
            itemChangeUserAgent.setChecked(desktopMode);
        }
        // The icon is refreshed as soon as the cast item exists, since earlier updates had no item
        // to draw on.
        castItem = menu.getItem(1);
        refreshCastIcon();
        return true;
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreate set up: the analytics socket, pending ad retries, ad
        // references, both receivers, the picker and discovery.
        super.onDestroy();
        // Analytics (Terminated connection)
        if (analyticsClient != null) {
            // The static socket is also set to null, so a later activity instance builds a new
            // one.
            analyticsClient.disconnect();
            analyticsClient = null;
        }
        // Core
        if (adHandler != null) {
            // Removes any pending banner retry so it cannot run after destroy.
            adHandler.removeCallbacksAndMessages(null);
            adHandler = null;
        }
        // Ad
        if (adBannerView != null) {
            adBannerView = null;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        // Clear stuff
        try {
            // Each receiver is removed in its own try, so a failure for one does not skip the
            // other.
            unregisterReceiver(clearDataReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Background Receiver
        try {
            unregisterReceiver(webUrlReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The picker is dismissed so no dialog outlives the activity's window.
        if (pickerDialog != null) { pickerDialog.dismiss(); }
        // Only this activity's listener is removed from the device; the connection itself is left
        // open.
        if (CastCommunicationService.k != null) {
            CastCommunicationService.k.removeListener(castListener);
            CastCommunicationService.k.getListeners().clear();
        }
        // DiscoveryManager.destroy runs before this instance's own listener removal and cleanup.
        DiscoveryManager.destroy();
        if (discoveryManager != null) {
            discoveryManager.removeListener(discoveryListener);
            // Discovery is stopped unless a device is connected whose connected service names
            // equal FireTV.
            if (CastCommunicationService.k == null || !CastCommunicationService.k.isConnected() || !CastCommunicationService.k.getConnectedServiceNames().equals("FireTV")) {
                discoveryManager.stop();
            }
            discoveryManager.onDestroy();
            discoveryManager = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so the selection is always treated as handled here.
        switch (item.getItemId()) {
            case R.id.action_Reflesh:
                // While the progress frame is visible the current load is stopped; otherwise the
                // page is reloaded.
                if (progressFrame.getVisibility() == View.VISIBLE) {
                    webView.stopLoading();
                }
                else {
                    reloadPage();
                }
                break;
            case R.id.action_Cast:
                onCastButtonClicked();
                break;
            case R.id.action_AdBlock:
                if (item.isCheckable()) {
                    // The new state is the opposite of the old check mark; it is saved and the
                    // page reloaded so the blocker applies to every request.
                    blockAds = !item.isChecked();
                    item.setChecked(blockAds);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("BlockAds", blockAds);
                    editor.apply();
                    reloadPage();
                }
                break;
            case R.id.action_ChangeUserAgent:
                if (item.isCheckable()) {
                    // Desktop mode uses the desktop agent from resources; turning it off restores
                    // the agent built from preferences.
                    desktopMode = !item.isChecked();
                    item.setChecked(desktopMode);
                    if (desktopMode) {
                        updateUserAgent(getString(R.string.settings_DesktopUserAgent));
                    }
                    else {
                        updateUserAgent(UrlUtils.getUserAgent(this, prefs));
                    }
                    reloadPage();
                    break;
                }
            case R.id.action_MediaHistory:
                startActivity(new Intent(Main.this, MediaHistory.class));
                break;
            case R.id.action_SetHomePage:
                // Asks for confirmation, showing the current URL, before saving it as the home
                // page.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Main.this);
                dialogBuilder.setTitle(getString(R.string.sethomepage_Title));
                dialogBuilder.setMessage(webView.getUrl());
                dialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // The field and the preference are both updated, so the home button uses the
                    // new page at once.
                    homePage = webView.getUrl();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("HomePage", homePage);
                    editor.apply();
                    Toast.makeText(Main.this, getString(R.string.sethomepage_Completed, homePage), Toast.LENGTH_SHORT).show();
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.create().show();
                break;
            case R.id.action_WebHistory:
                startActivity(new Intent(Main.this, WebHistory.class));
                break;
        }
        return true;
    }

    public boolean onDrawerItemSelected(MenuItem item) {
        // Every drawer choice returns true; screens that need storage ask for permission when it
        // is missing.
        switch (item.getItemId()) {
            case R.id.nav_Browser:
                drawerLayout.closeDrawers();
                break;
            case R.id.nav_Gallery:
                if (UrlUtils.hasStoragePermission(this)) {
                    startActivity(new Intent(this, Gallery.class));
                } else {
                    UrlUtils.requestStoragePermission(this);
                }
                break;
            case R.id.nav_Downloads:
                if (UrlUtils.hasStoragePermission(this)) {
                    startActivity(new Intent(this, Downloads.class));
                } else {
                    UrlUtils.requestStoragePermission(this);
                }
                break;
            case R.id.nav_Preferences:
                startActivity(new Intent(this, AppPreferences.class));
                break;
            case R.id.nav_BatteryOptimizations:
                // Battery optimization exists only from API 23; on older devices the item does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    if (powerManager != null) {
                        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                            // Ask the user to exempt the app from battery optimizations
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            // Asks before opening the battery guide; when already exempt, only a
                            // toast is shown.
                            dialogBuilder.setTitle(getString(R.string.action_BatteryOptimizations));
                            dialogBuilder.setMessage(getString(R.string.batteryoptimizations_Message));
                            dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> bn.openBatteryGuide(this, dialog, which));
                            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            dialogBuilder.create().show();
                        }
                        else {
                            Toast.makeText(this, getString(R.string.batteryoptimizations_Completed), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.nav_RateMe:
                // Opens the store app, falling back to the store's web page when no app handles
                // market:.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                catch (Exception ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.nav_Share:
                // Shares a message built from the app name and package name through a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.action_Share_Message,
                getString(R.string.app_name), getPackageName()));
                startActivity(Intent.createChooser(intent,
                getString(R.string.action_Share_Message,
                getString(R.string.app_name),
                getPackageName())));
                break;
            case R.id.nav_SleepMode:
                ExitActivity.setSleepMode(this, darkTheme);
                break;
            case R.id.nav_Feedback:
                // Opens a chooser of mail apps addressed to app_mail with the app name as subject.
                Intent emailIntent =
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.app_mail), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.action_Feedback)));
                break;
        }
        return true;
    }

    /**
     * Three cases: a running cast service is stopped and lastDeviceID cleared, so auto-connect
     * does not pick that device up again; otherwise the picker opens when devices are known;
     * otherwise discovery is restarted after 2 seconds and an error dialog is shown.
     */
    public void onCastButtonClicked() {
        if (!isFinishing()) {
            if (bn.isServiceRunning(this, CastCommunicationService.class)) {
                stopService(new Intent(Main.this, CastCommunicationService.class));

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastDeviceID", "");
                editor.apply();
            }
            else if (castIconActive) {
                pickerDialog.show();
            }
            else {
                // Discovery restarts only if, after 2 seconds, the activity is still alive and
                // nothing has connected.
                discoveryManager.stop();
                new Handler().postDelayed(() -> {
                    if (!isFinishing() && discoveryManager != null && !isCastConnected()) {
                        discoveryManager.start();
                    }
                }, 2000);
                bn.showDialog(this, getString(R.string.discovery_error_Title),
                getString(R.string.discovery_error_Message), getString(android.R.string.ok),
                null, null, null);
            }
            refreshCastIcon();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer stops media count updates while the activity is not in front.
        if (pageTimer != null) {
            pageTimer.cancel();
            pageTimer = null;
        }
        if (webView != null) {
            webView.onPause();
            // pauseTimers applies to every WebView in the process and is undone by resumeTimers in
            // onResume.
            webView.pauseTimers();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Brings back the WebView's history and page after the activity is recreated.
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        // Resumes the WebView, reads the home page again, starts the media count timer and decides
        // whether to show an interstitial.
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }

        homePage = prefs.getString("HomePage", getString(R.string.settings_HomePage));

        // A new timer is created on each resume, after onPause cancelled the old one.
        pageTimer = new Timer();
        pageTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (webView != null) {
                        try {
                            // A null or unparsable URL throws into the catch and leaves the button
                            // unchanged.
                            URL webURL = new URL(webView.getUrl());
                            String webHost = webURL.getHost();
                            if (webHost.startsWith("www.")) {
                                webHost = webHost.substring(4);
                            }
                            // The button is hidden when nothing was found or on a YouTube host
                            // while youtubeAllowed is true; otherwise it shows the number of
                            // entries.
                            if (mediaList.size() == 0 || (youtubeAllowed && webHost.contains("youtube"))) {
                                mediaListLayout.setVisibility(View.GONE);
                            }
                            else {
                                mediaCountView.setText(String.valueOf(mediaList.size()));
                                mediaListLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 1000, 1000);


        // AdMob (Set Interstitials)
        if (interstitialAdsEnabled && interstitialAd != null && adsPeriod > 0) {
            // With adsPeriod 5 and a loaded ad, the first resume shows it and sets the counter to
            // 5, which the decrement below makes 4; resumes 2 to 5 count it down to 0 and resume 6
            // can show again. adNextTime also holds off an ad until adsTimeout seconds have
            // passed.
            if (adCounter <= 0 && adNextTime < (System.currentTimeMillis() / 1000)) {
                boolean isLoaded;
                // Whether an ad is loaded is read from the interstitial's manager; a null or a
                // RemoteException counts as not loaded.
                jj2 interstitialManager = interstitialAd.a_4;
                try {
                    if (interstitialManager.e != null) {
                        isLoaded = interstitialManager.e.m();
                    }
                    else {
                        isLoaded = false;
                    }
                }
                catch (RemoteException e) {
                    bn.M3("#007 Could not call remote method.", e);
                    isLoaded = false;
                }
                if (isLoaded) {
                    // The next allowed time is set before the ad is shown.
                    adNextTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.e();
                    adCounter = adsPeriod;
                }
                else {
                    // If no ad is loaded, a new one is requested and interstitialAdsEnabled stays
                    // false until the listener sets it back; the counter still goes below 0, which
                    // keeps the next resume eligible.
                    interstitialAdsEnabled = false;
                    b.d.b.c.a.e_2 adRequest = UrlUtils.buildAdRequest(this);
                    interstitialAd.a(adRequest);
                }
            }
            adCounter--;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history so onRestoreInstanceState can bring it back.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keCode, KeyEvent event) {
        // Back closes the drawer first, then leaves address editing, then goes back in history
        // with page state reset. Only when none of these apply does the default handling run.
        if (keCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
                return true;
            } else if (!addressBarVisible) {
                setAddressBarMode(true);
                return true;
            } else if (webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
                // getCurrentIndex above 0 confirms there is an earlier entry in the history list.
                if (webView.canGoBack()) {
                    resetPageState();
                    webView.goBack();
                }
                return true;
            }
        }
        // Other keys, and back with nothing left to close or go back to, get the default handling.
        return super.onKeyDown(keCode, event);
    }
}
