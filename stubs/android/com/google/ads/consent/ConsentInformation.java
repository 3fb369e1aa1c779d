/*
 * Stand-in for the ads consent SDK (com.google.ads.consent), which the registry does not serve:
 * an ad service, not rebuilt. There is no consent server: the location counts as unknown (so
 * consent is asked), the provider list is empty, and the status is the one last set on this
 * device, kept in its own preferences file. Answers come on the main thread.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation(context);
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status, String source) {
        store.edit().putString("status", status.name()).apply();
    }
}
