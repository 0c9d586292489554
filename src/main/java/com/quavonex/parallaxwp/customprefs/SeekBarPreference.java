/*
 * Stores an integer chosen with a stepped seek bar in a dialog, with the range and step size read
 * from XML attributes. Progress n stands for min + n × step, and this mapping is applied when the
 * dialog opens and again on OK. The XML default is kept as the fallback when nothing is stored
 * yet. In the preference row, the container holding the icon is moved to sit just before the last
 * child.
 */
package com.quavonex.parallaxwp.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.quavonex.lwp.R;

import hugo.weaving.DebugLog;

public class SeekBarPreference extends DialogPreference {

    private SeekBar seekBar;

    /**
     * The range defaults to 0..0 and the step to 10 when the attributes are missing.
     */
    private int minValue, maxValue, step;

    private int defaultValue;

    private int iconRes;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        minValue = typedArray.getInteger(R.styleable.SeekBarPreference_min, 0);
        maxValue = typedArray.getInteger(R.styleable.SeekBarPreference_max, 0);
        step = typedArray.getInteger(R.styleable.SeekBarPreference_step, 10);
        iconRes = typedArray.getResourceId(R.styleable.SeekBarPreference_android_icon,0);
        typedArray.recycle();

        setDialogLayoutResource(R.layout.layout_seekbar);

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Caches the XML default so that getCurrentValue can fall back to it. The assignment also
        // returns the boxed int to the framework.
        return defaultValue = a.getInt(index, 0);
    }

    private int getCurrentValue() {
        return getPersistedInt(defaultValue);
    }

    @Override
    @DebugLog
    protected View onCreateView(ViewGroup parent) {
        View toRet =  super.onCreateView(parent);
        View iconView =  toRet.findViewById(android.R.id.icon);
        ViewGroup llParent = ((ViewGroup) iconView.getParent());
        ViewGroup parentView = ((ViewGroup) llParent.getParent());
        parentView.removeView(llParent);
        // The index is taken after the removal, so the icon's container ends up just before the
        // last remaining child of the parent.
        parentView.addView(llParent,parentView.getChildCount()-1);


        return toRet;
    }

    @Override
    protected View onCreateDialogView() {
        View toRet = super.onCreateDialogView();
        seekBar = (SeekBar) toRet.findViewById(R.id.seekbar);
        // The bar counts steps, not raw values: min 0, max 100 and step 10 give progress 0..10.
        seekBar.setMax((maxValue - minValue) / step);
        // Integer division truncates values that fall between steps: a stored 35 with min 0 and
        // step 10 shows progress 3.
        seekBar.setProgress((getCurrentValue() - minValue) / step);

        return toRet;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Both buttons go to this class's onClick. Only the positive button persists a value.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.no, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Reverses the mapping: progress 3 with step 10 and min 0 stores 30.
        if (which == DialogInterface.BUTTON_POSITIVE)
            persistInt(seekBar.getProgress() * step + minValue);

    }
}
