/*
 * Handles WebView browser-chrome events for the Main activity, reading and changing its fields
 * directly. New-window requests become a load of the link's URL in the same WebView: blocked by
 * the ad blocker when enabled, loaded at once when the AllowPopup preference is set, otherwise
 * offered through a snackbar. JavaScript alert, confirm and prompt calls are shown as app dialogs
 * that resolve the JsResult, and page progress drives Main's progress bar and the refresh or stop
 * icon.
 */
package com.pelnovio.free.activity;

import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;


import com.google.android.material.snackbar.Snackbar;
import com.pelnovio.free.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainChromeClient extends Main.FullscreenChromeClient {
    private final Main mainActivity;

    public MainChromeClient(Main activity) {
        // FullscreenChromeClient is an inner class of Main, so it has to be built on a Main instance.
        activity.super();

        this.mainActivity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // requestFocusNodeHref fills the message's data with the href of the focused link under
        // the "url" key.
        if(view.getHandler() != null) {
            Message message = view.getHandler().obtainMessage();

            view.requestFocusNodeHref(message);

            String url = message.getData().getString("url");

            if(url != null && !url.equals("")) {
                // Keeps only the first http or https URL found in the href; if none matches, the
                // href is used unchanged.
                Pattern pattern = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
                Matcher matcher = pattern.matcher(url);

                if (matcher.find())
                    url = matcher.group(0);

                // When ad blocking is on and the URL is blocked, nothing is loaded and no notice
                // appears.
                if(!(mainActivity.blockAds && mainActivity.adBlocker.isBlocked(url))) {
                    if(mainActivity.prefs.getBoolean("AllowPopup", false))
                        view.loadUrl(url);
                    else {
                        final String fUrl = url;

                        Snackbar snackbar = Snackbar.make(view, mainActivity.getString(R.string.popupblocker_Title) + "\n" + url,
                                Snackbar.LENGTH_SHORT);
                        View.OnClickListener listener = v -> view.loadUrl(fUrl);
                        // Attach the "allow" action to the snackbar and show it for 5000 ms.
                        int color = mainActivity.getResources().getColor(android.R.color.holo_red_light);
                        snackbar.setAction(R.string.popupblocker_Allow, listener).setActionTextColor(color).setDuration(5000).show();
                    }
                }
            }
        }

        // Returning false tells WebView that no new window was created; any load happens in the
        // current view.
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        try {
            // A blank, data or blob page has no host, and its dialog has no title.
            Uri mUrl = Uri.parse(url);

            // Returning true means this client handles the alert, so result.confirm() must be
            // called; the dialog is non-cancelable so the OK button is the only way out.
            new AlertDialog.Builder(mainActivity)
                    .setTitle(mUrl.getHost())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setCancelable(false)
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        try {
            // A blank, data or blob page has no host, and its dialog has no title.
            Uri mUrl = Uri.parse(url);

            // Back or an outside tap triggers the cancel listener, so the page always receives
            // either confirm or cancel.
            new AlertDialog.Builder(mainActivity)
                    .setTitle(mUrl.getHost())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Inflate the prompt layout to retrieve some string from the user
        LayoutInflater factory = LayoutInflater.from(mainActivity);
        // Inflating with the WebView as parent but not attaching gives the view correct layout
        // parameters before it goes into the dialog.
        final View v = factory.inflate(R.layout.dialog_javascript_prompt, view, false);

        // Set the prompt message
        TextView messageView = v.findViewById(R.id.prompt_message_text);

        messageView.setText(message);

        // Set the default value of the prompt field
        EditText promptEdit = v.findViewById(R.id.prompt_input_field);

        promptEdit.setText(defaultValue);

        // Display the prompt to the user with a positive button to confirm
        // the prompt and a negative button to cancel and a cancel listener
        try {
            new AlertDialog.Builder(mainActivity)
                    .setView(v)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                EditText promptEdit1 = v.findViewById(R.id.prompt_input_field);
                                String value = promptEdit1.getText().toString();

                                // The text in the field when OK is pressed, not the default value,
                                // is returned to the page's prompt call.
                                result.confirm(value);
                            })
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The frame is shown on every update, so it reappears whenever a new load starts.
        mainActivity.progressFrame.setVisibility(View.VISIBLE);
        mainActivity.progressBar.setProgress(newProgress);

        // At 100 the load is complete: the menu icon switches back to refresh and the progress
        // frame is hidden.
        if (newProgress == 100) {
            if (mainActivity.refreshItem != null) {
                mainActivity.refreshItem.setIcon(ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.baseline_refresh_white_24, mainActivity.getTheme()));
            }

            mainActivity.progressFrame.setVisibility(View.GONE);
        }
        else {
            // refreshItem is null until Main's menu exists, so the icon change is skipped for
            // progress arriving before then.
            if (mainActivity.refreshItem != null) {
                mainActivity.refreshItem.setIcon(ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.baseline_close_white_24, mainActivity.getTheme()));
            }
        }
    }
}
