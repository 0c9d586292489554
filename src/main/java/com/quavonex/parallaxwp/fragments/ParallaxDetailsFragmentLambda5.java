package com.quavonex.parallaxwp.fragments;

import rx.functions.Action0;

final class ParallaxDetailsFragmentLambda5 implements Action0 {
    private final ParallaxDetailsFragment fragment;

    private ParallaxDetailsFragmentLambda5(ParallaxDetailsFragment parallaxDetailsFragment) {
        this.fragment = parallaxDetailsFragment;
    }

    private static Action0 get$Lambda(ParallaxDetailsFragment parallaxDetailsFragment) {
        return new ParallaxDetailsFragmentLambda5(parallaxDetailsFragment);
    }

    public static Action0 lambdaFactory$(ParallaxDetailsFragment parallaxDetailsFragment) {
        return new ParallaxDetailsFragmentLambda5(parallaxDetailsFragment);
    }

    @Override
    public void call() {
        this.fragment.updateUI();
    }
}
