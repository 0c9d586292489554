package com.quavonex.parallaxwp.fragments;

import rx.functions.Action1;

final class ParallaxDetailsFragmentLambda4 implements Action1 {
    private static final ParallaxDetailsFragmentLambda4 instance = new ParallaxDetailsFragmentLambda4();

    private ParallaxDetailsFragmentLambda4() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        ParallaxDetailsFragment.ignoreError((Throwable) obj);
    }
}
