/*
 * Lets the user pick a color in a dialog and stores it as a "red;green;blue;alpha" string of 0–255
 * values. onCreateDialogView reads the stored string into the picker, and onClick writes the
 * picker's color back on the positive button. The neutral reset button stores opaque white.
 */
package com.quavonex.parallaxwp.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.quavonex.lwp.R;

public class LightColorPrefence extends DialogPreference {

    private ColorPicker picker;

    private SaturationBar saturationBar;

    private ValueBar valueBar;

    public LightColorPrefence(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public LightColorPrefence(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The reset button is routed to this class's onClick with BUTTON_NEUTRAL, which writes the
        // white default instead of the picker's color.
        builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                LightColorPrefence.this.onClick(dialog, which);
            }
        });
    }

    @Override
    protected View onCreateDialogView() {
        // With nothing stored, the fallback is opaque white. Alpha is stored last but Color.argb
        // takes it first, so "10;20;30;128" becomes argb(128, 10, 20, 30).
        final String[] curValue =
                getPersistedString("255;255;255;255").split(";");
        final int curColor = Color.argb(Integer.parseInt(curValue[3]), Integer.parseInt(curValue[0]), Integer.parseInt(curValue[1]), Integer.parseInt(curValue[2]));

        final View toRet =
                LayoutInflater.from(getContext()).inflate(R.layout.layout_lightcolor, null);

        picker = (ColorPicker) toRet.findViewById(R.id.picker);
        saturationBar = (SaturationBar) toRet.findViewById(R.id.saturationbar);
        valueBar = (ValueBar) toRet.findViewById(R.id.valuebar);

        // The bars are linked to the picker so that saturation and value changes are part of the
        // color that onClick later reads with getColor.
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        picker.setColor(curColor);

        return toRet;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The string is written in the same red;green;blue;alpha order that onCreateDialogView
        // parses, so the dialog reopens with this color. Buttons other than positive and neutral
        // store nothing.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            final int color = picker.getColor();
            final int alpha = Color.alpha(color);
            final int red = Color.red(color);
            final int green = Color.green(color);
            final int blue = Color.blue(color);
            persistString(String.format("%d;%d;%d;%d", red, green, blue, alpha));
        } else if(which == DialogInterface.BUTTON_NEUTRAL) {
            persistString(String.format("%d;%d;%d;%d", 255, 255, 255, 255));
        }
    }
}
