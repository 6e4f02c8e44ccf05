/*
 * Turns Volley's listener interfaces into one abstract callback: subclasses implement onSuccess
 * and onError, and the listeners from the getters forward to them. The context is kept so that,
 * when it is MainActivity, a failure with no response also shows a toast through that activity's
 * handler.
 */
package com.zenvetia.patient.api.callback;

import android.content.Context;
import android.os.Message;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvetia.patient.ui.activity.MainActivity;

public abstract class ApiCallback {
    /**
     * Used only to test for MainActivity and reach its handler.
     */
    private Context context;
    private Response.Listener<String> successListener;
    private Response.ErrorListener errorListener;

    public ApiCallback(Context context) {
        this.context = context;
    }

    public Response.Listener<String> getSuccessListener() {
        // Each call builds a new listener and overwrites the field, so the getter can be called
        // again safely.
        this.successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onSuccess(response);
            }
        };
        return successListener;
    }

    public Response.ErrorListener getErrorListener() {
        this.errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure reaches onError. One with no response also asks MainActivity's
                // user to check the network.
                if (error.networkResponse != null) {
                    onError(error);
                } else {
                    // No response at all: ask the user to check the network
                    if (context instanceof MainActivity) {
                        // The toast text travels in obj, and the handler picks the action from
                        // what.
                        Message msg = Message.obtain();
                        msg.obj = "请检查您设备的网络";
                        msg.what = MainActivity.MSG_CODE_SHOW_TOAST;
                        ((MainActivity) context).mHandler.sendMessage(msg);
                    }
                    onError(error);
                }
            }
        };
        return errorListener;
    }

    /**
     * Does nothing by default, and subclasses may override it to see the raw response.
     */
    public void onNetworkResponse(NetworkResponse response) {

    }

    public abstract void onSuccess(String response);

    public abstract void onError(VolleyError error);
}
