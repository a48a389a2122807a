/*
 * Shows FragmentSettings, created with false, as the whole content of the screen.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.os.Bundle;
import android.view.Window;

import com.garvenor.android.vlcremote_us.Fragments.FragmentSettings;

/**
 * The settings opened from the computer list, without a computer's name above them.
 */
public class ActivitySettings extends ActivitySuper {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // After recreation the fragment manager restores the fragment by itself, so adding it only
        // when there is no saved state avoids a second copy on top of the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FragmentSettings.newInstance(false))
                    .commit();
        }
    }
}
