// Stand-in for Google Play's in-app billing helper, with the Play Store's billing service as a plain
// stand-in: the store keeps the purchases it holds as owned in the app's SharedPreferences, so a
// later helper finds them. It never makes or approves a purchase itself: its buy screen is an
// activity started for a result, and only a result carrying purchase data pays. The public key is
// taken as given; the stand-in store signs nothing, so there is no signature to check. The
// asynchronous calls answer on the main thread, as the helper does.
package com.calrelia.alice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.TreeMap;

public class IabHelper {
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final SharedPreferences owned;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String publicKey) {
        owned = context.getSharedPreferences("iab_owned_purchases", Context.MODE_PRIVATE);
    }

    /**
     * This stub answers at once on the calling thread, whereas the real helper binds to the
     * billing service and answers once connected.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    /**
     * This stub reads the store synchronously and only posts the answer, whereas the real helper
     * runs the whole query on a background thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        try {
            for (Object json : new TreeMap<>(owned.getAll()).values()) {
                inventory.addPurchase(new Purchase((String) json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("The store keeps only purchase data that parsed", e);
        }
        mainThread.post(() -> listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refreshed."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, payload), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || json == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "Purchase not paid."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(json);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Bad purchase data: " + e.getMessage()), null);
            return true;
        }
        owned.edit().putString(purchase.getSku(), json).commit();
        listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Purchase successful."), purchase);
        return true;
    }

    /**
     * This stub throws IllegalStateException, where the real helper's consume throws the checked
     * IabException.
     */
    public void consume(Purchase purchase) {
        if (!owned.contains(purchase.getSku())) {
            throw new IllegalStateException("Item not owned: " + purchase.getSku());
        }
        owned.edit().remove(purchase.getSku()).commit();
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result;
        try {
            consume(purchase);
            result = new IabResult(RESULT_OK, "Consumed " + purchase.getSku());
        } catch (IllegalStateException e) {
            result = new IabResult(RESULT_ITEM_NOT_OWNED, e.getMessage());
        }
        IabResult answer = result;
        mainThread.post(() -> listener.onConsumeFinished(purchase, answer));
    }

    /**
     * This stub only drops the purchase listener, whereas the real helper also unbinds from the
     * billing service.
     */
    public void dispose() {
        purchaseListener = null;
    }
}
