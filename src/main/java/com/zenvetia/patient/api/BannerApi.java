/*
 * Loads patient banner data with a POST that carries no parameters, and the reply reaches the
 * caller's ApiCallback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class BannerApi {
    public static void getPatientBanner(Context context, ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/app/static/patientBanner.html";
        // Left empty, but still passed to the shared POST helper.
        Map<String, String> params = new HashMap<>();

        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
