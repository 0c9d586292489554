package com.quavonex.parallaxwp.fragments;

import okhttp3.FormBody;

import rx.functions.Func1;

final class ParallaxDetailsFragmentLambda9 implements Func1 {
    private final String str;
    private final FormBody formBody;

    private ParallaxDetailsFragmentLambda9(String str, FormBody formBody) {
        this.str = str;
        this.formBody = formBody;
    }

    private static Func1 get$Lambda(String str, FormBody formBody) {
        return new ParallaxDetailsFragmentLambda9(str, formBody);
    }

    public static Func1 lambdaFactory$(String str, FormBody formBody) {
        return new ParallaxDetailsFragmentLambda9(str, formBody);
    }

    @Override
    public Object call(Object obj) {
        return ParallaxDetailsFragment.secureDownload(this.str, this.formBody, (String) obj);
    }
}
