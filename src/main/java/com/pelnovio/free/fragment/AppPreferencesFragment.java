/*
 * Settings screen stored in the "DB" shared preferences file, with three switches given
 * code-driven behaviour. The auto-stop switch mirrors whether READ_PHONE_STATE is granted, and
 * tapping it requests that permission. The personalized-ads switch is driven by the Google consent
 * SDK and opens a consent form when tapped. The dark-theme switch shows a toast when changed.
 * PreferenceFragmentCompat calls onCreatePreferences from its own onCreate, so the findPreference
 * calls after super.onCreate find the inflated switches. onResume re-checks the permission so the
 * switch reflects a grant made while the screen was away.
 */
package com.pelnovio.free.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.cast.ui.PreferenceMessageHandler;
import app.cast.UrlUtils;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pelnovio.free.R;

public class AppPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Hears that the consent form has closed.
     */
    public interface PreferencesHandler {
        boolean handlePreferenceMessage(Message message);
    }

    /**
     * Stays null unless a non-empty publisher ID is found and the layout has a "PersonalizeAds"
     * preference.
     */
    public SwitchPreferenceCompat personalizeAdsPreference;
    public ConsentInformation consentInformation;
    /**
     * onResume uses this without a null check, so the preference XML must define an "AutoStop"
     * switch.
     */
    public SwitchPreferenceCompat autoStopPreference;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The permission may have changed since onCreate, through the request below or through
            // system settings. The switch is visible and unchecked only while the permission is
            // missing; once granted, it is checked and hidden.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                autoStopPreference.setChecked(false);
                autoStopPreference.setVisible(true);
            } else {
                autoStopPreference.setChecked(true);
                autoStopPreference.setVisible(false);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // This must run before setPreferencesFromResource so the switches read and write "DB"
        // rather than the default preferences file.
        getPreferenceManager().setSharedPreferencesName("DB");
        setPreferencesFromResource(R.xml.fragment_apppreferences, rootKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences sharedPreferencesDefault = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);

            //Set Auto Stop Preference
            autoStopPreference = (SwitchPreferenceCompat) findPreference("AutoStop");
            if (autoStopPreference != null) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    autoStopPreference.setChecked(false);
                    autoStopPreference.setVisible(true);
                } else {
                    autoStopPreference.setChecked(true);
                    autoStopPreference.setVisible(false);
                }

                // Returning false means a tap never stores a value itself, so the checked state
                // always follows the permission. When the permission is missing, it is requested
                // with request code 1, and onResume shows the outcome.
                autoStopPreference.setOnPreferenceChangeListener((preference, newValue1) -> {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.READ_PHONE_STATE},1);
                        autoStopPreference.setChecked(false);
                        autoStopPreference.setVisible(true);
                    } else {
                        autoStopPreference.setChecked(true);
                        autoStopPreference.setVisible(false);
                    }
                    return false;
                });
            }

            // Falls back to the string resource when no "AdMobPublisherId" is stored. It is
            // wrapped in an array because requestConsentInfoUpdate takes an array of IDs.
            String[] publisherIds = {sharedPreferencesDefault.getString("AdMobPublisherId",getString(R.string.admob_publisherid))};
            // With an empty ID, the personalize switch keeps its XML state and consentInformation
            // stays null.
            if (publisherIds[0] != null && !publisherIds[0].equals("")) {
                //Set Admob Personalize Ads Preference
                personalizeAdsPreference = (SwitchPreferenceCompat) findPreference("PersonalizeAds");
                if (personalizeAdsPreference != null) {
                    // The consent request completes asynchronously, and the switch is updated only
                    // inside the listener.
                    consentInformation = ConsentInformation.getInstance(activity);
                    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // User's consent status successfully updated.
                            if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN) {
                                // Only NON_PERSONALIZED and PERSONALIZED set the check state; any
                                // other status leaves it unchanged.
                                switch (consentStatus) {
                                    case NON_PERSONALIZED: {
                                        personalizeAdsPreference.setChecked(false);
                                        break;
                                    }
                                    case PERSONALIZED: {
                                        personalizeAdsPreference.setChecked(true);
                                        break;
                                    }
                                }

                                // The switch is shown only when the location is in the EEA or unknown and the status is known;
                                // otherwise it is hidden and unchecked.
                                personalizeAdsPreference.setVisible(true);
                                // Returning false leaves the check state to handleConsentMessage,
                                // which runs after the form reports back. Inside this lambda,
                                // "this" is the anonymous consent listener, so its
                                // handleConsentMessage is the callback.
                                personalizeAdsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                                            UrlUtils.showConsentForm(activity, consentInformation.getAdProviders(), consentInformation, new PreferenceMessageHandler(this::handleConsentMessage));
                                            return false;
                                        }
                                );
                            } else {
                                personalizeAdsPreference.setChecked(false);
                                personalizeAdsPreference.setVisible(false);
                            }
                        }

                        // Re-reads the stored consent status rather than using the message
                        // contents, then sets the switch the same way as the update path.
                        public boolean handleConsentMessage(Message message) {
                            switch (consentInformation.getConsentStatus()) {
                                case NON_PERSONALIZED: {
                                    personalizeAdsPreference.setChecked(false);
                                    break;
                                }
                                case PERSONALIZED: {
                                    personalizeAdsPreference.setChecked(true);
                                    break;
                                }
                            }

                            return false;
                        }

                        // On failure the switch keeps whatever state and visibility the XML gave
                        // it.
                        @Override
                        public void onFailedToUpdateConsentInfo(String s) {
                        }
                    });
                }
            }


            //Set Use Dark Theme Preference
            SwitchPreferenceCompat darkThemePreference = findPreference("UseDarkTheme");
            if (darkThemePreference != null) {
                // Returning true lets the new value be saved to "DB".
                darkThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    Toast.makeText(activity, getString(R.string.preferences_AppSettings_UseDarkTheme_Message), Toast.LENGTH_SHORT).show();
                    return true;
                });
            }
        }

    }
}
