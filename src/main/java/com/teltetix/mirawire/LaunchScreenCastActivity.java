/*
 * Activity that shows nothing. It passes one recognised launch action and its port to the
 * screen-cast service, then closes.
 */
package com.teltetix.mirawire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltetix.mirawire.service.ScreenCastService;

public class LaunchScreenCastActivity extends Activity {
    private void handleLaunchIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals("com.teltetix.mirawire.service.initadbmirror")) {
            // A missing port extra arrives as -1 and goes to the service unchanged.
            int port = intent.getIntExtra("port", -1);
            Intent i = new Intent(this, ScreenCastService.class);
            i.setAction("com.teltetix.mirawire.service.initadbmirror");
            i.putExtra("port", port);
            startService(i);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleLaunchIntent(getIntent());
        // This runs for every launch, including a null or unknown action, so the activity never
        // stays on screen.
        finish();
    }
}
