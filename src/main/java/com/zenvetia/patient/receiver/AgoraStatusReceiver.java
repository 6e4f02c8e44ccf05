/*
 * Turns three broadcast actions into the home fragment's error note: login success hides it, login
 * failure or logout shows it, and other actions are ignored.
 */
package com.zenvetia.patient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvetia.patient.ui.activity.MainActivity;

public class AgoraStatusReceiver extends BroadcastReceiver {

    private MainActivity activity;

    public AgoraStatusReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives before the activity or its home fragment exists is dropped
        // rather than dereferenced.
        if(activity == null || activity.mHomefragment == null) return;
        String action = intent.getAction();
        if ("action.agora_login_success".equals(action)) {
            activity.mHomefragment.showErrorNote(false);
        }
        else if ("action.agora_login_fail".equals(action)) {
            activity.mHomefragment.showErrorNote(true);
        }
        else if ("action.agora_logout".equals(action)){
            activity.mHomefragment.showErrorNote(true);
        }
    }
}
