/*
 * Hosts the wallpaper pager fragment and owns the in-app billing processor, which it offers on the
 * shared Otto bus through a producer so subscribers get it when they register. Three billing
 * callbacks write the all-wallpapers unlock into default shared preferences: initialization,
 * restored purchase history and a new purchase. A purchase also posts its transaction details to
 * the bus. onDestroy unregisters from the bus and then releases the processor.
 */
package com.quavonex.parallaxwp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.quavonex.lwp.R;
import com.quavonex.parallaxwp.fragments.MyWallpaperPagerIndicator;
import com.quavonex.parallaxwp.fragments.RemoteWallpaperListFragment;
import com.squareup.otto.Produce;

import timber.log.Timber;

public class MainActivity extends FragmentActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before registering on the bus, because registering can call
        // produceBillingProcessor right away and bp must not be null then.
        bp = new BillingProcessor(this, getString(R.string.play_licence_key), this);
        Application.bus.register(this);
        setContentView(R.layout.activity_main);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the "wplist" fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl, new MyWallpaperPagerIndicator(), "wplist")
                    .commit();
        }
    }

    @Produce
    public BillingProcessor produceBillingProcessor() {
        return bp;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first chance at each result from its purchase flow. Results
        // it does not handle fall through to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Application.bus.unregister(this);
        bp.release();
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        storeAllWallpapersOwned();
        Application.bus.post(details);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        storeAllWallpapersOwned();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Errors are only logged. The stored unlock flag is left as it is.
        Timber.w(error, "Billing error %d", errorCode);
    }

    @Override
    public void onBillingInitialized() {
        storeAllWallpapersOwned();
    }

    private void storeAllWallpapersOwned() {
        // Only ever sets the flag to true. Nothing here clears it.
        if (bp.isPurchased(RemoteWallpaperListFragment.ALL_WALLPAPERS)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("all_wp", true).apply();
        }
    }
}
