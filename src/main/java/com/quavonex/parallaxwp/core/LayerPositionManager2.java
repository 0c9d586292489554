package com.quavonex.parallaxwp.core;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

// moves one layer inside its maximum excursion following the tilt of the phone
public class LayerPositionManager2 {

    // change of angle, in degrees, that moves a layer to the end of its excursion
    private static final float FULL_EXCURSION_ANGLE = 25f;
    // how fast the rest angle follows the current one, so that a still phone brings the layers back to the centre
    private static final float REST_FOLLOW_FACTOR = 0.005f;

    private final float maxX, maxY;
    private boolean hasRestAngles = false;
    private float restPitch, restRoll;

    public LayerPositionManager2(int index, float maxX, float maxY, ModelInstance plane, PerspectiveCamera cam) {
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public void calculateNewPosition(Vector3 out, float pitch, float roll, boolean invertPitch, boolean invertRoll) {
        if (!hasRestAngles) {
            restPitch = pitch;
            restRoll = roll;
            hasRestAngles = true;
        }
        float x = MathUtils.clamp((pitch - restPitch) / FULL_EXCURSION_ANGLE, -1f, 1f) * maxX;
        float y = MathUtils.clamp((roll - restRoll) / FULL_EXCURSION_ANGLE, -1f, 1f) * maxY;
        out.set(invertPitch ? -x : x, invertRoll ? -y : y, 0);
        restPitch += (pitch - restPitch) * REST_FOLLOW_FACTOR;
        restRoll += (roll - restRoll) * REST_FOLLOW_FACTOR;
    }
}
