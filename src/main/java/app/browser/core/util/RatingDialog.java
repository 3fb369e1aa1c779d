/*
 * Shows a rating prompt only on every Builder.session-th call to show(), counting calls in private
 * SharedPreferences, and then routes the user's stars: a rating at or above the threshold launches
 * the store URL, a lower one opens a feedback form whose text goes to formSubmitListener. Builder
 * is a bag of public fields read while show() runs, so every text, colour and listener must be
 * filled in before then. Rating, or pressing the negative button, writes a flag that makes each
 * later show() return at once.
 */
package app.browser.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.cast.ProgressMonitor.Callbacks.ProgressListener;

/**
 * Asks for a rating once every "session" starts: a rating at or above the threshold opens the
 * store page, a lower one asks for written feedback. "Never" stops it for good.
 */
public class RatingDialog {
    public final Context context;
    public final Builder builder;
    /**
     * Holds the "session" counter and the "never" flag; the file name is fixed, so every
     * RatingDialog instance shares one counter and one flag.
     */
    public final SharedPreferences store;

    public RatingDialog(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
        this.store = context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
    }

    public void show() {
        if (store.getBoolean("never", false)) {
            return;
        }
        // Counts this call. With session 3, the first two calls store 1 and 2 and return, and the
        // third reaches 3 and shows the dialog; with the default of 1 the dialog shows on every
        // call.
        int count = store.getInt("session", 0) + 1;
        if (count < builder.session) {
            store.edit().putInt("session", count).apply();
            return;
        }
        // The counter is reset before the user reacts, so a dialog dismissed without a choice
        // still uses up this turn.
        store.edit().putInt("session", 0).apply();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, not dp, so this spacing changes with screen density.
        layout.setPadding(48, 32, 48, 0);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(18);
        title.setTextColor(ContextCompat.getColor(context, builder.titleTextColor));
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, builder.ratingBarColor)));
        layout.addView(title);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The positive button has no listener and only dismisses; the negative button stores
        // "never" so the prompt does not come back.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(builder.positiveButtonText, null)
                .setNegativeButton(builder.negativeButtonText, (d, which) -> store.edit().putBoolean("never", true).apply())
                .create();
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Ignores changes made from code; only a user's touch decides the outcome.
            if (!fromUser) {
                return;
            }
            dialog.dismiss();
            // Any user rating stops later prompts, whichever branch follows.
            store.edit().putBoolean("never", true).apply();
            // With threshold 4, a rating of 4 or 5 opens the store and 3 or below opens the form.
            boolean cleared = rating >= builder.threshold;
            // Called for every user rating, with cleared telling which branch follows; it is
            // called unconditionally, so it must be set before show().
            builder.thresholdClearedListener.onProgress(rating, cleared);
            if (cleared) {
                openStore();
            } else {
                showForm();
            }
        });
        dialog.show();
        // getButton only returns the buttons once the dialog has been shown, so the colours are
        // applied after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, builder.positiveButtonTextColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, builder.negativeButtonTextColor));
    }

    private void openStore() {
        try {
            // If no app can open the URL, the exception is only printed and the user sees nothing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.playstoreUrl)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showForm() {
        EditText feedback = new EditText(context);
        feedback.setHint(builder.formHint);
        new AlertDialog.Builder(context)
                .setTitle(builder.formTitle)
                .setView(feedback)
                .setPositiveButton(builder.formSubmitText, (d, which) -> {
                    String text = feedback.getText().toString().trim();
                    // Blank or whitespace-only feedback is dropped without calling the listener.
                    if (!text.isEmpty()) {
                        builder.formSubmitListener.onFormSubmitted(text);
                    }
                })
                .setNegativeButton(builder.formCancelText, null)
                .show();
    }

    public static class Builder {
        public interface FormSubmitListener {
            void onFormSubmitted(String feedback);
        }

        public Context context;
        /**
         * The number of show() calls per display; 1 or less shows the prompt on every call.
         */
        public int session = 1;
        /**
         * The lowest rating that opens the store; the default of 1 lets every star rating through.
         */
        public float threshold = 1;
        public String title, positiveButtonText, negativeButtonText, formTitle, formHint, formSubmitText, formCancelText, playstoreUrl;
        /**
         * Colour resource ids, resolved through ContextCompat when the dialog is built, so each
         * one must name a colour resource.
         */
        public int titleTextColor, positiveButtonTextColor, negativeButtonTextColor, ratingBarColor;
        public ProgressListener thresholdClearedListener;
        public FormSubmitListener formSubmitListener;

        public Builder(Context context) {
            this.context = context;
        }
    }
}
