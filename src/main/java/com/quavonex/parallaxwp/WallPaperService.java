/*
 * Runs the parallax scene as an Android live wallpaper. The service builds a libGDX application
 * whose listener is a Test3dParallax scene. That scene is fed tilt by an accelerometer-only
 * orientation provider and configured from the default shared preferences. Construction loads the
 * stored wallpaper and attaches the provider. create() applies every setting, subscribes to
 * preference changes and starts the provider. resume() and pause() start and stop the provider.
 * dispose() unsubscribes. Home screen scrolling reaches the scene only as a horizontal pixel
 * offset for the camera.
 */
package com.quavonex.parallaxwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.quavonex.parallaxwp.core.Test3dParallax;
import com.quavonex.parallaxwp.orientation.orientationProvider.AccelerometerOnlyProvider;
import com.quavonex.parallaxwp.orientation.orientationProvider.OrientationProvider;

public class WallPaperService extends AndroidLiveWallpaperService {

    public static final String DEFAULT_WALLPAPER = "internal:data-autumn";

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // libGDX's own accelerometer and compass input are switched off. Tilt reaches the scene
        // only through the provider that the listener builds on the SensorManager.
        config.useAccelerometer = false;
        config.useCompass = false;
        // The listener receives the service itself as its Context, for both the preferences and
        // the sensor service.
        initialize(new ParallaxWallpaperListener(this), config);
    }

    /**
     * Connects wallpaper callbacks and preference changes to the scene it extends. It owns the
     * preferences handle and the orientation provider for the lifetime of the engine.
     */
    public static class ParallaxWallpaperListener extends Test3dParallax
            implements AndroidWallpaperListener, SharedPreferences.OnSharedPreferenceChangeListener {

        private final SharedPreferences prefs;
        private final OrientationProvider provider;

        public ParallaxWallpaperListener(Context context) {
            // The stored wallpaper key is read here, inside the super call, because no field may
            // be used before super() returns. When nothing is stored, the built-in
            // DEFAULT_WALLPAPER is used.
            super(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_wallpaper", DEFAULT_WALLPAPER));
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            provider = new AccelerometerOnlyProvider((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
            setOrientationProvider(provider);
        }

        @Override
        public void create() {
            super.create();
            // Settings are applied after super.create(), and the change listener is registered
            // only after that. So every later change re-applies settings on a scene that has
            // already been created.
            applySettings();
            prefs.registerOnSharedPreferenceChangeListener(this);
            // libGDX skips resume() when the wallpaper is first shown
            provider.start();
        }

        /**
         * Pushes every stored preference into the scene, using the listed default for any key that
         * is missing. The roll and pitch levels default to 5, and the smoothing defaults to 35.
         * Each inversion flag becomes a multiplier: true gives -1, false gives 1. Blur defaults to
         * off, with radius 3 and 1 iteration.
         */
        private void applySettings() {
            setNewDirectory(prefs.getString("pref_wallpaper", DEFAULT_WALLPAPER));
            setRollAndPitchLevel(prefs.getInt("pref_roll_level", 5), prefs.getInt("pref_pitch_level", 5));
            setInvertLayerSpeed(prefs.getBoolean("pref_invert_layer_speed", false));
            setPitchInversion(prefs.getBoolean("pref_invert_pitch", false) ? -1 : 1);
            setRollInversion(prefs.getBoolean("pref_invert_roll", false) ? -1 : 1);
            setUseBlurEffect(prefs.getBoolean("pref_blur", false), prefs.getInt("pref_blur_radius", 3), prefs.getInt("pref_blur_iterations", 1));
            // The colour is stored as "r;g;b;a", and only the first three parts are parsed, so
            // alpha is ignored. For example, "255;0;0;255" gives setLightColor(255, 0, 0). A value
            // with fewer than three parts, or with a non-numeric part, throws while settings are
            // applied.
            String[] color = prefs.getString("pref_light_color", "255;255;255;255").split(";");
            setLightColor(Integer.parseInt(color[0]), Integer.parseInt(color[1]), Integer.parseInt(color[2]));
            enableHUD(prefs.getBoolean("pref_hud", false));
            // The smoothing is stored as a whole percentage and passed on as a fraction. The
            // default 35 becomes 0.35f, and a stored 20 becomes 0.2f.
            setProviderSmoothFactor(prefs.getInt("pref_smooth", 35) / 100f);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The changed key is ignored. Any change re-applies all settings, including
            // setNewDirectory with the current wallpaper.
            applySettings();
        }

        @Override
        public void resume() {
            super.resume();
            // The provider is started on every resume and stopped on every pause, so tilt is read
            // only while the wallpaper is visible.
            provider.start();
            // The camera is bumped with the stored "pref_augmented" flag, which defaults to false.
            bumpCameraPosition(0, prefs.getBoolean("pref_augmented", false));
        }

        @Override
        public void pause() {
            super.pause();
            provider.stop();
        }

        @Override
        public void dispose() {
            // The listener is unregistered before the scene is disposed, so a preference change
            // cannot reach applySettings on a disposed scene.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.dispose();
        }

        @Override
        public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only the pixel offset of the home screen scroll is used. The fractional offsets, the
            // steps and the vertical offset are ignored.
            moveCameraX(xPixelOffset);
        }

        @Override
        public void previewStateChange(boolean isPreview) {
        }

        @Override
        public void iconDropped(int x, int y) {
        }
    }
}
