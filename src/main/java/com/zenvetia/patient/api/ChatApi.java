/*
 * Wraps three chat requests: paging a patient and doctor's messages from a given message id,
 * saving one message as JSON, and checking whether the pair may chat. Each one builds a form map
 * and POSTs it through HttpUtils.
 */
package com.zenvetia.patient.api;

import android.content.Context;

import com.google.gson.Gson;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.bean.SaveMessageBean;
import com.zenvetia.patient.utils.HttpUtils;
import com.zenvetia.patient.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class ChatApi {
    public static void listChatMessages(Context context, int patientId, int doctorId, String lastMessageId,
                                        ApiCallback callback) {
        String url = ApiConfig.baseUrl + "api/msg/listChatMessageForClient.html";
        Map<String, String> params = new HashMap<>();
        params.put("patientId", String.valueOf(patientId));
        params.put("doctorId", String.valueOf(doctorId));
        // lastMessageId is already a String, and String.valueOf turns a null id into the text
        // "null".
        params.put("lastMessageId", String.valueOf(lastMessageId));
        HttpUtils.sendPostRequest(context, url, params, callback);
    }

    public static void saveChatMessage(Context context, SaveMessageBean message, ApiCallback callback){
        String url = ApiConfig.baseUrl + "api/msg/saveChatMessage.html";
        Map<String, String> params = new HashMap<>();
        // The whole bean goes as one JSON string under a single form key, not as one field per
        // property.
        params.put("saveMessageRequest", new Gson().toJson(message));
        HttpUtils.sendPostRequest(context, url, params, callback);
    }

    /**
     * Takes both ids as Strings and sends them unchanged, while listChatMessages converts int ids.
     */
    public static void judgeChatAble(Context context, String patientId, String doctorId, ApiCallback callback){
        String url = ApiConfig.baseUrl + "api/order/judgeChatAble.html";
        Map<String, String> params = new HashMap<>();
        params.put("doctorId", doctorId);
        params.put("patientId", patientId);
        HttpUtils.sendPostRequest(context, url, params, callback);
    }

}
