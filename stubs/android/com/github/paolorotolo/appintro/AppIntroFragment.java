/*
 * Stand-in for AppIntro's slide (com.github.paolorotolo.appintro), on androidx: a title, an image
 * and a description on a coloured background. The typeface names are not used.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface, CharSequence description,
                                               String descTypeface, int imageDrawable, int bgColor, int titleColor, int descColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("image", imageDrawable);
        args.putInt("bgColor", bgColor);
        args.putInt("titleColor", titleColor);
        args.putInt("descColor", descColor);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(args.getInt("bgColor"));
        TextView title = new TextView(getContext());
        title.setText(args.getCharSequence("title"));
        title.setTextColor(args.getInt("titleColor"));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("image"));
        TextView description = new TextView(getContext());
        description.setText(args.getCharSequence("description"));
        description.setTextColor(args.getInt("descColor"));
        description.setGravity(Gravity.CENTER);
        layout.addView(title);
        layout.addView(image);
        layout.addView(description);
        return layout;
    }
}
