/*
 * Starts CommonWebViewActivity with the address in the "url" extra, optionally with text under
 * "right_content". openScanResult reuses the plain page path.
 */
package com.zenvetia.patient.utils;

import android.content.Context;
import android.content.Intent;

import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;

/**
 * 打开WebView
 */
public class WebViewLauncher {
    public static void openWebView(Context context,String url){
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.setClass(context, CommonWebViewActivity.class);
        // No FLAG_ACTIVITY_NEW_TASK is added, so callers should pass an Activity. Android rejects
        // this start from most other contexts.
        context.startActivity(intent);
    }

    public static void openWebViewWithRightButton(Context context,String url,String rightContent){
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.putExtra("right_content", rightContent);
        intent.setClass(context, CommonWebViewActivity.class);
        context.startActivity(intent);
    }

    /**
     * A scanned code holds the address of its page, which opens like any other web page.
     */
    public static void openScanResult(Context context, String text) {
        openWebView(context, text);
    }

}
