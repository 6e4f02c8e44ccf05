/*
 * Asks the server whether an app update exists, sending a fixed channel and code that take no
 * input from the caller.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class AppUpdateApi {

    public static void checkAppUpdate(Context context, ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/app/version/update.html";
        Map<String, String> params = new HashMap<>();
        // Both values are constants, so every check sends the same pair.
        params.put("appChannel", "0");
        params.put("appCode", "201");
        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
