/*
 * Shows a grid of wallpaper info entries for every SKU the user owns or has available. The billing
 * processor arrives through the setBP event subscriber. fetchData merges owned products
 * (underscores turned into hyphens) with the SKUs from Utils.listAvailable and drops duplicates.
 * It then requests one info entry per SKU over HTTP and collects the results into a single list.
 * On the main thread, that list installs a new grid adapter.
 */
package com.quavonex.parallaxwp.fragments;

import android.os.Bundle;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.quavonex.parallaxwp.Application;
import com.quavonex.parallaxwp.Utils;
import com.quavonex.parallaxwp.webstuff.InfoEntry;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.FragmentEvent;

import hugo.weaving.DebugLog;

import okhttp3.Request;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class YourWallpapersListFragment extends RemoteWallpaperListFragment {

    private MyGridAdapter adapter;

    public static YourWallpapersListFragment build() {
        YourWallpapersListFragment toRet = new YourWallpapersListFragment();
        Bundle args = new Bundle();
        toRet.setArguments(args);
        return toRet;
    }

    @Override
    public void onResume() {

        // Clearing the cached entries before super.onResume makes the next completed fetch rebuild
        // the adapter even when the entry count is unchanged.
        listEntries = null;

        super.onResume();
    }

    @Override
    @Subscribe
    @DebugLog
    public void setBP(BillingProcessor bp) {
        this.bp = bp;
    }

    @Override
    @DebugLog
    protected void fetchData() {
        // Nothing runs unless the fragment is resumed, and bp must already be set here.
        if (isResumed()) {
            Application application = (Application) getActivity().getApplication();
            Timber.d("SON QUA");
            // When billing is not initialized, only the available SKUs take part.
            Observable<String> sku = Observable.merge(
                    (bp.isInitialized() ? Observable.from(bp.listOwnedProducts()) : Observable.<String>empty()).map(s -> s.replaceAll("_", "-")),
                    Utils.listAvailable(application).map(w -> w.getSku()));


            // A SKU whose request fails is dropped rather than ending the stream, so the other
            // entries still arrive. toList emits once, after every SKU finishes. The subscription
            // is cut when the view is destroyed.
            sku.distinct().doOnNext(s -> Timber.d("Sku? :%s", s))
                    .flatMap(s -> Observable
                            .just(new Request.Builder().url("http://wallpapers.example/info-noinc/" + s).get().build())
                            .flatMap(Utils.toOkHttp()).flatMap(Utils.checkErr()).flatMap(Utils.toApiResp(InfoEntry.getApiRespType())).map(e -> e.getData() )
                            .onErrorResumeNext(Observable.empty())
                    )
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .toList()
                    .subscribe(l -> {
                        InfoEntry[] data = l.toArray(new InfoEntry[]{});

                        // The adapter is replaced only if the count differs, so 3 cached entries
                        // and 3 fetched entries keep the old adapter even if their contents
                        // differ.
                        if (listEntries == null || listEntries.length != data.length) {
                            listEntries = data;
                            adapter =  new MyGridAdapter(listEntries, false, 0);
                            gridView.setAdapter(adapter);
                            adapter.toggleBanner(false);
                            showBanner = false;
                            gridView.requestLayout();

                        }
                    }, e -> Timber.e(e, "DIOCAN"), () -> Timber.d("COMPLETATO"));
        }
    }


}
