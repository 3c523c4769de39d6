/*
 * Short-lived activity that asks the user for screen-capture consent through
 * MediaProjectionManager and finishes once the answer arrives. On approval it forwards the result
 * code and data Intent to ScreenCastService with the startmirror action. The service needs both
 * extras to create its MediaProjection. On refusal it shows a toast and starts nothing.
 */
package com.teltetix.mirawire.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class ProjectionActivity extends Activity {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestProjection() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // onActivityResult checks for request code 1; a result with any other code is ignored
        // apart from finishing.
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), 1);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                Log.i("ProjectionActivity", "User cancelled");
                Toast.makeText(this, "user cancel", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            Log.i("ProjectionActivity", "Starting screen capture");
            Intent startServiceIntent = new Intent(this,ScreenCastService.class);
            startServiceIntent.setAction("com.teltetix.mirawire.service.startmirror");
            startServiceIntent.putExtra("resultCode", resultCode);
            startServiceIntent.putExtra("resultData", data);
            startService(startServiceIntent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestProjection();
    }
}
