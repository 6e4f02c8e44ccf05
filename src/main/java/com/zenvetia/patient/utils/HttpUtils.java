/*
 * Sends Volley string requests through the shared queue in AppContext, either as an asynchronous
 * POST whose results reach an ApiCallback, or as a blocking GET that waits on a RequestFuture.
 * Both attach AppContext.sessionId as a cookie header when it is not blank, and that value is what
 * SessionUtils.saveSessionId stores. ensureRequestQueue is called before each add so that the
 * queue exists. The POST path also passes the raw NetworkResponse to the callback, and it turns a
 * 403 into a logout.
 */
package com.zenvetia.patient.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AccountManager;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.ui.activity.user.LoginActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * HTTP请求工具类，封装 Volley 库，对外提供向服务端发起请求的方法
 */
public class HttpUtils {

    private static final String TAG = HttpUtils.class.getSimpleName();

    /**
     * POST请求服务端接口，异步
     *
     * @param url      请求的URL地址
     * @param params   POST 参数
     * @param callback 请求回调
     */
    public static void sendPostRequest(final Context context, String url, final Map<String, String> params,
                                      final ApiCallback callback) {

        // The callback supplies the success and error listeners, so every POST result, whether
        // parsed or failed, ends up in that ApiCallback.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                callback.getSuccessListener(), callback.getErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A null or empty map falls back to Volley's default, which sends no body
                // parameters.
                if (params != null && params.size() != 0) {
                    return params;
                }
                return super.getParams();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs before the body is parsed into a String, so the callback sees the status
                // code and headers of each response that Volley parses.
                callback.onNetworkResponse(response);
                return super.parseNetworkResponse(response);
            }

            @Override
            public void deliverError(VolleyError error) {
                //判断是否为403
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    // A 403 logs the user out and opens the login screen, and the error is still
                    // delivered to the callback afterwards.
                    Toast.makeText(context, "登录过期,请重新登录", Toast.LENGTH_SHORT).show();
                    AccountManager.logout(context);
                    Intent intent = new Intent(context, LoginActivity.class);
                    // No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity,
                    // because Android rejects this start from most other contexts.
                    context.startActivity(intent);
                }
                super.deliverError(error);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Blank means null, empty, whitespace-only or the text "null", as
                // TimeUtils.isBlank defines it. Otherwise a new map holding only the cookie
                // replaces Volley's default headers.
                if (TimeUtils.isBlank(AppContext.sessionId)) {
                    return super.getHeaders();
                }
                Map<String,String> headers = new HashMap<>();
                headers.put("cookie",AppContext.sessionId);
                return headers;
            }


        };

        Log.i("xzAgoraEngine", request.getUrl());
        AppContext.ensureRequestQueue();
        AppContext.requestQueue.add(request);
    }

    /**
     * 同步发起GET请求，超时30秒
     */
    public static String getStringSync(String requestUrl, Response.ErrorListener listener) {
        RequestFuture<String> future = RequestFuture.newFuture();
        // The URL-only constructor makes a GET. The future acts as both listener and error
        // listener, and the headers follow the same cookie rule as the POST.
        StringRequest request = new StringRequest(requestUrl, future, future){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (TimeUtils.isBlank(AppContext.sessionId)) {
                    return super.getHeaders();
                }
                Map<String,String> headers = new HashMap<>();
                headers.put("cookie",AppContext.sessionId);
                return headers;
            }
        };

        AppContext.ensureRequestQueue();
        AppContext.requestQueue.add(request);
        // Stays null on interrupt, failure or timeout, and in each case listener gets the cause
        // wrapped in a VolleyError, once.
        String resp = null;

        try {
            // get() blocks the calling thread for up to 30 seconds, so calling this from the UI
            // thread stalls it.
            resp = future.get(30L,
                    TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sync Get-Request Interrupted Error: ", e);
            listener.onErrorResponse(new VolleyError(e));
        } catch (ExecutionException e) {
            Log.e(TAG, "Sync Get-Request Failed: ", e);
            // The cause here is the request's own VolleyError, which the listener receives wrapped
            // in one more VolleyError.
            listener.onErrorResponse(new VolleyError(e));
        } catch (TimeoutException e) {
            Log.e(TAG, "Sync Get-Request Timeout Error: ", e);
            listener.onErrorResponse(new VolleyError(e));
        }

        return resp;
    }


}
