/*
 * Fetches two sets of patient home page data, the main page data and the slider notices. Each is a
 * POST with no parameters whose reply goes to the given callback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class HomePageApi {

    public static void getPatientHomePageData(Context context, ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/patient/index/getPatientHomePageData.html";
        Map<String, String> params = new HashMap<>();

        HttpUtils.sendPostRequest(context, url, params, callback);
    }

    /**
     * Same pattern as getPatientHomePageData, and only the endpoint differs.
     */
    public static void getPatientHomePageSliderNotice(Context context, ApiCallback callback){
        String url = ApiConfig.baseUrl + "api/patient/index/getPatientHomePageSliderNotice.html";
        Map<String, String> params = new HashMap<>();

        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
