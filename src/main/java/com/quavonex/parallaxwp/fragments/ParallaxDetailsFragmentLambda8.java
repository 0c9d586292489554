package com.quavonex.parallaxwp.fragments;

import rx.functions.Action0;

final class ParallaxDetailsFragmentLambda8 implements Action0 {
    private final ParallaxDetailsFragment fragment;

    private ParallaxDetailsFragmentLambda8(ParallaxDetailsFragment parallaxDetailsFragment) {
        this.fragment = parallaxDetailsFragment;
    }

    private static Action0 get$Lambda(ParallaxDetailsFragment parallaxDetailsFragment) {
        return new ParallaxDetailsFragmentLambda8(parallaxDetailsFragment);
    }

    public static Action0 lambdaFactory$(ParallaxDetailsFragment parallaxDetailsFragment) {
        return new ParallaxDetailsFragmentLambda8(parallaxDetailsFragment);
    }

    @Override
    public void call() {
        this.fragment.updateUI();
    }
}
