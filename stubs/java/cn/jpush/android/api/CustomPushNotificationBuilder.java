// Stand-in for the JPush client's CustomPushNotificationBuilder (cn.jpush.android.api), written from
// the project's callers (MainActivity.setPushNotifiyBar): the look of a notification, a custom layout
// with an icon, a title and a text view, plus the status bar icon, flags and defaults.
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {

    final int layoutId;
    final int iconViewId;
    final int titleViewId;
    final int textViewId;

    public int statusBarDrawable;
    public int layoutIconDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public CustomPushNotificationBuilder(Context context, int layoutId, int iconViewId, int titleViewId, int textViewId) {
        this.layoutId = layoutId;
        this.iconViewId = iconViewId;
        this.titleViewId = titleViewId;
        this.textViewId = textViewId;
    }
}
