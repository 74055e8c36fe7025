/*
 * Shows the preferences from the settings XML inside a frame layout that adds a toolbar whose back
 * arrow closes the screen. The setContentView override wraps each requested layout in that frame
 * and keeps the toolbar in mActionBar, and screen tracking starts and stops with the activity.
 */
package com.taldevik.script.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taldevik.script.R;
import com.google.analytics.tracking.android.EasyTracker;

public class ScriptPreferencesActivity extends PreferenceActivity {

    private Toolbar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Relies on the setContentView override having already assigned mActionBar while
        // super.onCreate set the content view.
        mActionBar.setTitle(getTitle());
    }

    @Override public void setContentView(int layoutResID) {

        // The throwaway LinearLayout only supplies layout parameters for the inflated root; with
        // attachToRoot false the frame is not added to it.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.script_settings_activity, new LinearLayout(this), false);

        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScriptPreferencesActivity.this.finish();
            }
        });

        mActionBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        ViewGroup contentWrapper =
                (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        // The requested layout is attached inside content_wrapper, and the whole frame then
        // becomes the window content.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        getWindow().setContentView(contentView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
