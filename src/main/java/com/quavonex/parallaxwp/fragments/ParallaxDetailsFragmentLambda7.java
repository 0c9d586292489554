package com.quavonex.parallaxwp.fragments;

import rx.functions.Action1;

final class ParallaxDetailsFragmentLambda7 implements Action1 {
    private static final ParallaxDetailsFragmentLambda7 instance = new ParallaxDetailsFragmentLambda7();

    private ParallaxDetailsFragmentLambda7() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        ParallaxDetailsFragment.logFetchError((Throwable) obj);
    }
}
