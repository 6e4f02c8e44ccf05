/*
 * Keeps the session cookie that HttpUtils sends with requests, and builds that cookie text from a
 * server cookie string.
 */
package com.zenvetia.patient.utils;

import android.content.Context;
import android.util.Log;

import com.zenvetia.patient.app.AppContext;

public class SessionUtils {
    /**
     * 保存SESSION ID 到内存及本地
     */
    public static void saveSessionId(Context context, String setCookieValue) {
        // Blank input, as TimeUtils.isBlank defines it, is ignored so that any current session is
        // kept. Otherwise the same text goes into both AppContext fields and into preferences
        // under XZ_SESSION_ID.
        if (!TimeUtils.isBlank(setCookieValue)) {
            AppContext.sessionId = setCookieValue;
            AppContext.cookieDomain = setCookieValue;
            PrefsUtil.putString(context, "XZ_SESSION_ID", setCookieValue);
        }
    }

    /**
     * 解析服务端返回的 Cookie 字符串，提取其中的 JSESSIONID 及 Domain，生成后续请求需要的 Cookie 字符串；解析失败时返回空字符串
     */
    public static String parseSessionCookie(String cookies) {
        StringBuffer sb = new StringBuffer();
        String domain = null;
        String tmp = "";
        try {
            // Example: "JSESSIONID=ab; Path=/; Domain=.d" splits into "JSESSIONID=ab", " Path=/"
            // and " Domain=.d", which gives "JSESSIONID=ab; Domain=.d".
            String[] arr = cookies.split(";");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].contains("JSESSIONID")) {
                    sb.append(arr[i]);
                }
                if (arr[i].startsWith(" Domain=.")) {
                    domain = arr[i];
                }
            }
            // With no JSESSIONID segment, lastIndexOf returns -1 and substring throws, so the
            // catch leaves tmp empty. Null input fails the same way at split. When several
            // segments match, only the text from the last JSESSIONID onward is kept.
            tmp = sb.substring(sb.lastIndexOf("JSESSIONID"));
            tmp += domain == null ? "" : ";" + domain;

            Log.i("xzAgoraEngine", "cookies parsed");
        } catch (Exception e) {

        }

        return tmp;
    }

}
