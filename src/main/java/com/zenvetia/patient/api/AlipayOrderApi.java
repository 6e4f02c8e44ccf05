/*
 * Fetches the server's order data for paying one order with Alipay, posting the order id and
 * passing the reply to the given callback.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class AlipayOrderApi {
    /**
     * The int is sent under the key "orderId".
     */
    public static void getOrderForAlipay(Context context, int orderId,
                                         ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/order/getOrderForAlipay.html";
        Map<String, String> params = new HashMap<>();
        // String.valueOf gives the decimal form, so order 42 goes out as "42".
        params.put("orderId", String.valueOf(orderId));

        HttpUtils.sendPostRequest(context, url, params, callback);
    }
}
