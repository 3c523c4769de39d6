/*
 * Shows a device's web settings page inside a WebView, loaded from the IP address passed in the
 * launching intent. Back presses step back through the page history before leaving the activity,
 * and the home button closes it.
 */
package com.teltetix.mirawire.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.teltetix.mirawire.R;

public class AirSetupActivity extends Activity {

    private String deviceIp;
    private WebView webView;


    @Override
    public void onBackPressed() {

        // Back navigation walks the WebView's own history first, so the activity is left only once
        // the first loaded page is reached.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airssetup_webview);

        webView = findViewById(R.id.webview);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The default user agent is replaced with a fixed mobile browser string plus a suffix, so
        // every request from this WebView carries it.
        String userAgent = "Mozilla/5.0 (Linux; U; Android 4.2; Ezcast Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36";
        userAgent += "/ezcast";
        webSettings.setUserAgentString(userAgent);
        webSettings.setDomStorageEnabled(true);


        deviceIp = getIntent().getStringExtra("com.teltetix.deviceip");
        String setupUrl = "http://"+deviceIp+"/websetting.html";
        webView.loadUrl(setupUrl);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
