package com.quavonex.parallaxwp.fragments;

import android.support.v4.util.Pair;

import okhttp3.Response;

import rx.functions.Func1;

final class ParallaxDetailsFragmentLambda16 implements Func1 {
    private final String str;

    private ParallaxDetailsFragmentLambda16(String str) {
        this.str = str;
    }

    private static Func1 get$Lambda(String str) {
        return new ParallaxDetailsFragmentLambda16(str);
    }

    public static Func1 lambdaFactory$(String str) {
        return new ParallaxDetailsFragmentLambda16(str);
    }

    @Override
    public Object call(Object obj) {
        return Pair.create((Response) obj, this.str);
    }
}
