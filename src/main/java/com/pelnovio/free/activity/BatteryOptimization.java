/*
 * Five-slide walkthrough that guides the user to exempt the app from battery optimization.
 * Pressing Done on API 23 or later either finishes at once, when bn.isIgnoringBatteryOptimizations
 * returns true, or opens the system battery-optimization settings list. If that list cannot be
 * started, it shows an error dialog whose OK button finishes the activity. Each onResume,
 * including the one right after onCreate and the return from settings, shows a congratulations
 * dialog that finishes on OK when the same check is true.
 */
package com.pelnovio.free.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import b.d.b.c.i.a.bn;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.pelnovio.free.R;

public class BatteryOptimization extends AppIntro {

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        bn.setUpWindow(true, getWindow());

		ActionBar actionbar = getSupportActionBar();
		// getSupportActionBar returns null when the theme supplies no action bar, so elevation and
		// hiding apply only when one exists.
		if(actionbar != null) {
			actionbar.setElevation(0);
			actionbar.hide();
		}

		// All five slides share one pattern: "NORMAL" typeface names, a step drawable, a
		// colorPrimaryDark background and two white colors.
		addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step1_Title), "NORMAL",
			getString(R.string.batteryoptimizations_Step1_Message), "NORMAL",
			R.drawable.bo_step1,
			ContextCompat.getColor(this, R.color.colorPrimaryDark),
			ContextCompat.getColor(this, R.color.colorWhite),
			ContextCompat.getColor(this, R.color.colorWhite))
		);

		addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step2_Title), "NORMAL",
			getString(R.string.batteryoptimizations_Step2_Message), "NORMAL",
			R.drawable.bo_step2,
			ContextCompat.getColor(this, R.color.colorPrimaryDark),
			ContextCompat.getColor(this, R.color.colorWhite),
			ContextCompat.getColor(this, R.color.colorWhite))
		);

		addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step3_Title), "NORMAL",
			getString(R.string.batteryoptimizations_Step3_Message), "NORMAL",
			R.drawable.bo_step3,
			ContextCompat.getColor(this, R.color.colorPrimaryDark),
			ContextCompat.getColor(this, R.color.colorWhite),
			ContextCompat.getColor(this, R.color.colorWhite))
		);

		addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step4_Title), "NORMAL",
			getString(R.string.batteryoptimizations_Step4_Message), "NORMAL",
			R.drawable.bo_step4,
			ContextCompat.getColor(this, R.color.colorPrimaryDark),
			ContextCompat.getColor(this, R.color.colorWhite),
			ContextCompat.getColor(this, R.color.colorWhite))
		);

		// The fifth message is a format string that takes app_name as its argument.
		addSlide(AppIntroFragment.newInstance(getString(R.string.batteryoptimizations_Step5_Title), "NORMAL",
			getString(R.string.batteryoptimizations_Step5_Message, getString(R.string.app_name)), "NORMAL",
			R.drawable.bo_step5,
			ContextCompat.getColor(this, R.color.colorPrimaryDark),
			ContextCompat.getColor(this, R.color.colorWhite),
			ContextCompat.getColor(this, R.color.colorWhite))
		);

		// The bottom bar and separator reuse the slides' background and text colors.
		setBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		setSeparatorColor(ContextCompat.getColor(this, R.color.colorWhite));

		// The skip button is hidden and the progress button is shown, so the user advances slide
		// by slide toward Done.
		showSkipButton(false);
		setProgressButtonEnabled(true);

		setVibrate(true);
		setVibrateIntensity(30);
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);

		// Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists from API 23 (M). On older
		// versions, Done does nothing beyond the base class call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean whiteListing = bn.isIgnoringBatteryOptimizations(this);
			// When bn.isIgnoringBatteryOptimizations is true no settings page is needed and the screen closes.
			if(whiteListing) {
				finish();
			}
			else {
				// startActivity throws ActivityNotFoundException when no activity handles the
				// action. The broad catch covers that case.
				try {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					startActivity(intent);
				}
				catch(Exception e) {
					// OK on the error dialog closes the screen, so a failed settings launch still
					// ends the flow.
					DialogInterface.OnClickListener finishConfirmAlertOnClickListener = (dialog, which) -> finish();

					bn.showDialog(this, getString(R.string.batteryoptimizations_Error_Title),
						getString(R.string.batteryoptimizations_Error_Message), getString(android.R.string.ok),
						finishConfirmAlertOnClickListener, null, null);
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onResume also runs right after onCreate and on return from settings, so the dialog
		// appears whenever bn.isIgnoringBatteryOptimizations is true, including on first launch.
		boolean whiteListing = bn.isIgnoringBatteryOptimizations(this);
		if(whiteListing) {
			DialogInterface.OnClickListener finishConfirmAlertOnClickListener = (dialog, which) -> finish();

			bn.showDialog(this, getString(R.string.batteryoptimizations_Congratulations_Title),
				getString(R.string.batteryoptimizations_Congratulations_Message), getString(android.R.string.ok),
				finishConfirmAlertOnClickListener, null, null);
		}
	}

	/**
	 * Forwards to the base class unchanged.
	 */
	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
	}

	/**
	 * Forwards to the base class unchanged.
	 */
	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
		super.onSlideChanged(oldFragment, newFragment);
	}
}
