/*
 * Listens for the upload service's status broadcasts, which carry an int flag extra, and on a
 * finished upload passes the ImageUploadResult to the chat fragment of the chat activity held by
 * AgoraEngine.
 */
package com.zenvetia.patient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.bean.ImageUploadResult;

public class ImageUploadReceiver extends BroadcastReceiver {

    private final static String TAG = ImageUploadReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG,"onReceive:" + Thread.currentThread().getId());
        // A missing flag defaults to -1, so an intent without one takes the service-destroyed
        // branch.
        int flag = intent.getIntExtra("com.zenvetia.doctor.message.FLAG", -1);

        Log.d(TAG," flag:" + flag);

        // 0: service started, -1: service destroyed, 1: upload finished
        switch (flag) {
            case 0:
                break;
            case -1:
                Log.d(TAG, "ImageUpload Service Destroy...");
                break;
            case 1:
                ImageUploadResult result = intent.getParcelableExtra("com.zenvetia.doctor.message.RESULT");
                Log.d(TAG, "ImageUpload Result.... " + result.getObjectKey() + "status: "+result.getStatus());
                updateChatPic(result);
                break;
        }
    }

    /**
     * Does nothing when no chat activity is registered, so a result that arrives after the chat is
     * closed is dropped.
     */
    private void updateChatPic(ImageUploadResult result) {
        if (AgoraEngine.getInstance().chatActivity != null) {
            AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().updatePic(result);
        }
    }
}
