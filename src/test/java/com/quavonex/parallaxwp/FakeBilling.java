/*
 * Acts as the in-app billing service for Robolectric tests. bind() registers an instance with the
 * shadow application as the component behind the billing bind intent, so the app's billing
 * connection talks to this object. A test fills prices to decide which products get details.
 * getBuyIntent records the product that was asked for. purchaseResult() then builds the activity
 * result for that product. The supported calls answer with response code 0; the extra-params and
 * replace calls return null.
 */
package com.quavonex.parallaxwp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

// the Play billing service as a test supplies it: it prices what the test asks and records what is bought
class FakeBilling extends IInAppBillingService.Stub {

    /**
     * Maps a product id to its display price. Requested ids that are absent here are left out of
     * the details list, so they appear to have no price.
     */
    final Map<String, String> prices = new HashMap<>();
    /**
     * Holds the product id from the most recent getBuyIntent call. It stays null until a purchase
     * flow starts.
     */
    String boughtSku;

    static FakeBilling bind() {
        FakeBilling billing = new FakeBilling();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric hands this binder to any bindService call whose intent matches this action
        // and package.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "Billing"), billing);
        return billing;
    }

    // what Play hands back to the activity when the purchase flow ends
    Intent purchaseResult() {
        // Wraps a purchase of boughtSku with a fixed order id, token and signature, and a purchase
        // state of 0. If no buy intent was requested first, string concatenation writes the
        // product id as "null".
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + boughtSku + "\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "s1");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // For example, prices {"city_lights" → "€1.99"} yields one inapp entry priced
                // "€1.99", which the details button shows as "BUY €1.99".
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + prices.get(sku) + "\"}");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The product is recorded before the intent is built, so a test can check boughtSku as
        // soon as the click returns.
        boughtSku = sku;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // The pending intent wraps an empty Intent, so launching it shows nothing. Tests finish
        // the flow by passing purchaseResult() to onActivityResult themselves.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // No product is owned at startup, so every item starts out unpurchased.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 0;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 0;
    }
}
