/*
 * Each test starts one entry point in Robolectric and prints what it shows, rather than asserting.
 * mainActivity lists the cells of the remote list tabs, and can open a wallpaper's details and tap
 * one of its buttons. settingsActivity prints the preference count, the wallpaper choices and the
 * stored settings. wallpaper feeds the wallpaper listener accelerometer events and a scroll
 * offset, then prints the camera and layer positions. System properties steer the taps, the tilt
 * and the offset.
 */
package com.quavonex.parallaxwp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.quavonex.lwp.R;
import com.quavonex.parallaxwp.fragments.RemoteWallpaperListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

// The README's starts: each runs an entry point of the app in Robolectric and prints what it shows.
// The web service is reached through -Dhttp.proxyHost and -Dhttp.proxyPort.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Advances the paused main looper clock in 16 ms steps until the given wall-clock time has
     * passed, letting background work run in real time meanwhile. Because frames follow only the
     * looper clock, the number of simulated frames depends on how fast each step returns.
     */
    private static void run(long millis) {
        ShadowChoreographer.setPaused(true);
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Collects the text of every TextView under the view, depth first, each followed by " | ". A
     * view that is neither a TextView nor a ViewGroup contributes "", because the loop condition
     * fails at once.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    // -Dopen=N taps the Nth cell of the recent tab, -Dtap=btn_right|btn_left then taps a button of its details
    @Test
    public void mainActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RemoteWallpaperListFragment && f.getView() != null) {
                System.out.println("== " + f.getClass().getSimpleName() + " " + f.getArguments());
                RecyclerView grid = (RecyclerView) f.getView().findViewById(R.id.gridview);
                // Cells that are not laid out have no view holder and print with an empty
                // description.
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
                    RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(i);
                    System.out.println(i + ": " + (cell == null ? "" : cell.itemView.getClass().getSimpleName() + " " + texts(cell.itemView)));
                }
            }
        }
        if (System.getProperty("open") != null) {
            // Fragment index 1 is taken to be the recent tab, as the -Dopen comment assumes.
            Fragment recent = activity.getSupportFragmentManager().getFragments().get(1);
            ((RecyclerView) recent.getView().findViewById(R.id.gridview))
                    .findViewHolderForAdapterPosition(Integer.getInteger("open")).itemView.performClick();
            run(3000);
            View details = activity.getSupportFragmentManager().findFragmentByTag("parallax-details").getView();
            System.out.println("== details: " + texts(details));
            if (System.getProperty("tap") != null) {
                // The -Dtap name is resolved through reflection on R.id. For example, "btn_right"
                // gives the value of R.id.btn_right. An unknown name throws NoSuchFieldException.
                details.findViewById(R.id.class.getField(System.getProperty("tap")).getInt(null)).performClick();
                run(5000);
                System.out.println("== after " + System.getProperty("tap") + ": " + texts(details));
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        System.out.println("== settings: " + PreferenceManager.getDefaultSharedPreferences(activity).getAll());
        // The storage directory for key "" is the parent of the installed wallpaper folders, so
        // its listing shows what is installed.
        System.out.println("== installed: " + Arrays.toString(Utils.getWpStorageDirectory(activity, "").listFiles()));
    }

    @Test
    public void settingsActivity() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        System.out.println("== settings list: " + activity.getListView().getAdapter().getCount() + " preferences");
        System.out.println("== wallpapers: " + Arrays.toString(((android.preference.ListPreference) activity.findPreference("pref_wallpaper")).getEntryValues()));
        System.out.println("== settings: " + PreferenceManager.getDefaultSharedPreferences(activity).getAll());
    }

    // -Dtilt=x,y,z is the accelerometer reading after 10 flat frames, -Doffset=PIXELS the home screen scroll
    @Test
    public void wallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GdxSupport.setUp(context);
        WallPaperService.ParallaxWallpaperListener listener = new WallPaperService.ParallaxWallpaperListener(context);
        listener.create();
        listener.resize(1080, 1920);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without -Dtilt the reading is 4,0,9. Fewer than three parts throws when frame 10 parses
        // them.
        String[] tilt = System.getProperty("tilt", "4,0,9").split(",");
        for (int frame = 0; frame < 40; frame++) {
            // The first 10 of the 40 frames send a flat reading with gravity on z. The last 30
            // send the chosen tilt. Each event is delivered to the sensor listeners before that
            // frame renders.
            float[] values = frame < 10 ? new float[]{0, 0, 9.8f} : new float[]{Float.parseFloat(tilt[0]), Float.parseFloat(tilt[1]), Float.parseFloat(tilt[2])};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
            listener.render();
        }
        // The scroll is applied after all 40 frames, with -Doffset defaulting to 0 pixels,
        // followed by one more render.
        listener.offsetChange(0, 0, 0, 0, Integer.getInteger("offset", 0), 0);
        listener.render();
        // The camera and the layer instances are private scene state, so they are read by field
        // name through reflection.
        PerspectiveCamera cam = GdxSupport.field(listener, "cam");
        System.out.println("== camera " + cam.position);
        Array<ModelInstance> layers = GdxSupport.field(listener, "instances");
        for (ModelInstance layer : layers) {
            System.out.println("== layer " + layer.transform.getTranslation(new Vector3()));
        }
    }
}
