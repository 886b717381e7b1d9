// Stand-in for the Google Play billing helper (billing service, not rebuilt here).
// Setup succeeds; an inventory query knows each SKU asked for and owns none; consume succeeds.
// A purchase answers unpaid (a failure result) unless a test's own call to payNextPurchase()
// has set the next purchase to be paid. Results arrive on the main thread.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class IabHelper {
    private static boolean nextPurchasePaid;
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    /**
     * The context and key are ignored here, whereas the real helper keeps them to bind the billing
     * service and verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the next purchase flow is paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Does nothing here, whereas the real helper unbinds from the billing service.
     */
    public void dispose() {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, List<String> skus) {
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            inventory.skus.put(sku, new SkuDetails(sku));
        }
        main.post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        main.post(() -> listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        final boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        final Purchase purchase = paid ? new Purchase("GPA." + UUID.randomUUID(), sku, extraData) : null;
        final IabResult result = paid ? new IabResult(IabResult.OK, "Success")
                : new IabResult(IabResult.USER_CANCELED, "User canceled.");
        main.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    /**
     * Always returns false here, whereas the real helper returns true and completes the purchase
     * when the request code is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
