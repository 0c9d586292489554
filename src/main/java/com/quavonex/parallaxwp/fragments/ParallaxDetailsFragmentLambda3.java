package com.quavonex.parallaxwp.fragments;

import android.app.ProgressDialog;

import rx.functions.Action1;

final class ParallaxDetailsFragmentLambda3 implements Action1 {
    private final ProgressDialog progressDialog;

    private ParallaxDetailsFragmentLambda3(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private static Action1 get$Lambda(ProgressDialog progressDialog) {
        return new ParallaxDetailsFragmentLambda3(progressDialog);
    }

    public static Action1 lambdaFactory$(ProgressDialog progressDialog) {
        return new ParallaxDetailsFragmentLambda3(progressDialog);
    }

    @Override
    public void call(Object obj) {
        ParallaxDetailsFragment.dismissDialog(this.progressDialog, (Integer) obj);
    }
}
