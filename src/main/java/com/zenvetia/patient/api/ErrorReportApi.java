/*
 * Posts an error text to the server as a report, prefixed with the app's logo text when one is
 * set, and ignores the outcome.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.android.volley.VolleyError;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class ErrorReportApi {

    public static void reportError(Context context, String error) {
        String url = ApiConfig.baseUrl + "api/report/error.html";
        Map<String, String> params = new HashMap<>();
        // When hasLogo is false, no logo text is added.
        String logo = AppContext.hasLogo ? AppContext.logo : "";
        // The message joins the logo, a fixed label and the error, in that order.
        params.put("msg", logo + "患者 " + error);
        // Both handlers are empty, so the caller learns nothing of success or failure.
        HttpUtils.sendPostRequest(context, url, params, new ApiCallback(context) {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }
}
