/*
 * Sets up libGDX for Robolectric tests. setUp loads the natives and fills the static Gdx fields
 * with proxies of Application and Graphics, AndroidFiles over the context's assets, and a GL20
 * from GL20StandIn. It also makes sure the shadow SensorManager has an accelerometer, so an
 * accelerometer-based provider finds one. field reads private state by reflection for assertions.
 */
package com.quavonex.parallaxwp;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.quavonex.parallaxwp.stubs.GL20StandIn;

import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

// sets the libGDX statics as the wallpaper engine sets them on a phone of 1080x1920 pixels
final class GdxSupport {

    static void setUp(Context context) {
        GdxNativesLoader.load();
        // Only getType is answered specially, reporting Android. Every other call gets the proxy
        // defaults.
        Gdx.app = proxy(Application.class, "getType", Application.ApplicationType.Android);
        // With a null name no method matches, so graphics answers only defaults, such as a
        // 1080x1920 size.
        Gdx.graphics = proxy(Graphics.class, null, null);
        // The cast requires the context to be a ContextWrapper, which the Robolectric application
        // and activities are.
        Gdx.files = new AndroidFiles(context.getAssets(), (ContextWrapper) context);
        Gdx.gl = Gdx.gl20 = GL20StandIn.create();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added only when none exists, so calling setUp again does not add a second
        // accelerometer.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
    }

    // answers the given method with the given value, sizes with 1080x1920, and anything else with zero
    private static <T> T proxy(Class<T> type, String name, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Class<?> r = m.getReturnType();
            // getName is never null, so with name null this test never matches.
            if (m.getName().equals(name)) return value;
            // For example, getWidth gives 1080, getBackBufferHeight gives 1920, and any other int
            // method gives 0.
            if (r == int.class) return m.getName().endsWith("Width") ? 1080 : m.getName().endsWith("Height") ? 1920 : 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            // Reference and void methods get null.
            return r == boolean.class ? false : null;
        }));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
