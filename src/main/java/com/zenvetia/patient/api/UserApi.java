/*
 * Fetches user info two ways: short info for a user named by id and type, or info on the current
 * user with no parameters. Both POST through HttpUtils.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class UserApi {

    public static void getUserSimpleInfo(Context context, int userType, String userId, ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/common/user/getUserSimpleInfo.html";
        Map<String, String > params = new HashMap<>();
        params.put("userId", userId);
        // userType is an int sent as text, while userId arrives already as a String.
        params.put("userType", String.valueOf(userType));
        HttpUtils.sendPostRequest(context, url, params, callback);
    }

    public static void getCurrentUserInfo(Context context, ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/common/user/getCurrentUserInfo.html";
        Map<String, String > params = new HashMap<>();
        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
