package com.calrelia.alice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Unity scripts' part: starts the game's activity, calls the plugins as a script would and
 * prints each call with what came back. Asserts nothing; run with mvn -q test -Dtest=UnityScriptExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    private Activity activity;

    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** The user answers the screen that is open: the store's buy screen or Facebook's. */
    private void userAnswers(int resultCode) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, null);
    }

    @Test
    public void script() {
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        UnityPlugin plugin = new UnityPlugin();
        plugin.ReadyForMoney("base64-public-key");
        ShadowLooper.idleMainLooper();
        show("new UnityPlugin(); ReadyForMoney(key); HasUnfinishedTransaction()", plugin.HasUnfinishedTransaction());
        plugin.BeginTransaction("gem_pack");
        show("BeginTransaction(\"gem_pack\"); GetStatusCode() with the buy screen open", plugin.GetStatusCode());
        userAnswers(Activity.RESULT_CANCELED);
        show("user backs out; GetStatusCode()", plugin.GetStatusCode());

        plugin.FacebookLogin();
        userAnswers(Activity.RESULT_OK);
        userAnswers(Activity.RESULT_OK);
        show("FacebookLogin, both screens accepted; GetFacebookStatusCode()", plugin.GetFacebookStatusCode());
        show("FacebookAccessToken()", plugin.FacebookAccessToken());
        plugin.FacebookSendRequest("friend-id", "Come and play");
        show("FacebookSendRequest; GetFacebookStatusCode()", plugin.GetFacebookStatusCode());
        plugin.FacebookLogout();
        show("FacebookLogout; FacebookLogined()", plugin.FacebookLogined());

        InAppPurchaser purchaser = new InAppPurchaser("base64-public-key");
        ShadowLooper.idleMainLooper();
        show("new InAppPurchaser; HasUnfinishedTransaction()", purchaser.HasUnfinishedTransaction());
        purchaser.BeginTransaction("gem_pack");
        show("BeginTransaction(\"gem_pack\"); GetStatusCode() with the buy screen open", purchaser.GetStatusCode());
        userAnswers(Activity.RESULT_CANCELED);
        show("user backs out; GetStatusCode()", purchaser.GetStatusCode());
    }
}
