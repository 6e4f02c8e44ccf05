/*
 * Requests the symptom label list from the registration endpoint with an empty POST, passing the
 * reply to the caller's ApiCallback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class SymptomLabelApi {

    public static void listSymptomLabels(Context context, ApiCallback callback){
        String url = ApiConfig.baseUrl + "api/patient/register/listSymptomLabels.html";
        // No filters are sent, so every call makes the same request.
        Map<String, String> params = new HashMap<>();
        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
