/*
 * Robolectric tests of the home screen's messages tab, built on ChatTestBase's helpers: server,
 * openMain, messagesRow, nextStarted, waitUntil, count and inFlight. Each test seeds the server,
 * opens the main activity and waits until doctorCache holds doctor 20001. It then clicks rows and
 * checks the started intent and the peer fields left on AgoraEngine. Comparing count(SIMPLE_INFO)
 * before and after a click shows whether opening a chat fetched the doctor's profile: a cached
 * doctor must add no fetch, and an uncached one exactly one.
 */
package com.zenvetia.patient.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest extends ChatTestBase {

    /**
     * Request path counted to tell whether opening a chat had to fetch the doctor's profile first.
     */
    private static final String SIMPLE_INFO = "/api/common/user/getUserSimpleInfo.html";

    @Test
    public void listsNoticesAndChatsAndOpensThem() throws Exception {
        // 赵伟 is not on the home page, so the app knows him only after fetching him
        server.addDoctorMessage(PATIENT, "20003", "头痛好些了吗");
        openMain();
        // Waiting for 20001 in doctorCache means the home page load has finished, so the later
        // cached-doctor step cannot trigger a fetch of its own.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppContext.doctorCache.containsKey("20001");
            }
        });

        View notice = messagesRow("系统消息");
        assertEquals(View.VISIBLE, notice.findViewById(R.id.iv_red_point).getVisibility());
        notice.performClick();
        Intent page = nextStarted();
        assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "#p-message/P_SYSTEM_MSG", page.getStringExtra("url"));
        // The notice is marked read after the click returns, so the test polls the server for
        // notice 50001 instead of checking at once.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.isNoticeRead("50001");
            }
        });

        View doctor = messagesRow("赵伟");
        assertEquals("头痛好些了吗", ((TextView) doctor.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.iv_red_point).getVisibility());
        // fetched is the baseline, e.g. 3; after the uncached doctor it must be 4, and it must
        // still be 4 after the cached doctor.
        int fetched = count(SIMPLE_INFO);
        doctor.performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("赵伟", chat.getStringExtra("name"));
        assertEquals(1, chat.getIntExtra("mode", 0));
        // This account comes from the fetched profile, so the check shows the chat started only
        // after the fetch returned.
        assertEquals("13900000003", AgoraEngine.getInstance().peerAccount);
        assertEquals(fetched + 1, count(SIMPLE_INFO));

        // a cached doctor opens at once, with no fetch
        messagesRow("王建国").performClick();
        chat = shadowOf(main).getNextStartedActivity();
        assertEquals("王建国", chat.getStringExtra("name"));
        // Both peer fields now hold the cached doctor, overwriting what the previous chat set.
        assertEquals("20001", AgoraEngine.getInstance().peerId);
        assertEquals("13900000001", AgoraEngine.getInstance().peerAccount);
        assertEquals(fetched + 1, count(SIMPLE_INFO));
    }

    @Test
    public void aDoctorTappedWhileAnothersProfileLoadsLeavesEachChatItsOwnPeer() throws Exception {
        server.addDoctorMessage(PATIENT, "20003", "头痛好些了吗");
        openMain();
        waitUntil(() -> AppContext.doctorCache.containsKey("20001"));
        View zhao = messagesRow("赵伟");
        View wang = messagesRow("王建国");
        // 赵伟's profile is fetched; 王建国, known from the home page, opens before it returns
        zhao.performClick();
        wang.performClick();
        // The cached doctor's chat starts first although it was clicked second, because the other
        // chat waits for its profile. The engine's peer must match the chat that started last
        // (20003), not the row clicked last.
        assertEquals("王建国", nextStarted().getStringExtra("name"));
        assertEquals("赵伟", nextStarted().getStringExtra("name"));
        assertEquals("20003|13900000003", AgoraEngine.getInstance().peerId + "|" + AgoraEngine.getInstance().peerAccount);
    }

    @Test
    public void afterAFailedSignallingReloginADoctorRowStillOpensTheChat() throws Exception {
        openMain();
        // base is kept so the real URL can be restored; the added path makes the relogin request
        // answer 404.
        String base = ApiConfig.baseUrl;
        ApiConfig.baseUrl = base + "gone/";
        // the home page's error note logs out of signalling and asks for the login info again: 404
        main.findViewById(R.id.tv_error_note).performClick();
        // The URL is restored only once inFlight has dropped to zero, so the failing relogin never
        // sees the good URL.
        waitUntil(() -> inFlight.get() <= 0);
        ApiConfig.baseUrl = base;
        messagesRow("王建国").performClick();
        // Only the started class is checked: the row must still open the chat after signalling was
        // logged out and the relogin failed.
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
