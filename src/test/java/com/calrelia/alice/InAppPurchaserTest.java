/*
 * Drives InAppPurchaser against the stub billing helper under Robolectric, with a MainActivity
 * started first because MainActivity forwards activity results to InAppPurchaser.defualtPurchaser.
 * Each purchase is paid or refused by answering the buy screen the purchaser opened, using
 * UnityPluginTest.pay and answer. Status codes -1, 0 and 1 are checked as refused, waiting and
 * paid. The stub posts its inventory answer to the main looper, so a purchaser is only ready once
 * that looper has been idled.
 */
package com.calrelia.alice;

import static com.calrelia.alice.UnityPluginTest.answer;
import static com.calrelia.alice.UnityPluginTest.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaserTest {
    private MainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper delivers the inventory answer the stub posted. Without it,
     * BeginTransaction is refused with -1, as the first test shows.
     */
    private static InAppPurchaser readyPurchaser() {
        InAppPurchaser purchaser = new InAppPurchaser("public-key");
        ShadowLooper.idleMainLooper();
        return purchaser;
    }

    @Test
    public void buyingIsPaidOnlyWhenReadyAndTheStoreEchoesThePayload() throws Exception {
        // Nothing is idled before the first BeginTransaction, so the inventory answer is still
        // queued and the purchase is expected to be refused at once.
        InAppPurchaser purchaser = new InAppPurchaser("public-key");
        purchaser.BeginTransaction("gems");
        assertEquals(-1, purchaser.GetStatusCode());

        ShadowLooper.idleMainLooper();
        purchaser.BeginTransaction("gems");
        // The receipt's developerPayload is "other" rather than the payload that was sent, and
        // that is expected to fail the purchase. The cancelled screen that follows fails it too.
        pay(activity, "order-2", false);
        assertEquals(-1, purchaser.GetStatusCode());
        purchaser.BeginTransaction("gems");
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(-1, purchaser.GetStatusCode());

        purchaser.BeginTransaction("gems");
        // 0 means the buy screen is open and not yet answered.
        assertEquals(0, purchaser.GetStatusCode());
        String receipt = pay(activity, "order-1", true);
        assertEquals(1, purchaser.GetStatusCode());
        assertEquals(receipt, purchaser.GetPendingReceipt());
        assertEquals("order-1", purchaser.GetPendingTransactionId());
        // 1234 is the purchaseTime that pay writes into every receipt.
        assertEquals(1234L, purchaser.GetPendingTransactionDate());
        assertEquals("gems", purchaser.GetPendingProductId());
    }

    @Test
    public void aPurchaseFromAnEarlierSessionIsPendingUntilFinished() throws Exception {
        // This purchaser is paid and then dropped without FinishTransaction. The stub store
        // therefore keeps order-1 as owned in SharedPreferences, where the next purchaser's
        // inventory query finds it.
        readyPurchaser().BeginTransaction("gems");
        pay(activity, "order-1", true);

        InAppPurchaser purchaser = readyPurchaser();
        assertTrue(purchaser.HasUnfinishedTransaction());
        assertEquals("order-1", purchaser.GetPendingTransactionId());
        // new String gives an equal but distinct id, so the purchaser must match the order id by
        // equals and not by reference.
        purchaser.FinishTransaction(new String("order-1"));
        // The consume's answer is posted to the main looper, so the purchase is only expected to
        // be gone after idling.
        ShadowLooper.idleMainLooper();
        assertFalse(purchaser.HasUnfinishedTransaction());
        // A fresh purchaser queries the store again and finds nothing, which shows the consume
        // reached the store and not just this purchaser's fields.
        assertFalse(readyPurchaser().HasUnfinishedTransaction());
    }
}
