/*
 * Robolectric tests that run the wallpaper's render listener off a device and check what it draws.
 * Each test builds a listener as start() does, then drives it with accelerometer events,
 * home-screen offsets, pause and resume, or preference edits. After that it renders again and
 * reads the listener's private state (instances, cam, perfectCamZPosition, environment) through
 * GdxSupport.field. setUp runs before every test, so GdxSupport is set up before any listener
 * exists. Preferences are edited through the same default store the listener's context uses, and a
 * commit followed by a render is how each test hands a change to the listener.
 */
package com.quavonex.parallaxwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The application context feeds both the preference store below and every listener built
        // by start(), so edits made here are the ones the listener sees.
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        GdxSupport.setUp(context);
    }

    // the listener as WallPaperService builds it, created, sized and shown as the GL thread does (no resume at first)
    private WallPaperService.ParallaxWallpaperListener start() {
        WallPaperService.ParallaxWallpaperListener listener = new WallPaperService.ParallaxWallpaperListener(context);
        listener.create();
        // 1080x1920 is the screen size the later assertions rely on, for example viewportWidth
        // 1080 and a camera x of -540 at half that width.
        listener.resize(1080, 1920);
        listener.render();
        return listener;
    }

    /**
     * Returns the translation of layer index; the default wallpaper has three, so valid indices
     * here are 0 to 2.
     */
    private static Vector3 layer(Object listener, int index) throws ReflectiveOperationException {
        Array<ModelInstance> instances = GdxSupport.field(listener, "instances");
        return instances.get(index).transform.getTranslation(new Vector3());
    }

    /**
     * Each frame sends the same accelerometer reading (x, y, z in m/s², with z about 9.8 for a
     * phone lying flat) and renders once, so layer positions read afterwards reflect that many
     * renders of one reading.
     */
    private static void tilt(float x, float y, float z, Object listener, int frames) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < frames; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, y, z}).build());
            ((WallPaperService.ParallaxWallpaperListener) listener).render();
        }
    }

    @Test(timeout = 60000)
    public void drawsTheChosenWallpaperWithTheCameraFittedToTheFirstLayer() throws Exception {
        WallPaperService.ParallaxWallpaperListener listener = start();

        Array<ModelInstance> instances = GdxSupport.field(listener, "instances");
        assertEquals(3, instances.size);
        PerspectiveCamera cam = GdxSupport.field(listener, "cam");
        float perfectZ = GdxSupport.field(listener, "perfectCamZPosition");
        // A value inside this range shows the fit was computed from the layer size rather than
        // left at the starting 1000.
        assertTrue("camera moved in from 1000 to fit the 800x1200 layer: " + perfectZ, perfectZ < 1000 && perfectZ > 100);
        assertEquals(1080, cam.viewportWidth, 0);
        // The first layer's texture is kept so that, once the wallpaper is swapped, the test can
        // check it was disposed.
        Texture first = ((TextureAttribute) instances.get(0).materials.get(0).get(TextureAttribute.Diffuse)).textureDescription.texture;

        // a first layer of 200x200 pixels, smaller than the screen
        File small = Utils.getWpStorageDirectory(context, "small");
        // Builds a one-layer wallpaper on disk: a blank 200x200 PNG and an info.json naming it,
        // then selects it through pref_wallpaper.
        small.mkdirs();
        PixmapIO.writePNG(new FileHandle(new File(small, "layer0.png")), new Pixmap(200, 200, Pixmap.Format.RGBA8888));
        Files.write(new File(small, "info.json").toPath(), "{layerNames: [layer0.png]}".getBytes("UTF-8"));
        prefs.edit().putString("pref_wallpaper", "external:/wallpapers/small").commit();
        // A single render is enough for the listener to notice the new preference and load the new
        // layers.
        listener.render();
        assertEquals(1, instances.size);
        assertTrue("the camera stays in front of the layer", GdxSupport.<Float>field(listener, "perfectCamZPosition") > 0);
        // libGDX resets a texture's GL handle to 0 when it is disposed, so 0 here means the old
        // layers were released.
        assertEquals("the replaced layers are released", 0, first.getTextureObjectHandle());
    }

    @Test
    public void tiltMovesTheLayersAndPitchInversionFlipsTheDirection() throws Exception {
        WallPaperService.ParallaxWallpaperListener listener = start();
        // A flat reading first sets the rest pose, in which layer 0 sits at x 0 within half a
        // unit.
        tilt(0, 0, 9.8f, listener, 10);
        assertEquals(0, layer(listener, 0).x, 0.5f);
        tilt(4, 0, 9f, listener, 30);
        float moved = layer(listener, 0).x;
        assertTrue("a sideways tilt moves the layer sideways: " + moved, Math.abs(moved) > 10);
        assertEquals("and not up or down", 0, layer(listener, 0).y, 0.5f);
        // Index 2 is compared with index 0, so layers further along the array move less for the
        // same tilt.
        assertTrue("the back layer moves more than the front one", Math.abs(moved) > Math.abs(layer(listener, 2).x));

        prefs.edit().putBoolean("pref_invert_pitch", true).commit();
        // A fresh listener repeats the same sequence from the same start, so its result can be
        // matched against moved within 0.01.
        listener = start();
        tilt(0, 0, 9.8f, listener, 10);
        tilt(4, 0, 9f, listener, 30);
        // With inversion on, the same sideways tilt must give exactly the mirrored x.
        assertEquals(-moved, layer(listener, 0).x, 0.01f);
    }

    @Test
    public void homeScreenScrollingMovesTheCamera() throws Exception {
        WallPaperService.ParallaxWallpaperListener listener = start();
        // An offset step of 0.25 means five home screens, and 0.5 is the middle one; the pixel
        // offset of -540, half the 1080 width, is the value the camera's x must take.
        listener.offsetChange(0.5f, 0, 0.25f, 0, -540, 0);
        listener.render();
        PerspectiveCamera cam = GdxSupport.field(listener, "cam");
        assertEquals(-540, cam.position.x, 0);
    }

    @Test
    public void resumeAfterAPauseAnimatesTheLayersBack() throws Exception {
        WallPaperService.ParallaxWallpaperListener listener = start();
        // Before any pause, the first layer sits at z 0.
        assertEquals(0, layer(listener, 0).z, 0.01f);

        listener.pause();
        // The pause lasts more than a second before resume, and the test expects the layers to be
        // pushed back after it.
        Thread.sleep(1100);
        listener.resume();
        listener.render();
        float z = layer(listener, 0).z;
        assertTrue("layer pushed back on resume: " + z, z < -1);
        // After 400 ms and two more renders, z must have risen toward 0, which shows the animation
        // runs over time and not in one step.
        Thread.sleep(400);
        listener.render();
        listener.render();
        assertTrue("layer on its way back", layer(listener, 0).z > z);
    }

    @Test
    public void changedSettingsReachTheDrawing() throws Exception {
        WallPaperService.ParallaxWallpaperListener listener = start();
        // The light colour is four 0-255 values (red, green, blue, alpha) separated by semicolons;
        // 128 should read back as 128/255, about 0.502, and 0 as 0.
        prefs.edit().putBoolean("pref_blur", true).putString("pref_light_color", "255;128;0;255").commit();
        listener.render();

        Array<ModelInstance> instances = GdxSupport.field(listener, "instances");
        TextureAttribute texture = (TextureAttribute) instances.get(0).materials.get(0).get(TextureAttribute.Diffuse);
        // The default layer is 800 pixels wide, so a blurred layer at half size is 400 wide.
        assertEquals("blurred layers are drawn at half size", 400, texture.textureDescription.texture.getWidth());
        Environment environment = GdxSupport.field(listener, "environment");
        ColorAttribute light = (ColorAttribute) environment.get(ColorAttribute.AmbientLight);
        assertEquals(128 / 255f, light.color.g, 0.001f);
        assertEquals(0, light.color.b, 0.001f);
    }
}
