/*
 * Stand-in for AppIntro (com.github.paolorotolo.appintro): the served 4.1.0 is built on the
 * pre-androidx support library and cannot host androidx fragments. A plain androidx version with
 * only the members the app calls: slides shown one at a time above a bar with Skip and Next/Done.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * AppIntro's pager lets the user swipe between slides and shows page dots, but this stub has
 * neither, so slides change only through the Next button.
 */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = 0;
    private int containerId;
    private LinearLayout bar;
    private View separator;
    private Button skipButton, nextButton;
    private boolean vibrate = false;
    private int vibrateIntensity = 20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        bar = new LinearLayout(this);
        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(v -> { buzz(); onSkipPressed(slides.get(current)); });
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> next());
        bar.addView(skipButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(nextButton);
        root.addView(bar);
        setContentView(root);
    }

    private void next() {
        buzz();
        if (current == slides.size() - 1) {
            onDonePressed(slides.get(current));
            return;
        }
        Fragment old = slides.get(current);
        show(current + 1);
        onSlideChanged(old, slides.get(current));
    }

    private void show(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(index)).commitNow();
        nextButton.setText(index == slides.size() - 1 ? "Done" : "Next");
    }

    private void buzz() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrate && vibrator != null) vibrator.vibrate(vibrateIntensity);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) {
            current = 0;
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
        } else {
            nextButton.setText("Next");
        }
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
        skipButton.setTextColor(Color.WHITE);
        nextButton.setTextColor(Color.WHITE);
        skipButton.setBackgroundColor(color);
        nextButton.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressButtonEnabled(boolean enabled) {
        nextButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibrateIntensity(int intensity) {
        this.vibrateIntensity = intensity;
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
