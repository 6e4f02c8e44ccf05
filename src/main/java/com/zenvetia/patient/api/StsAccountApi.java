/*
 * Fetches STS account data with HttpUtils.getStringSync and parses the returned JSON into a
 * GetSTSAccountBean with Gson.
 */
package com.zenvetia.patient.api;

import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.bean.GetSTSAccountBean;
import com.zenvetia.patient.utils.HttpUtils;

public class StsAccountApi {
    private static final String TAG = StsAccountApi.class.getSimpleName();

    /**
     * errorListener is handed to the request helper. The caller gets the parsed bean, or null when
     * the body is not valid JSON for it.
     */
    public static GetSTSAccountBean applyStsAccount(Response.ErrorListener errorListener) {
        String url = ApiConfig.baseUrl + "api/aliyun/oss/applySTSAccount.html";
        String jsonResponse = HttpUtils.getStringSync(url, errorListener);
        GetSTSAccountBean getSTSAccountBean = null;
        try {
            getSTSAccountBean = new Gson().fromJson(jsonResponse, GetSTSAccountBean.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Json Parsing Failed: ", e);
        }
        return getSTSAccountBean;
    }
}
