/*
 * Builds an alert dialog that offers an upgrade purchase. Callers may set a listener for the buy
 * button and then call build, which fills the dialog from string resources.
 */
package com.quavonex.parallaxwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.quavonex.lwp.R;

public class GoProDialogBuilder {

    private final Activity activity;
    /**
     * May stay null, in which case the buy button only dismisses the dialog.
     */
    private DialogInterface.OnClickListener goProOnClickListener;

    public GoProDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public GoProDialogBuilder setGoProOnClickListener(DialogInterface.OnClickListener goProOnClickListener) {
        this.goProOnClickListener = goProOnClickListener;
        return this;
    }

    /**
     * The listener is read when this runs, so setGoProOnClickListener must be called first.
     */
    public Dialog build() {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.gopro_title)
                .setMessage(R.string.gopro_message)
                .setPositiveButton(R.string.gopro_buy, goProOnClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
