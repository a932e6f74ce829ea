package com.lorsalia.mytargafleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launchLoadsThePageWithTheBridge() throws Exception {
        MainActivity activity = launch(launcherIntent());
        ShadowWebView webView = shadowOf(activity.wv);

        assertTrue(activity.wv.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getJavascriptInterface("jsInterface") instanceof JavaScriptInterface);
        assertEquals("file:///android_asset/www/index.html?so=G", webView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transitionView).getVisibility());
        assertNotNull(activity.getAssets().open("www/index.html"));
    }
}
