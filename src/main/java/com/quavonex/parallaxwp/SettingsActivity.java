/*
 * Shows the wallpaper's preference screen from its XML resource. First, if no libGDX file handler
 * has been set, it installs one backed by the app's assets.
 */
package com.quavonex.parallaxwp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.quavonex.lwp.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WallpaperPreference reads info.json through Gdx.files, which only a running wallpaper engine sets
        if (Gdx.files == null) {
            Gdx.files = new AndroidFiles(getAssets(), this);
        }
        addPreferencesFromResource(R.xml.preferences);
    }
}
