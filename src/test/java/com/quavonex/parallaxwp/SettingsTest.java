/*
 * Robolectric tests of the settings activity. They check that the wallpaper chooser lists the
 * built-in wallpaper plus installed folders that have info.json, and stores the chosen folder.
 * They check that a seek bar preference is saved only through the positive button. They check that
 * the light colour is saved as RGBA and reaches a running wallpaper listener, and that the neutral
 * button restores white. The helpers open a preference's dialog by clicking its row, press dialog
 * buttons, and idle the main looper after each so the dialog and its effects are in place.
 */
package com.quavonex.parallaxwp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.quavonex.lwp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SettingsActivity activity;

    private void start() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
    }

    // taps the preference of that key in the settings list and returns the dialog it opens
    @SuppressWarnings("deprecation")
    private AlertDialog open(String key) {
        // Clicks every row whose preference key matches. If none matches, the returned dialog is
        // whichever alert dialog opened last, possibly from an earlier call.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies the stub forest-night files, resolved relative to the working directory, into the
     * storage folder for key. thumb.jpg is skipped unless withThumb is set. info.json is then
     * rewritten with "Forest Night" replaced by name. Files.copy throws if a target file already
     * exists, so each key can be installed only once per run.
     */
    private static void install(String key, String name, boolean withThumb) throws IOException {
        File from = new File("stubs/wallpapers/forest-night");
        File to = Utils.getWpStorageDirectory(RuntimeEnvironment.getApplication(), key);
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (withThumb || !f.getName().equals("thumb.jpg")) {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
        File info = new File(to, "info.json");
        // The file is read and written as UTF-8 so that non-ASCII names survive the replacement.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath()), "UTF-8").replace("Forest Night", name).getBytes("UTF-8"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the thumbnails for real
    public void choosingAWallpaperListsTheBuiltInAndInstalledOnesAndStoresItsFolder() throws Exception {
        install("forest-night", "Forest Night", true);
        install("no-thumb", "No Thumb", false);
        // A folder without info.json is not listed, so the expected count of 3 is the built-in
        // Autumn plus the two installed folders.
        Utils.getWpStorageDirectory(RuntimeEnvironment.getApplication(), "no-info").mkdirs(); // left out of the list
        Gdx.files = null;
        start();
        AlertDialog dialog = open("pref_wallpaper");
        ListView choices = dialog.getListView();
        ListAdapter adapter = choices.getAdapter();
        assertEquals(3, adapter.getCount());
        View autumn = adapter.getView(0, null, choices);
        assertEquals("Autumn", text(autumn, android.R.id.text1));
        assertEquals("Leaves falling on a quiet autumn forest.", text(autumn, android.R.id.text2));
        int forest = -1;
        // Rows 1 and 2 are the installed folders in either order. The one titled "Forest Night"
        // must have a decoded thumbnail bitmap, and the copy without thumb.jpg must have none.
        // forest records the position of the first one for the click.
        for (int i = 1; i < 3; i++) {
            View row = adapter.getView(i, null, choices);
            assertEquals("Pines under a starry sky.", text(row, android.R.id.text2));
            boolean withThumb = text(row, android.R.id.text1).equals("Forest Night");
            forest = withThumb ? i : forest;
            assertEquals(withThumb, ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap() != null);
        }

        // Choosing an installed row stores an "external:" value with the folder under /wallpapers.
        choices.performItemClick(adapter.getView(forest, null, choices), forest, forest);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("external:/wallpapers/forest-night", prefs.getString("pref_wallpaper", null));
    }

    @Test
    public void aSeekBarStoresProgressTimesStepPlusMinUnlessCancelled() {
        start();
        // Progress 3 is saved as 20, through the seek bar's step and minimum. The second dialog
        // moves the bar to 5 but is cancelled, so 20 remains.
        AlertDialog dialog = open("pref_smooth");
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, prefs.getInt("pref_smooth", -1));

        dialog = open("pref_smooth");
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(5);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(20, prefs.getInt("pref_smooth", -1));
    }

    @Test
    public void theLightColourIsStoredAsRgbaAndReachesTheRunningWallpaper() throws Exception {
        // The wallpaper listener is created before the settings activity. Its create() registers
        // it for preference changes, so saving a colour re-applies its settings.
        GdxSupport.setUp(RuntimeEnvironment.getApplication());
        WallPaperService.ParallaxWallpaperListener wallpaper = new WallPaperService.ParallaxWallpaperListener(RuntimeEnvironment.getApplication());
        wallpaper.create();
        start();

        AlertDialog dialog = open("pref_light_color");
        ((ColorPicker) dialog.findViewById(R.id.picker)).setColor(Color.rgb(255, 0, 0));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Pure red is saved as "255;0;0;255". The listener passes the first three parts on, so the
        // ambient light's green is 0.
        assertEquals("255;0;0;255", prefs.getString("pref_light_color", null));
        Environment environment = GdxSupport.field(wallpaper, "environment");
        ColorAttribute light = (ColorAttribute) environment.get(ColorAttribute.AmbientLight);
        assertEquals(0, light.color.g, 0.001f);

        // The neutral button restores "255;255;255;255", and the same light attribute then reads
        // green 1.
        press(open("pref_light_color"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("255;255;255;255", prefs.getString("pref_light_color", null));
        assertEquals(1, light.color.g, 0.001f);
    }
}
