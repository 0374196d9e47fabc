/*
 * Wraps an IabHelper billing session for the current Unity activity behind a polling interface,
 * where callers read fields and a status code instead of getting callbacks. The constructor starts
 * setup, and a successful setup queries the inventory. The inventory listener stores the result
 * and sets ready, which gates the Get* accessors and BeginTransaction. A purchase reports its
 * outcome through mStatusCode. FinishTransaction consumes the first stored purchase on the UI
 * thread, then removes it from mInventory and recomputes hasPurchased.
 */
package com.calrelia.alice;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class InAppPurchaser {
    private IabHelper mHelper;
    private boolean hasPurchased;
    private Inventory mInventory;
    private int mStatusCode;
    private boolean ready;
    private Activity mActivity;

    /**
     * If the query fails, ready stays false, so the accessors return null or 0 and
     * BeginTransaction reports -1.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }

            mInventory = inventory;
            // hasPurchased stays true while any owned SKU is still unconsumed.
            hasPurchased = !mInventory.getAllOwnedSkus().isEmpty();
            ready = true;
        }
    };

    public InAppPurchaser(String publicKey) {
        mActivity = UnityPlayer.currentActivity;
        mHelper = new IabHelper(mActivity, publicKey);
        // The last instance built is published through the static field.
        defualtPurchaser = this;

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    public static InAppPurchaser defualtPurchaser;

    /**
     * The host activity must pass its results here so that a purchase flow started with request
     * code 1001 can complete.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean HasUnfinishedTransaction() {
        return hasPurchased;
    }

    public String GetPendingReceipt() {
        // These accessors read only index 0, so with several owned purchases only the first is
        // reported until it is consumed.
        return ready && mInventory != null ? mInventory.getAllPurchases().get(0).getOriginalJson() : null;
    }

    public String GetPendingTransactionId() {
        return ready && mInventory != null ? mInventory.getAllPurchases().get(0).getOrderId() : null;
    }

    public long GetPendingTransactionDate() {
        return ready && mInventory != null ? mInventory.getAllPurchases().get(0).getPurchaseTime() : 0;
    }

    public String GetPendingProductId() {
        return ready && mInventory != null ? mInventory.getAllOwnedSkus().get(0) : null;
    }

    public int GetStatusCode() {
        return mStatusCode;
    }

    public void BeginTransaction(final String productId) {
        // The status is 0 while a purchase is pending, 1 for a purchase whose payload matches, and
        // -1 for a failure or when the inventory is not ready.
        mStatusCode = 0;
        if (!ready) {
            mStatusCode = -1;
        } else {
            // A fresh UUID goes out as the developer payload, and the returned payload is compared
            // to it, so a purchase with any other payload counts as failed.
            final String token = UUID.randomUUID().toString();
            mHelper.launchPurchaseFlow(mActivity, productId, 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        mStatusCode = -1;
                    } else {
                        if (purchase.getDeveloperPayload().equals(token)) {
                            // Adding the purchase to the inventory lets the accessors and
                            // FinishTransaction see it.
                            mInventory.addPurchase(purchase);
                            mStatusCode = 1;
                        } else {
                            mStatusCode = -1;
                        }
                    }
                }
            }, token);
        }
    }

    public void FinishTransaction(final String orderId) {
        // The consumption is moved onto the activity's UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                InAppPurchaser.this.FinishTransactionOnMainThread(orderId);
            }
        });
    }

    public void FinishTransactionOnMainThread(final String orderId) {
        // Consumes the inventory's first purchase rather than looking one up by orderId.
        final Purchase purchase = mInventory.getAllPurchases().get(0);
        if (purchase.getOrderId() != orderId) {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        mInventory.erasePurchase(purchase.getSku());
                        // Recomputed after each consumption, so it turns false once the last owned
                        // SKU is gone.
                        hasPurchased = !mInventory.getAllOwnedSkus().isEmpty();
                    } else {
                        // Logs the failure and schedules another attempt, with no limit on
                        // retries.
                        Log.d("102", result.toString());
                        // retry the consumption on the UI thread
                        FinishTransaction(orderId);
                    }
                }
            });
        }
    }
}
