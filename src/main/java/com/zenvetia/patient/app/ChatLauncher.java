/*
 * Opens ChatActivity for one peer, putting the display name, avatar and mode into extras keyed
 * name, avatar and mode; AgoraEngine calls it with MODE_ALL.
 */
package com.zenvetia.patient.app;

import android.content.Context;
import android.content.Intent;

import com.zenvetia.patient.ui.activity.ChatActivity;

public class ChatLauncher {
	
	public static void startChatActivity(Context context, String name, String headImage, int switchMode) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("avatar", headImage);
		intent.putExtra("mode", switchMode);
        context.startActivity(intent);
	}

}
