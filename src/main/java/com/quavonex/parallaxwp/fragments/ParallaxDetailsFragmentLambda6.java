package com.quavonex.parallaxwp.fragments;

import com.quavonex.parallaxwp.webstuff.ApiResp;

import rx.functions.Action1;

final class ParallaxDetailsFragmentLambda6 implements Action1 {
    private final ParallaxDetailsFragment fragment;
    private final String str;

    private ParallaxDetailsFragmentLambda6(ParallaxDetailsFragment parallaxDetailsFragment, String str) {
        this.fragment = parallaxDetailsFragment;
        this.str = str;
    }

    private static Action1 get$Lambda(ParallaxDetailsFragment parallaxDetailsFragment, String str) {
        return new ParallaxDetailsFragmentLambda6(parallaxDetailsFragment, str);
    }

    public static Action1 lambdaFactory$(ParallaxDetailsFragment parallaxDetailsFragment, String str) {
        return new ParallaxDetailsFragmentLambda6(parallaxDetailsFragment, str);
    }

    @Override
    public void call(Object obj) {
        this.fragment.onInfoLoaded(this.str, (ApiResp) obj);
    }
}
