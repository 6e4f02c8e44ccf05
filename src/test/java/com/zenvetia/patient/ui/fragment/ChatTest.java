/*
 * Exercises the chat screen end to end with ChatTestBase's steps: openMain signs in and brings
 * signalling online, openChat opens a doctor's conversation from the messages tab, and texts reads
 * the rows shown. AgoraAPIOnlySignal records every outgoing call in its sent list, and a test
 * plays the doctor through peer(...).sendMessage followed by awaitCallbacks. The first test sends,
 * receives, ends the chat through its confirmation dialog, checks the saved messages and the
 * notification that follows, then reopens the chat; the second shows that sending is blocked
 * offline and without a paid order. find locates a view by its exact text.
 */
package com.zenvetia.patient.ui.fragment;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvetia.patient.R;
import com.zenvetia.patient.bean.MessageBean;
import com.zenvetia.patient.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.agora.AgoraAPIOnlySignal;
import stubserver.PaidOrder;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {

    @Test
    public void paidChatSendsReceivesSavesOnEndAndRestores() throws Exception {
        // a message the doctor's side saved while the patient was away
        server.addDoctorMessage(PATIENT, "20001", "昨晚睡得怎么样");
        // Marks the order between patient 10001 and doctor 20001 as paid, which the test expects
        // to enable sending; sendingNeedsNetworkAndAPaidOrder skips this step and gets the
        // purchase notice instead.
        PaidOrder.mark(server, 10001, 20001);
        openMain();
        ActivityController<ChatActivity> controller = openChat("王建国");
        final ChatActivity chat = controller.get();
        assertEquals("王建国", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        // mChatable turning true is the point after which a send goes out instead of being
        // refused.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getChatFragmentInstance().mChatable;
            }
        });
        assertTrue(texts(chat).contains("昨晚睡得怎么样"));

        send(chat, "今晚我试试");
        // The newest recorded call must go to the doctor's signalling account, and its JSON must
        // carry the text, sender 2 (the value the patient's own messages carry), and the doctor
        // and patient ids.
        AgoraAPIOnlySignal.Sent sent = AgoraAPIOnlySignal.sent.get(AgoraAPIOnlySignal.sent.size() - 1);
        assertEquals("13900000001", sent.account);
        JsonObject bean = JsonParser.parseString(sent.text).getAsJsonObject();
        assertEquals("今晚我试试|2|20001|10001", bean.get("content").getAsString() + "|" + bean.get("sender")
                + "|" + bean.get("doctorId") + "|" + bean.get("patientId"));
        assertTrue(texts(chat).contains("今晚我试试"));

        long id = System.currentTimeMillis();
        AgoraAPIOnlySignal.peer("13900000001", 20001).sendMessage(new Gson().toJson(
                new MessageBean(10001, 20001, 1, id, 1, "好的，明天告诉我结果", id)));
        // awaitCallbacks lets the injected message's callbacks run before the rows are polled.
        AgoraAPIOnlySignal.awaitCallbacks();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(chat).contains("好的，明天告诉我结果");
            }
        });

        chat.findViewById(R.id.layout_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // opened from the list, the question has no message row: title, divider and buttons
        assertEquals(3, ((ViewGroup) ((ViewGroup) confirm.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        find(confirm.getWindow().getDecorView(), "取消").performClick();
        // Cancelling must close the dialog and leave the chat open.
        assertFalse(confirm.isShowing() || chat.isFinishing());
        chat.findViewById(R.id.layout_right).performClick();
        // The same confirm object is searched again, so the second tap must show the same dialog
        // instance.
        find(confirm.getWindow().getDecorView(), "确定结束").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chat.isFinishing());
        // The lifecycle is run through to destroy before the wait, which then holds until both the
        // patient's and the doctor's messages are saved on the server.
        controller.pause().stop().destroy();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<String> saved = new ArrayList<>();
                for (StubServer.ChatMessage m : server.messages(PATIENT, "20001")) {
                    saved.add(m.content);
                }
                return saved.contains("今晚我试试") && saved.contains("好的，明天告诉我结果");
            }
        });

        // with the chat closed, the doctor's next message becomes a notification
        id = System.currentTimeMillis();
        AgoraAPIOnlySignal.peer("13900000001", 20001).sendMessage(new Gson().toJson(
                new MessageBean(10001, 20001, 1, id, 1, "记得早点休息", id)));
        AgoraAPIOnlySignal.awaitCallbacks();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first notification, because this test posts none before the chat
        // closes.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("王建国", shadowOf(n).getContentTitle().toString());
        assertEquals("记得早点休息", shadowOf(n).getContentText().toString());

        // reopened, the chat shows its stored history before anything is fetched
        openChat("王建国");
        // openedWith was captured before the delayed fetch, so its last two entries, in order,
        // must come from stored history.
        List<String> restored = openedWith.subList(openedWith.size() - 2, openedWith.size());
        assertEquals(Arrays.asList("今晚我试试", "好的，明天告诉我结果"), restored);
    }

    @Test
    public void sendingNeedsNetworkAndAPaidOrder() throws Exception {
        // Doctor 20003 has no paid order.
        server.addDoctorMessage(PATIENT, "20003", "请先预约");
        openMain();
        ChatActivity chat = openChat("赵伟").get();
        int sentBefore = AgoraAPIOnlySignal.sent.size();

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the broadcast tells the app it is offline, and idling the looper
        // delivers it.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        send(chat, "医生你好");
        assertEquals("您已离线，请检查网络后再发送消息", ShadowToast.getTextOfLatestToast());

        // A connected Wi-Fi network, announced by the same broadcast, brings the app back online
        // for the next send.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        send(chat, "医生你好");
        // the list is told of the notice: its next frame shows it, before the half-second scroll
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        TextView last = (TextView) lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.tv_content);
        assertEquals("购买医生服务方可使用图文咨询，点此购买", last.getText().toString());
        send(chat, "在吗");
        List<String> shown = texts(chat);
        assertEquals("购买医生服务方可使用图文咨询，点此购买", shown.get(shown.size() - 1));
        // indexOf finds the first equal text, so if it equals the last index the notice is shown
        // exactly once even after the second send.
        assertEquals(shown.indexOf(shown.get(shown.size() - 1)), shown.size() - 1);
        assertFalse(shown.contains("医生你好"));
        // Checks every call made since the chat opened; s.text may be null for calls that carry no
        // message.
        for (AgoraAPIOnlySignal.Sent s : AgoraAPIOnlySignal.sent.subList(sentBefore, AgoraAPIOnlySignal.sent.size())) {
            assertTrue(s.text == null || !s.text.contains("医生你好"));
        }
    }

    /** Types the text and presses the keyboard's send key. */
    private static void send(ChatActivity chat, String text) {
        EditText et = (EditText) chat.findViewById(R.id.et_content);
        et.setText(text);
        // IME_ACTION_SEND plays the keyboard's send key, and the idle runs whatever the handler
        // posts.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the argument, or null
     * if none does; callers click the result, so a missing view fails the test with a
     * NullPointerException.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
