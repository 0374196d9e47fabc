/*
 * Runs the plugin's purchase and Facebook flows, then the purchaser's purchase flow, against the
 * stub store and sign-in, each time idling the main looper after setup so the posted inventory
 * answer arrives before buying. Every screen is answered through UnityPluginTest.answer, so each
 * result travels through MainActivity.
 */
package com.calrelia.alice;

import static com.calrelia.alice.UnityPluginTest.answer;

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

    @Test
    public void script() {
        // Sends Robolectric's captured Log output to standard output, so the plugins' log lines
        // print between the show lines.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        UnityPlugin plugin = new UnityPlugin();
        plugin.ReadyForMoney("base64-public-key");
        ShadowLooper.idleMainLooper();
        show("new UnityPlugin(); ReadyForMoney(key); HasUnfinishedTransaction()", plugin.HasUnfinishedTransaction());
        plugin.BeginTransaction("gem_pack");
        show("BeginTransaction(\"gem_pack\"); GetStatusCode() with the buy screen open", plugin.GetStatusCode());
        // A cancel with no data, which the stub helper reports as a purchase not paid.
        answer(activity, Activity.RESULT_CANCELED, null);
        show("user backs out; GetStatusCode()", plugin.GetStatusCode());

        plugin.FacebookLogin();
        // Two OK answers, one for each screen the log-in opens.
        answer(activity, Activity.RESULT_OK, null);
        answer(activity, Activity.RESULT_OK, null);
        show("FacebookLogin, both screens accepted; GetFacebookStatusCode()", plugin.GetFacebookStatusCode());
        show("FacebookAccessToken()", plugin.FacebookAccessToken());
        // This is sent while logged in, so the stub dialog answers with a new request id.
        plugin.FacebookSendRequest("friend-id", "Come and play");
        show("FacebookSendRequest; GetFacebookStatusCode()", plugin.GetFacebookStatusCode());
        plugin.FacebookLogout();
        show("FacebookLogout; FacebookLogined()", plugin.FacebookLogined());

        // The purchaser takes its key in the constructor, where the plugin takes it in
        // ReadyForMoney. The looper is idled the same way before buying.
        InAppPurchaser purchaser = new InAppPurchaser("base64-public-key");
        ShadowLooper.idleMainLooper();
        show("new InAppPurchaser; HasUnfinishedTransaction()", purchaser.HasUnfinishedTransaction());
        purchaser.BeginTransaction("gem_pack");
        show("BeginTransaction(\"gem_pack\"); GetStatusCode() with the buy screen open", purchaser.GetStatusCode());
        answer(activity, Activity.RESULT_CANCELED, null);
        show("user backs out; GetStatusCode()", purchaser.GetStatusCode());
    }
}
