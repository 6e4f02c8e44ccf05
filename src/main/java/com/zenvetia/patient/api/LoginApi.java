/*
 * Logs a patient in with a phone and verification code through the OkHttp-based HttpUtil. It also
 * binds a registration id and a device description to the user through HttpUtils.
 */
package com.zenvetia.patient.api;

import android.content.Context;
import android.os.Build;

import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtil;
import com.zenvetia.patient.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginApi {

    public static void login(String phone, String verifyCode, String rId, String logo,
                             com.squareup.okhttp.Callback callback) {
        String url = ApiConfig.baseUrl + "passport/login.html";
        final Map params = new HashMap();
        params.put("username", phone);
        params.put("userType", "2");
        // The verification code goes under the password key.
        params.put("password", verifyCode);
        // The device text runs model, SDK level and logo together: model "Pixel" on SDK 30 with
        // logo "X" gives "Pixel SDK-30X".
        params.put("loginDevice", android.os.Build.MODEL + " SDK-" + android.os.Build.VERSION.SDK_INT + logo);
        params.put("registrationId", rId);
        HttpUtil.sendRequest(url, params, callback);
    }

    public static void bindLoginInfo(Context context, String rId, String logo, ApiCallback callback){
        String url = ApiConfig.baseUrl + "api/common/user/bindLoginInfo.html";
        final Map params = new HashMap();
        params.put("registrationId", rId);
        // Built the same way as loginDevice in login, but sent under the key "device".
        params.put("device", Build.MODEL + " SDK-" + Build.VERSION.SDK_INT + logo);
        HttpUtils.sendPostRequest(context, url, params, callback);
    }

}
