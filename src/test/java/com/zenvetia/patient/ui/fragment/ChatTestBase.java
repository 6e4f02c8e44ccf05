package com.zenvetia.patient.ui.fragment;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.agora.AgoraAPIOnlySignal;

import static org.robolectric.Shadows.shadowOf;

/** Steps the chat tests share: signed in on the launcher screen, the messages tab, a chat opened from it. */
abstract class ChatTestBase extends AppTestBase {
    protected MainActivity main;

    /** The texts the chat showed as it opened, before its one-second-later fetch. */
    protected List<String> openedWith;

    /** Volley requests queued but not yet answered on the main thread. */
    protected static final AtomicInteger inFlight = new AtomicInteger();

    /** Signs in, opens the launcher screen and lets it fetch the user and log in to signalling. */
    protected MainActivity openMain() throws Exception {
        signIn();
        // the system keeps the connectivity broadcast sticky: a receiver gets it when it registers
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the signalling login is posted two seconds after start
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                AgoraAPIOnlySignal.awaitCallbacks();
                return AppContext.userInfo != null && AgoraEngine.signalStatus == AgoraStatusEnum.ON_LINE;
            }
        });
        return main;
    }

    /** Taps the messages tab and waits until its list shows a row titled `title`. */
    protected View messagesRow(final String title) throws Exception {
        main.mBottomBar.getChildAt(2).performClick();
        final ListView lv = (ListView) main.mChatMessageFragment.getView().findViewById(R.id.lv);
        final View[] row = new View[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                for (int i = 0; i < lv.getChildCount(); i++) {
                    View v = lv.getChildAt(i);
                    TextView t = (TextView) v.findViewById(R.id.tv_name);
                    if (t == null) {
                        t = (TextView) v.findViewById(R.id.tv_title);
                    }
                    if (title.equals(t.getText().toString())) {
                        row[0] = v;
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }

    /** Opens the activity the last tap started, waiting for it if the tap fetched something first. */
    protected Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(main).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Opens the chat with the doctor of that messages row and waits for its history fetch. */
    protected ActivityController<ChatActivity> openChat(String doctorName) throws Exception {
        messagesRow(doctorName).performClick();
        final int before = count("/api/msg/listChatMessageForClient.html");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, nextStarted()).setup();
        openedWith = texts(chat.get());
        // the not-yet-saved messages are fetched one second after the chat shows
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                AgoraAPIOnlySignal.awaitCallbacks();
                return count("/api/msg/listChatMessageForClient.html") > before && inFlight.get() <= 0;
            }
        });
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return chat;
    }

    /** The texts the chat's rows show, after it has scrolled to the newest (half a second). */
    protected static List<String> texts(ChatActivity chat) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.tv_content);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** How many requests to that path the stand-in server has answered. */
    protected static int count(String path) {
        int n = 0;
        for (String line : server.requestLog()) {
            n += line.endsWith(" " + path) ? 1 : 0;
        }
        return n;
    }

    private final RequestQueue.RequestEventListener counter = new RequestQueue.RequestEventListener() {
        public void onRequestEvent(Request<?> request, int event) {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        }
    };

    @Before
    public void countVolleyRequests() {
        inFlight.set(0);
        AppContext.ensureRequestQueue();
        AppContext.requestQueue.addRequestEventListener(counter);
    }

    @After
    public void stopCounting() {
        AppContext.requestQueue.removeRequestEventListener(counter);
    }
}
