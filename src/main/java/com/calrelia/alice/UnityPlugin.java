/*
 * Connects a Unity game to Google Play in-app billing and to Facebook login and request dialogs,
 * exposing getters the game polls after it starts an asynchronous action. Each construction stores
 * itself in a static field that GetInstance returns. Billing starts with ReadyForMoney, which sets
 * up the helper and records an owned purchase. BeginTransaction launches a purchase whose outcome
 * lands in purchased and purchaseStatusCode, and FinishTransaction consumes it. Facebook calls
 * share one lazily built session and report through facebookStatusCode, where 0 means in progress,
 * 1 success and -1 failure.
 */
package com.calrelia.alice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UnityPlugin {

    /**
     * Null until ReadyForMoney, and set before setup finishes, so a second ReadyForMoney call does
     * nothing even when the first setup failed; only onDestroy clears it.
     */
    private IabHelper iabHelper;
    /**
     * The single purchase awaiting consumption, filled by the inventory query or a verified
     * purchase and cleared by a successful consume or onDestroy; every pending getter reads it.
     */
    private Purchase purchased;
    /**
     * Becomes true only in the successful setup callback; BeginTransaction refuses to launch a
     * purchase until then.
     */
    private boolean InAppPurchaseReady;
    /**
     * -1 means not ready or failed, 0 means a purchase flow is running, 1 means a verified
     * purchase is stored; it starts at 0 by Java default.
     */
    private int purchaseStatusCode;
    /**
     * Counts consume attempts for the current pending purchase, shared by the synchronous and
     * asynchronous retry paths.
     */
    private int tryCount;

    private Activity GetCurrentActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Holds the most recently constructed plugin; GetInstance returns null until one exists.
     */
    private static UnityPlugin instance;

    public static UnityPlugin GetInstance()
    {
        return instance;
    }

    public UnityPlugin()
    {
        instance = this;
    }

    /**
     * Resets billing so a later ReadyForMoney builds a fresh helper; the Facebook session is left
     * as it is.
     */
    public void onDestroy() {
        purchased = null;
        purchaseStatusCode = -1;
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
            InAppPurchaseReady = false;
        }
    }

    /**
     * Every result is passed to both receivers whatever its request code; GetActiveSession builds
     * a session here if none exists yet.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode,
                    data);
        }
        GetActiveSession().onActivityResult(GetCurrentActivity(), requestCode, resultCode, data);
    }

    public void ReadyForMoney(String publicKey) {
        Logger102.WriteLine("ReadyForMoneyCalled");
        if (iabHelper == null) {
            iabHelper = new IabHelper(GetCurrentActivity(),
                    publicKey);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        InAppPurchaseReady = true;
                        // IAB is fully set up. Now, let's get an inventory
                        // of stuff we own.
                        iabHelper
                                .queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    public void onQueryInventoryFinished(
                                            IabResult result, Inventory inventory) {
                                        Logger102.WriteLine("Inventory refreshed");
                                        if (result.isSuccess()) {
                                            // Only the first owned purchase is kept, so an
                                            // unconsumed purchase from an earlier run shows up in
                                            // HasUnfinishedTransaction.
                                            List<Purchase> purchases = inventory.getAllPurchases();
                                            if (!purchases.isEmpty()) {
                                                purchased = purchases.get(0);
                                            }
                                        }
                                    }
                                });
                    } else {
                        Logger102.WriteLine("InAppPurchase Not Ready");
                        Logger102.WriteLine(result.getMessage());
                    }
                }
            });
        }
    }

    public boolean HasUnfinishedTransaction()
    {
        return purchased != null;
    }

    public String GetPendingReceipt()
    {
        return purchased != null ? purchased.getOriginalJson() : null;
    }

    public String GetPendingTransactionId()
    {
        return purchased != null ? purchased.getOrderId() : null;
    }

    public long GetPendingTransactionDate()
    {
        // Returns 0 rather than a time when nothing is pending.
        return purchased != null ? purchased.getPurchaseTime() : 0;
    }

    public String GetPendingProductId()
    {
        return purchased != null ? purchased.getSku() : null;
    }

    public int GetStatusCode()
    {
        return purchaseStatusCode;
    }

    public void BeginTransaction(String productId)
    {
        Logger102.WriteLine("BeginTransaction " + productId);

        // Nothing is launched in this case; the caller sees -1 at once.
        if (!InAppPurchaseReady) {
            Logger102.WriteLine("In App Purchase Not Ready");
            purchaseStatusCode = -1;
            return;
        }

        purchaseStatusCode = 0;

        // A fresh random token is sent as the developer payload for this launch only; the callback
        // compares against it.
        final String token = UUID.randomUUID().toString();
        // The result of the flow reaches the helper through onActivityResult under request code
        // 31251.
        iabHelper.launchPurchaseFlow(GetCurrentActivity(),
                productId, 31251,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result,
                                                      Purchase info) {
                        if (result.isFailure()) {
                            purchaseStatusCode = -1;
                            return;
                        }
                        // A purchase whose payload differs from this launch's token is treated as
                        // a failure and not stored.
                        if (info.getDeveloperPayload().equals(token)) {
                            purchased = info;
                            purchaseStatusCode = 1;
                            return;
                        }
                        purchaseStatusCode = -1;
                        return;
                    }
                }, token);
    }

    /**
     * On success the pending purchase is dropped; on failure FinishTransaction is called again
     * while tryCount is below 2.
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Callback for when a consumption is finished
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                tryCount = 0;
                purchased = null;
            } else {
                if (tryCount < 2) {
                    // Passing the pending purchase's own order id makes the id check in
                    // FinishTransaction pass again.
                    FinishTransaction(purchased.getOrderId());
                } else {
                    tryCount = 0;
                }
            }
        }
    };

    /**
     * Does nothing unless the id equals the pending order id, so null or stale ids are ignored.
     * When the retries run out, purchased stays set, so a later call can try again from a count of
     * 0.
     */
    public void FinishTransaction(String transactionId)
    {
        Logger102.WriteLine("FinishTransaction called");
        if (purchased == null) return;
        if (transactionId == null || !transactionId.equals(purchased.getOrderId())) return;
        Logger102.WriteLine("FinishTransaction passed conditions.");

        // With tryCount at 0 the first call makes it 1, so one failed consume is retried. At 2 no
        // further retry happens and the count starts again at 0.
        tryCount++;
        // On the main thread the consume runs asynchronously so that thread is not blocked; any
        // other thread consumes inline and handles failure in the catch.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            iabHelper.consumeAsync(purchased, consumeFinishedListener);
        } else {
            try {
                iabHelper.consume(purchased);
                tryCount = 0;
                purchased = null;
            } catch (Exception e) {
                if (tryCount < 2) {
                    FinishTransaction(purchased.getOrderId());
                } else {
                    tryCount = 0;
                }
            }
        }
    }

    /**
     * 0 while a login or request is in progress, 1 on success, -1 on failure.
     */
    private int facebookStatusCode;
    /**
     * Built on first use and cleared by FacebookLogout, so the next access builds a new session.
     */
    private Session activeSession;

    public int GetFacebookStatusCode() {
        return facebookStatusCode;
    }

    private Session GetActiveSession() {
        if (activeSession == null) {
            Session.Builder builder = new Session.Builder(GetCurrentActivity());
            builder.setApplicationId("YOUR_FACEBOOK_APP_ID");
            activeSession = builder.build();
        }
        return activeSession;
    }

    /**
     * An open session without publish_actions, such as one opened only for reading, does not count
     * as logged in.
     */
    public boolean FacebookLogined()
    {
        Session session = GetActiveSession();
        return session.isOpened() && session.getPermissions().contains("publish_actions");
    }

    public String FacebookAccessToken() {
        return FacebookLogined() ? activeSession.getAccessToken() : null;
    }

    public void FacebookLogout()
    {
        if (activeSession != null) {
            activeSession.closeAndClearTokenInformation();
            activeSession = null;
        }
    }

    /**
     * The call to FacebookLogined creates activeSession, so it is non-null when openForRead runs
     * below.
     */
    public void FacebookLogin()
    {
        Logger102.WriteLine("Try Login to Facebook!");
        if (FacebookLogined()) {
            facebookStatusCode = 1;
        } else {
            facebookStatusCode = 0;

            Session.OpenRequest openRequest = new Session.OpenRequest(GetCurrentActivity());
            openRequest.setPermissions(null);
            openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            openRequest.setCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (exception != null) {
                        FacebookLogout();
                        facebookStatusCode = -1;
                        Logger102.WriteLine("Facebook Logined Failed");
                    } else if (state == SessionState.OPENED) {
                        if (session.getPermissions().contains("publish_actions")) {
                            facebookStatusCode = 1;
                            Logger102.WriteLine("Facebook Logined!");
                        } else {
                            // The session opens with read permissions first; publish_actions is
                            // then requested, and the resulting token update is handled by the
                            // OPENED_TOKEN_UPDATED branch.
                            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(GetCurrentActivity(), Arrays.asList("publish_actions"));
                            activeSession.requestNewPublishPermissions(request);
                        }
                    } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                        if (session.getPermissions().contains("publish_actions")) {
                            facebookStatusCode = 1;
                            Logger102.WriteLine("Facebook Logined!");
                        } else {
                            // Publish permission is still absent after the update, so the session
                            // is closed and login reported as failed.
                            FacebookLogout();
                            facebookStatusCode = -1;
                            Logger102.WriteLine("Facebook Logined Failed");
                        }
                    } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                        // States not matched here leave the status at 0.
                        FacebookLogout();
                        facebookStatusCode = -1;
                        Logger102.WriteLine("Facebook Logined Failed");
                    }
                }
            });
            activeSession.openForRead(openRequest);
        }
    }

    public void FacebookSendRequest(String addressee, String text) {
        // Stays 0 until the dialog's completion listener runs.
        facebookStatusCode = 0;

        final Activity currentActivity = GetCurrentActivity();
        // The dialog is built and shown on the UI thread; addressee and text are captured by the
        // runnable.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Bundle b = new Bundle();
                b.putString("message", text);
                b.putString("to", addressee);
                b.putString("frictionless", "1");

                WebDialog dialog = new WebDialog.RequestsDialogBuilder(currentActivity, activeSession,
                        b).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                facebookStatusCode = -1;
                            } else {
                                facebookStatusCode = -1;
                            }
                        } else {
                            // Success requires a request id in the result bundle; completion
                            // without one is reported as -1.
                            String requestId = values.getString("request");
                            if (requestId != null) {
                                facebookStatusCode = 1;
                            } else {
                                facebookStatusCode = -1;
                            }
                        }
                    }
                }).build();
                dialog.show();
            }
        });
    }
}
