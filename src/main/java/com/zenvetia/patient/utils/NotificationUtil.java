/*
 * Posts a local push notification through JPush with the given title and text.
 */
package com.zenvetia.patient.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

public class NotificationUtil {

    /**
     * 实时通信之消息提示、展示
     */
    public static void showLocalNotification(Context context, String title, String content, long time) {
        JPushLocalNotification ln = new JPushLocalNotification();
        ln.setBuilderId(0);
        ln.setContent(content);
        ln.setTitle(title);
        // The time value doubles as the notification id, so two calls with the same time share an
        // id.
        ln.setNotificationId(time);
        JPushInterface.addLocalNotification(context, ln);
    }
}
