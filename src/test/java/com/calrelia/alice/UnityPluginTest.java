/*
 * Exercises UnityPlugin's billing and Facebook log-in against the stub IabHelper and Session, with
 * MainActivity started under Robolectric so that activity results reach UnityPlugin.GetInstance().
 * Billing tests follow a fixed order: ReadyForMoney, idle the main looper so the posted inventory
 * answer arrives, BeginTransaction to open a buy screen, then pay or answer to reply to it. The
 * static helpers answer and pay are shared with InAppPurchaserTest and UnityScriptExample. The
 * activity controller is kept so one test can destroy the activity and watch MainActivity hand
 * onDestroy on to the plugin.
 */
package com.calrelia.alice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    /**
     * The controller is kept, not just the activity, so a test can drive the activity through
     * pause, stop and destroy.
     */
    private ActivityController<MainActivity> game;
    private MainActivity activity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup();
        activity = game.get();
    }

    /** Answers the screen that the code opened last, through MainActivity. */
    static void answer(Activity activity, int resultCode, Intent data) {
        // getNextStartedActivity also removes the intent it returns, so the same screen is never
        // answered twice. receiveResult then calls MainActivity.onActivityResult with the request
        // code that screen was started with.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    /** Pays on the open buy screen, echoing its payload or not; returns the purchase data. */
    static String pay(Activity activity, String orderId, boolean echoPayload) throws Exception {
        // peek leaves the intent in place so that answer can take it after the receipt is built.
        Intent buy = shadowOf(activity).peekNextStartedActivity();
        // The receipt is built from the buy screen's extras. For a "gems" screen with payload P
        // this gives
        // {"orderId":"order-1","productId":"gems","purchaseTime":1234,"developerPayload":P}. With
        // echoPayload false the payload is "other", which the tests expect the plugin to reject.
        String json = new JSONObject().put("orderId", orderId)
                .put("productId", buy.getStringExtra(IabHelper.EXTRA_SKU)).put("purchaseTime", 1234L)
                .put("developerPayload", echoPayload ? buy.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD) : "other")
                .toString();
        // RESULT_OK with purchase data that parses is the only answer the stub helper stores as
        // owned and reports as successful.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json));
        return json;
    }

    /**
     * Leaves the plugin holding orderId as its paid, unfinished purchase, while the stub store
     * keeps it as owned under the SKU gems.
     */
    private UnityPlugin readyPluginOwning(String orderId) throws Exception {
        UnityPlugin plugin = new UnityPlugin();
        plugin.ReadyForMoney("public-key");
        ShadowLooper.idleMainLooper();
        plugin.BeginTransaction("gems");
        pay(activity, orderId, true);
        return plugin;
    }

    @Test
    public void buyingIsPaidOnlyWhenTheStoreEchoesThePayload() throws Exception {
        // Without ReadyForMoney the purchase is refused at once with -1.
        UnityPlugin plugin = new UnityPlugin();
        plugin.BeginTransaction("gems");
        assertEquals(-1, plugin.GetStatusCode());

        plugin.ReadyForMoney("public-key");
        ShadowLooper.idleMainLooper();
        // Once the inventory answer arrives, the plugin is expected to have logged under tag 102.
        assertTrue(ShadowLog.getLogsForTag("102").stream().anyMatch(l -> l.msg.equals("Inventory refreshed")));
        assertFalse(plugin.HasUnfinishedTransaction());
        plugin.BeginTransaction("gems");
        assertEquals(0, plugin.GetStatusCode());
        String receipt = pay(activity, "order-1", true);
        assertEquals(1, plugin.GetStatusCode());
        assertTrue(plugin.HasUnfinishedTransaction());
        assertEquals(receipt, plugin.GetPendingReceipt());
        assertEquals("order-1", plugin.GetPendingTransactionId());
        assertEquals(1234L, plugin.GetPendingTransactionDate());
        assertEquals("gems", plugin.GetPendingProductId());

        // A later purchase that fails, by a wrong payload or by a cancel, gives -1 but leaves
        // order-1 as the pending purchase.
        plugin.BeginTransaction("coins");
        pay(activity, "order-2", false);
        assertEquals(-1, plugin.GetStatusCode());
        plugin.BeginTransaction("coins");
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(-1, plugin.GetStatusCode());
        assertEquals("order-1", plugin.GetPendingTransactionId());
    }

    @Test
    public void finishTransactionConsumesOnlyThePendingPurchase() throws Exception {
        UnityPlugin plugin = readyPluginOwning("order-1");
        // An order id that is not the pending one consumes nothing, even after the looper runs.
        plugin.FinishTransaction("order-2");
        ShadowLooper.idleMainLooper();
        assertTrue(plugin.HasUnfinishedTransaction());

        plugin.FinishTransaction(new String("order-1"));
        // On the main thread the consume's answer is posted, so the purchase stays pending until
        // the looper is idled.
        assertTrue(plugin.HasUnfinishedTransaction());
        ShadowLooper.idleMainLooper();
        assertFalse(plugin.HasUnfinishedTransaction());

        // A new plugin's inventory query finds nothing, which shows the consume reached the stub
        // store.
        UnityPlugin next = new UnityPlugin();
        next.ReadyForMoney("public-key");
        ShadowLooper.idleMainLooper();
        assertFalse(next.HasUnfinishedTransaction());
    }

    /**
     * Runs FinishTransaction on a plain thread and waits for it to end, the way a script thread
     * would call it.
     */
    private static void finishOffTheMainThread(UnityPlugin plugin, String orderId) throws Exception {
        Thread script = new Thread(() -> plugin.FinishTransaction(orderId));
        script.start();
        script.join();
    }

    @Test
    public void offTheMainThreadTheConsumeIsSynchronousAndAFailureIsRetriedOnce() throws Exception {
        // Off the main thread the purchase is expected to be gone with no idling, so the consume
        // must finish before FinishTransaction returns.
        UnityPlugin plugin = readyPluginOwning("order-1");
        finishOffTheMainThread(plugin, new String("order-1"));
        assertFalse(plugin.HasUnfinishedTransaction());

        plugin.BeginTransaction("gems");
        pay(activity, "order-2", true);
        // This plugin is readied after order-2 was paid, so its inventory sees order-2 as owned.
        // Consuming it removes order-2 from the stub store while plugin still holds it.
        UnityPlugin other = new UnityPlugin();
        other.ReadyForMoney("public-key");
        ShadowLooper.idleMainLooper();
        finishOffTheMainThread(other, "order-2");
        // The log is cleared so that only plugin's own attempts are counted below.
        ShadowLog.reset();
        finishOffTheMainThread(plugin, "order-2");
        // Two passes of the check mean a first attempt plus one retry. With the item already gone
        // from the store both attempts fail, and the purchase stays pending.
        assertEquals(2, ShadowLog.getLogsForTag("102").stream()
                .filter(l -> l.msg.equals("FinishTransaction passed conditions.")).count());
        assertTrue(plugin.HasUnfinishedTransaction());
    }

    @Test
    public void anUnconsumedPurchaseIsPendingForTheNextPluginUntilTheActivityEnds() throws Exception {
        // The owning plugin is dropped with order-1 still unconsumed.
        readyPluginOwning("order-1");
        UnityPlugin next = new UnityPlugin();
        // Constructing a plugin is expected to make it the instance that MainActivity forwards to.
        assertSame(next, UnityPlugin.GetInstance());
        next.ReadyForMoney("public-key");
        ShadowLooper.idleMainLooper();
        assertEquals("order-1", next.GetPendingTransactionId());

        // Destroying the activity reaches the plugin through MainActivity.onDestroy. Afterwards
        // the plugin reports no pending purchase and refuses new ones.
        game.pause().stop().destroy();
        assertEquals(-1, next.GetStatusCode());
        assertFalse(next.HasUnfinishedTransaction());
        next.BeginTransaction("gems");
        assertEquals(-1, next.GetStatusCode());
    }

    @Test
    public void facebookLoginNeedsBothScreensAccepted() {
        UnityPlugin plugin = new UnityPlugin();
        plugin.FacebookLogin();
        assertEquals(0, plugin.GetFacebookStatusCode());
        answer(activity, Activity.RESULT_OK, null);
        assertEquals(0, plugin.GetFacebookStatusCode());
        answer(activity, Activity.RESULT_OK, null);
        assertEquals(1, plugin.GetFacebookStatusCode());
        assertTrue(plugin.FacebookLogined());
        assertNotNull(plugin.FacebookAccessToken());

        // Logging in again while already logged in opens no screen and keeps the status at 1.
        plugin.FacebookLogin();
        assertEquals(1, plugin.GetFacebookStatusCode());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With an open session the stub dialog sends the request at once, and the status is
        // expected to stay 1.
        plugin.FacebookSendRequest("friend", "Come and play");
        assertEquals(1, plugin.GetFacebookStatusCode());

        plugin.FacebookLogout();
        assertFalse(plugin.FacebookLogined());
        assertNull(plugin.FacebookAccessToken());
        // After logout the session is closed, so the stub dialog reports an error and the status
        // becomes -1.
        plugin.FacebookSendRequest("friend", "Come and play");
        assertEquals(-1, plugin.GetFacebookStatusCode());
    }

    @Test
    public void facebookLoginFailsWhenEitherScreenIsRefused() {
        UnityPlugin plugin = new UnityPlugin();
        plugin.FacebookLogin();
        // Refusing the first screen fails the log-in with -1.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(-1, plugin.GetFacebookStatusCode());
        assertFalse(plugin.FacebookLogined());

        plugin.FacebookLogin();
        // Accepting the first screen and refusing the second also fails, and the plugin is
        // expected to be left with no access token.
        answer(activity, Activity.RESULT_OK, null);
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(-1, plugin.GetFacebookStatusCode());
        assertFalse(plugin.FacebookLogined());
        assertNull(plugin.FacebookAccessToken());
    }
}
