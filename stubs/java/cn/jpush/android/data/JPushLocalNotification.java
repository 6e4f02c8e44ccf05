// Stand-in for the JPush client's JPushLocalNotification (cn.jpush.android.data), written from the
// project's callers (utils/NotificationUtil): a notice the app posts itself through
// JPushInterface.addLocalNotification. The getters serve JPushInterface.
package cn.jpush.android.data;

public class JPushLocalNotification {

    private long builderId;
    private String content;
    private String title;
    private long notificationId;

    public void setBuilderId(long builderId) {
        this.builderId = builderId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getBuilderId() {
        return builderId;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public long getNotificationId() {
        return notificationId;
    }
}
