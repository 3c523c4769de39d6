/*
 * Robolectric tests of the device settings page. Started with the device IP extra, it loads that
 * device's websetting.html in a WebView with JavaScript, DOM storage and its own user agent. Back
 * steps through the page history before finishing, and the up arrow finishes.
 */
package com.teltetix.mirawire.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.teltetix.mirawire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AirSetupActivityTest {
    /**
     * setup() runs create, start and resume, so the page load has already been requested when each
     * test looks.
     */
    private static ActivityController<AirSetupActivity> start() {
        Intent intent = new Intent().putExtra("com.teltetix.deviceip", "10.63.63.2");
        return Robolectric.buildActivity(AirSetupActivity.class, intent).setup();
    }

    @Test
    public void loadsTheDeviceSettingsPage() {
        AirSetupActivity activity = start().get();
        WebView webView = activity.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        assertEquals("http://10.63.63.2/websetting.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals("Mozilla/5.0 (Linux; U; Android 4.2; Ezcast Build/KOT49H) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Version/4.0 Mobile Safari/537.36/ezcast", settings.getUserAgentString());
    }

    @Test
    public void backWalksThePageHistoryThenFinishes() {
        AirSetupActivity activity = start().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        // canGoBack is set by hand on the shadow. With history, back calls goBack exactly once and
        // the activity keeps running.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back finishes the activity instead.
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upArrowFinishes() {
        AirSetupActivity activity = start().get();
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
