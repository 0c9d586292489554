package com.quavonex.parallaxwp.fragments;

import rx.functions.Func1;

final class ParallaxDetailsFragmentLambda2 implements Func1 {
    private final ParallaxDetailsFragment fragment;

    private ParallaxDetailsFragmentLambda2(ParallaxDetailsFragment parallaxDetailsFragment) {
        this.fragment = parallaxDetailsFragment;
    }

    private static Func1 get$Lambda(ParallaxDetailsFragment parallaxDetailsFragment) {
        return new ParallaxDetailsFragmentLambda2(parallaxDetailsFragment);
    }

    public static Func1 lambdaFactory$(ParallaxDetailsFragment parallaxDetailsFragment) {
        return new ParallaxDetailsFragmentLambda2(parallaxDetailsFragment);
    }

    @Override
    public Object call(Object obj) {
        return this.fragment.deleteWallpaper((Integer) obj);
    }
}
