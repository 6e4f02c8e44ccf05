/*
 * Shows a share dialog with WeChat, WeChat Moments and QQ buttons, and each button shares the
 * current web media on its platform through the share SDK. The helper holds the context, the
 * dialog and the media, and show only builds a dialog once setMedia has supplied media. All three
 * click listeners report to one share listener, which shows a toast for success, for failure with
 * the error message, or for cancel.
 */
package com.zenvetia.patient.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.zenvetia.patient.ui.widget.ShareDialog;

/**
 * 分享助手类
 */
public class ShareHelper {

    /**
     * Each click listener casts this to Activity, so the helper has to be built with an Activity
     * context.
     */
    private Context context;

    private ShareDialog shareDialog;

    private UMWeb media;

    /**
     * Call before show(), since the dialog is built only once media is set. Listeners read this
     * field at click time, so a later call changes what is shared.
     */
    public void setMedia(UMWeb media) {
        this.media = media;
    }

    public ShareHelper(Context context) {
        this.context = context;
    }




    /**
     * The dialog is created on the first call and reused on later calls. With no media set,
     * nothing is shown.
     */
    public void show(){
        if (shareDialog == null && media != null) {
            shareDialog = new ShareDialog(context);
            shareDialog.setWechatListener(wechatListener);
            shareDialog.setWechatMomentListener(wechatMomentListener);
            shareDialog.setQQListener(qqListener);
        }

        if (shareDialog != null) {
            shareDialog.show();
        }
    }


    private View.OnClickListener wechatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)
                    .withMedia(media)
                    .setCallback(shareListener)
                    .share();
        }
    };
    private View.OnClickListener wechatMomentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withMedia(media)
                    .setCallback(shareListener)
                    .share();
        }
    };
    private View.OnClickListener qqListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ShareAction((Activity) context)
                    .setPlatform(SHARE_MEDIA.QQ)
                    .withMedia(media)
                    .setCallback(shareListener)
                    .share();
        }
    };

    /**
     * onStart does nothing. Each of the other three outcomes shows a long toast on the stored
     * context.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(context, "分享失败," + t.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(context, "分享取消", Toast.LENGTH_LONG).show();
        }
    };

}
