package com.calrelia.alice;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's player, handing activity results and its destruction on to the
 * plugins that Unity's scripts created.
 */
public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (UnityPlugin.GetInstance() != null) {
            UnityPlugin.GetInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (InAppPurchaser.defualtPurchaser != null) {
            InAppPurchaser.defualtPurchaser.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (UnityPlugin.GetInstance() != null) {
            UnityPlugin.GetInstance().onDestroy();
        }
        super.onDestroy();
    }
}
