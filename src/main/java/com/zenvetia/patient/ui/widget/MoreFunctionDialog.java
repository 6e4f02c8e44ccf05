package com.zenvetia.patient.ui.widget;

import android.content.Context;

import com.zenvetia.patient.app.AgoraEngine;

/**
 * Chat's add-button sheet. Its photo row opens the camera through the chat fragment's
 * goToTackPhoto; the picture comes back to ChatActivity.onActivityResult.
 */
public class MoreFunctionDialog extends ActionSheetDialog {

    public MoreFunctionDialog(Context context) {
        super(context);
        init();
        addSheetItem("拍照", SheetItemColor.Blue, new OnSheetItemClickListener() {
            @Override
            public void onItemClick(int which) {
                AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().goToTackPhoto();
            }
        });
    }
}
