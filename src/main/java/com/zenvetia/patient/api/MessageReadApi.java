/*
 * Marks one message as read by POSTing its id to the server and handing the reply to the given
 * callback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class MessageReadApi {
    public static void markMessageRead(Context context, String msgId, ApiCallback callback){
        String url = ApiConfig.baseUrl + "api/msg/read.html";
        Map<String, String> params = new HashMap<>();
        // The id is passed on as given, with no check for null.
        params.put("msgId", msgId);

        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
