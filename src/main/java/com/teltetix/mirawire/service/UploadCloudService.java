/*
 * Forwards a log message to LogUploader. An intent with action uploadcloud supplies key and msg
 * string extras, which are logged and then passed to LogUploader.upload with this service as
 * context, on the main thread. Other actions are logged as unsupported, null intents or actions
 * are ignored, and binding is not supported.
 */
package com.teltetix.mirawire.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltetix.mirawire.util.LogUploader;
import com.teltetix.mirawire.util.Logger;

public class UploadCloudService extends Service {
    public UploadCloudService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            String stateAction = intent.getAction();

            if(stateAction!=null) {
                Logger.debug(TAG, "State Action = " + stateAction);

            }
            if(stateAction!=null) {
                if(stateAction.equals("uploadcloud")) {
                    // getStringExtra returns null for a missing extra, and either value is passed
                    // on as it is.
                    String key = intent.getStringExtra("key");
                    Logger.debug(TAG, "key " + key);
                    String msg = intent.getStringExtra("msg");
                    Logger.debug(TAG, "msg " + msg);
                    LogUploader.upload(this, key, msg);
                } else {
                    Logger.debug(TAG, "receive action " + stateAction + " is not supported");
                }
            }
        }

        return START_NOT_STICKY;
    }

    private static final String TAG = "UploadCloudService";
}
