/*
 * Requests the newest messages with a POST that carries no parameters, so nothing in the request
 * names the patient. The reply reaches the caller's ApiCallback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class NewestMessagesApi {

    public static void listPatientNewestMessages(Context context,
                                     ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/msg/listPatientNewestMessages.html";
        Map<String, String> params = new HashMap<>();

        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
