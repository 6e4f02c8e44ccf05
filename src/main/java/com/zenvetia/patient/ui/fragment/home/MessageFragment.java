/*
 * Web page fragment that loads the message and diagnosis route under ApiConfig.baseUrl. It exposes
 * readMessage to page JavaScript, and that method only writes a log line.
 */
package com.zenvetia.patient.ui.fragment.home;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.fragment.base.CommonWebViewFragment;

public class MessageFragment extends CommonWebViewFragment{
    @Override
    public String getUrl() {
        return ApiConfig.baseUrl + "#/p-message-diagnose";
    }

    @Override
    public void initWebView() {
        super.initWebView();
    }

    @JavascriptInterface
    public void readMessage(){
        Log.i("xzAgoraEngine","readMessage call bug do nothing");
    }

}
