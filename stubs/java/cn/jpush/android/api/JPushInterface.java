// Stand-in for the JPush client's JPushInterface (cn.jpush.android.api), written from the project's
// callers (MainActivity, both LoginActivity screens, utils/NotificationUtil). There is no push
// service here: init makes this device's registration id once (kept in the "jpush" preferences, so
// it stays the same across starts) and getRegistrationID returns it ("" before init); the
// notification builders and the latest-number limit are kept; addLocalNotification posts through
// NotificationManager with the builder registered under the notice's builder id (a plain
// notification when none is), keeping at most the latest number of these notices in the bar.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {

    private static final String TAG = "JPush";
    private static final String PREFS = "jpush";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String CHANNEL_ID = "jpush";

    private static boolean debugMode;
    private static final Map<Integer, CustomPushNotificationBuilder> builders = new HashMap<>();
    /** 0 means no limit. */
    private static int latestNotificationNumber;
    private static final ArrayDeque<Integer> shownIds = new ArrayDeque<>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_REGISTRATION_ID)) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        if (debugMode) {
            Log.d(TAG, "init, registration id " + getRegistrationID(context));
        }
    }

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setPushNotificationBuilder(Integer builderId, CustomPushNotificationBuilder builder) {
        synchronized (builders) {
            builders.put(builderId, builder);
        }
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
        latestNotificationNumber = maxNum;
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notice) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "JPush", NotificationManager.IMPORTANCE_DEFAULT));
            }
            nb = new Notification.Builder(context, CHANNEL_ID);
        } else {
            nb = new Notification.Builder(context);
        }
        nb.setContentTitle(notice.getTitle())
                .setContentText(notice.getContent())
                .setWhen(System.currentTimeMillis());
        CustomPushNotificationBuilder builder;
        synchronized (builders) {
            builder = builders.get((int) notice.getBuilderId());
        }
        Notification notification;
        if (builder != null) {
            RemoteViews views = new RemoteViews(context.getPackageName(), builder.layoutId);
            views.setImageViewResource(builder.iconViewId, builder.layoutIconDrawable);
            views.setTextViewText(builder.titleViewId, notice.getTitle());
            views.setTextViewText(builder.textViewId, notice.getContent());
            nb.setSmallIcon(builder.statusBarDrawable).setContent(views);
            notification = nb.build();
            notification.flags |= builder.notificationFlags;
            notification.defaults |= builder.notificationDefaults;
        } else {
            nb.setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true);
            notification = nb.build();
        }
        int id = (int) notice.getNotificationId();
        manager.notify(id, notification);
        synchronized (shownIds) {
            shownIds.remove(id);
            shownIds.add(id);
            while (latestNotificationNumber > 0 && shownIds.size() > latestNotificationNumber) {
                manager.cancel(shownIds.poll());
            }
        }
        if (debugMode) {
            Log.d(TAG, "local notification " + id + ": " + notice.getTitle());
        }
    }
}
