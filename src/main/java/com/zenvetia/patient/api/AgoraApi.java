/*
 * Requests Agora info for one channel by POSTing the channel name and a token lifetime in seconds,
 * handing the reply to the caller's ApiCallback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class AgoraApi {

    public static void getAgoraInfo(Context context, String channelName,
                                     ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/agora/getAgoraInfoV1.html";
        Map<String, String> params = new HashMap<>();
        params.put("channelName", channelName);
        // 24 * 60 * 60L is 86400, one day in seconds, sent as text.
        params.put("expiredTimeInSeconds", String.valueOf(24 * 60 * 60L));

        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
