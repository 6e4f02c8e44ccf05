/*
 * Builds MainActivity with Robolectric against the seeded server. Each test clicks views and then
 * reads the next started intent, the latest dialog or toast, and the static AppContext state. Most
 * tests wait for the home content through waitForCards before acting, because the cards and the
 * doctor cache fill from server answers. After signIn a new MainActivity is built so that it
 * starts signed in. getNextStartedActivity consumes intents, so each check reads the next intent
 * in order.
 */
package com.zenvetia.patient.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AccountManager;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.ui.activity.user.LoginActivity;
import com.zenvetia.patient.ui.widget.DiseaseSelectDialog;
import com.zenvetia.patient.ui.widget.UpdateDialog;
import com.zenvetia.patient.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen's home tab, its links, the symptom dialog, update check, expiry and network. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTestBase {

    private MainActivity startMain() throws Exception {
        // setup() takes the activity through create, start and resume before the wait.
        return waitForCards(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static MainActivity waitForCards(MainActivity main) throws Exception {
        final ViewGroup cards = main.findViewById(R.id.ll_homepage);
        // Three cards and at least two cached doctors are what the seed gives. Both are awaited
        // because they fill from separate answers.
        waitUntil(() -> cards.getChildCount() == 3 && AppContext.doctorCache.size() >= 2);
        return main;
    }

    /** "url" of the next activity the screen started, after checking it is the web page. */
    private static String nextPage(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("url");
    }

    private static void assertSentToLogin(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
    }

    private static boolean dotShown(MainActivity main) {
        // Tab 1's first child holds the icon group, whose second child is the unread dot. This
        // relies on that nesting inside mBottomBar.
        ViewGroup icon = (ViewGroup) ((ViewGroup) main.mBottomBar.getChildAt(1)).getChildAt(0);
        return icon.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsServerHomeCachesDoctorsAndUnreadDot() throws Exception {
        final List<String> answered = new ArrayList<>();
        // Each finished request's URL is recorded, so the test can wait for the messages fetch
        // even though its failure shows nothing.
        RequestQueue.RequestFinishedListener<Object> listener = request -> answered.add(request.getUrl());
        AppContext.requestQueue.addRequestFinishedListener(listener);
        final MainActivity main = startMain();
        assertEquals(0, main.mBottomBar.getCurrentTab());
        final View news = main.findViewById(R.id.tv_news);
        final ImageView banner = main.findViewById(R.id.iv_banner);
        waitUntil(() -> news.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
        // signed out, the messages tab's fetch is refused quietly: nothing but the home page
        waitUntil(() -> answered.contains(ApiConfig.baseUrl + "api/msg/listPatientNewestMessages.html"));
        // The queue is static and shared across tests, so the listener is removed here.
        AppContext.requestQueue.removeRequestFinishedListener(listener);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("王建国", AppContext.doctorCache.get("20001").getName());
        assertEquals("陈静", AppContext.doctorCache.get("20002").getName());
        assertFalse(dotShown(main));

        // The message is queued before sign-in so that the next signed-in start finds it unread.
        server.addDoctorMessage(PATIENT, "20001", "请按时服药");
        signIn();
        // A new activity is needed because the first one fetched while signed out.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity signedIn = waitForCards(controller.get());
        waitUntil(() -> dotShown(signedIn));
        AccountManager.logout(signedIn);
        // Pause and resume run the resume-time check again, which now runs signed out and must
        // hide the dot.
        controller.pause().resume();
        waitUntil(() -> !dotShown(signedIn));
    }

    @Test
    public void closedMainLetsGoOfReceiversSensorAndTicker() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without a proximity sensor there would be no listener to count.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final TextSwitcher news = waitForCards(controller.get()).findViewById(R.id.tv_news);
        waitUntil(() -> news.getVisibility() == View.VISIBLE);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // The full teardown must unregister the sensor listener and every receiver checked below.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        for (String action : new String[]{ConnectivityManager.CONNECTIVITY_ACTION, "action.agora_logout",
                "com.zenvetia.doctor.message.BROADCAST"}) {
            assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        }
        CharSequence shown = ((TextView) news.getCurrentView()).getText();
        // The looper clock is moved on 13 seconds. The shown line must stay the same, which shows
        // no rotation task is still posted after destroy.
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        assertEquals(shown, ((TextView) news.getCurrentView()).getText());
    }

    @Test
    public void otherTabsNeedLoginAndBackTwiceOnHomeExits() throws Exception {
        MainActivity main = startMain();
        // Tabs 1 to 3 each send a signed-out user to login and leave tab 0 selected.
        for (int tab = 1; tab < 4; tab++) {
            main.mBottomBar.getChildAt(tab).performClick();
            assertSentToLogin(main);
            assertEquals(0, main.mBottomBar.getCurrentTab());
        }
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second back press calls System.exit(0). refusingExit turns that call into this
        // exception, whose message shows the status, and the activity has already started
        // finishing.
        SecurityException exit = refusingExit(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("exit 0", exit.getMessage());
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeLinksOpenTheirPagesOrLogin() throws Exception {
        // With no saved symptoms, label C opens the symptom dialog instead of the recommend page.
        server.setSymptoms(PATIENT, Collections.<String>emptyList());
        MainActivity main = startMain();
        int[] links = {R.id.tv_label_a, R.id.tv_label_b, R.id.tv_label_c, R.id.tv_label_d, R.id.iv_message};
        for (int id : links) {
            main.findViewById(id).performClick();
            assertSentToLogin(main);
        }
        ViewGroup cards = main.findViewById(R.id.ll_homepage);
        for (int i = 0; i < cards.getChildCount(); i++) {
            cards.getChildAt(i).performClick();
            assertSentToLogin(main);
        }
        EditText search = main.findViewById(R.id.et_search);
        search.setText("失眠");
        // Signed out, sending the search goes to login and keeps the typed text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertSentToLogin(main);
        assertEquals("失眠", search.getText().toString());

        signIn();
        String base = ApiConfig.baseUrl;
        // The same activity now sees the signed-in static state. The search opens the search page
        // and clears the field.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(base + "#/p-search-doctor/失眠", nextPage(main));
        assertEquals("", search.getText().toString());
        main.findViewById(R.id.tv_label_a).performClick();
        assertEquals(base + "#/p-diagnose-first", nextPage(main));
        main.findViewById(R.id.tv_label_b).performClick();
        assertEquals(base + "#/p-diagnose-again", nextPage(main));
        main.findViewById(R.id.tv_label_d).performClick();
        // The intent is kept here so the quiz page can be built from it below.
        Intent quiz = shadowOf(main).getNextStartedActivity();
        assertEquals(base + "#/m-test-all-title", quiz.getStringExtra("url"));
        // the quiz page shows its result button on the right, which opens the results
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class, quiz).setup().get();
        assertEquals("测验结果", ((TextView) page.findViewById(R.id.tv_right)).getText().toString());
        page.findViewById(R.id.layout_right).performClick();
        assertEquals(base + "#/m-result-all", nextPage(page));
        main.findViewById(R.id.iv_message).performClick();
        assertEquals(base + "#/p-message-center", nextPage(main));
        main.findViewById(R.id.tv_label_c).performClick();
        // With no symptoms chosen, label C shows the dialog and starts no page.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DiseaseSelectDialog);
        cards.getChildAt(0).performClick();
        // The first card opens an article. The next two open appointments carrying the doctor id
        // and the visit type.
        assertEquals(base + "#/article/1", nextPage(main));
        cards.getChildAt(1).performClick();
        assertEquals(base + "#/p-doctor-appointment/20001/FIRST_VISIT", nextPage(main));
        cards.getChildAt(2).performClick();
        assertEquals(base + "#/p-doctor-appointment/20002/TREAT", nextPage(main));
    }

    @Test
    public void patientWithoutSymptomsPicksThemAndBooks() throws Exception {
        server.setSymptoms(PATIENT, Collections.<String>emptyList());
        signIn();
        final MainActivity main = startMain();
        // Signed in with no symptoms, the start opens the dialog by itself.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DiseaseSelectDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup tags = dialog.findViewById(R.id.viewgroup_disease);
        // the tags run left to right and start a new row only when the next one does not fit
        int spacing = Math.round(10 * main.getResources().getDisplayMetrics().density), rows = 1;
        for (int i = 1; i < tags.getChildCount(); i++) {
            View before = tags.getChildAt(i - 1), tag = tags.getChildAt(i);
            // This is WordWrapViewGroup's wrap rule written in parent coordinates. Example: parent
            // width 600, both paddings 20, previous right 500, spacing 20, tag width 100. Then 500
            // + 20 + 100 = 620 > 580, so the tag must start at left 20.
            boolean wrapped = before.getRight() + spacing + tag.getWidth() > tags.getWidth() - tags.getPaddingRight();
            assertEquals(wrapped ? tags.getPaddingLeft() : before.getRight() + spacing, tag.getLeft());
            // A wrapped tag sits lower, and a tag in the same row shares its top with the one
            // before.
            assertEquals(wrapped, tag.getTop() > before.getTop());
            rows += wrapped ? 1 : 0;
        }
        // The seed's tags must overflow one row, or the wrap branch is never checked.
        assertTrue(rows > 1);
        tags.getChildAt(0).findViewById(R.id.tv_name).performClick();
        tags.getChildAt(1).findViewById(R.id.tv_name).performClick();
        // Booking with the first two tags joins their names with a space for both the page path
        // and the saved preference.
        dialog.findViewById(R.id.btn_booking).performClick();
        String base = ApiConfig.baseUrl;
        assertEquals(base + "#/p-recommend/失眠 焦虑", nextPage(main));
        assertEquals("失眠 焦虑", PrefsUtil.getString(main, "XZ_SELECT_DISEASE"));
        assertFalse(dialog.isShowing());
        // Once symptoms are saved, label C goes straight to the recommend page.
        main.findViewById(R.id.tv_label_c).performClick();
        assertEquals(base + "#/p-recommend/失眠 焦虑", nextPage(main));
    }

    @Test
    public void updateDialogOnlyForAHigherServerVersion() throws Exception {
        startMain();
        // The main looper is spun for half a second so that a version answer could arrive; with
        // the seed's version no dialog may appear.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // A higher server version makes the next start show the dialog, and with false as the last
        // argument the close icon stays visible.
        server.setLatestVersion(2, "2.0", false);
        startMain();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).getVisibility());

        // a forced update has no close icon; its button opens the server's address for the file
        server.setLatestVersion(3, "3.0", true);
        MainActivity main = startMain();
        // The latest dialog may still be the one from the previous start, so the test waits for
        // this version's text.
        waitUntil(() -> "3.0".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_version)));
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, update.findViewById(R.id.iv_cancel).getVisibility());
        assertEquals("18.6M 修复已知问题", text(update, R.id.tv_size) + " " + text(update, R.id.tv_content));
        update.findViewById(R.id.tv_positive).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The download address is built on the server's public storage address.
        assertEquals(server.ossPublicUrl() + "app/patient-1.0.apk", open.getDataString());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void expiredSessionLogsOutAndOpensLogin() throws Exception {
        server.setSymptoms(PATIENT, Collections.<String>emptyList());
        signIn();
        final MainActivity main = startMain();
        // Both start-up results are awaited so that no start-up request is in flight when the
        // sessions expire.
        waitUntil(() -> AppContext.userInfo != null && ShadowDialog.getLatestDialog() instanceof DiseaseSelectDialog);
        // Intents from the start are dropped so that the next one read is the one the logout
        // starts.
        shadowOf(main).clearNextStartedActivities();
        server.expireSessions();
        // not the user-info request: "recommend doctor" asks for the symptom labels
        main.findViewById(R.id.tv_label_c).performClick();
        // The expired session clears the login flag in memory and in the preferences.
        waitUntil(() -> !AppContext.isLogin);
        assertSentToLogin(main);
        assertFalse(PrefsUtil.getBoolean(main, "XZ_IS_LOGIN"));
    }

    @Test
    public void losingTheNetworkShowsTheNoNetworkView() throws Exception {
        MainActivity main = startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and the broadcast makes MainActivity's receiver
        // notice it.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the home page follows a second after the broadcast
        final View noNet = main.findViewById(R.id.layout_no_net);
        waitUntil(() -> {
            // The view change is posted with a one-second delay, so each poll moves the looper
            // clock on 100 ms.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return noNet.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, main.findViewById(R.id.layout_root).getVisibility());
        assertFalse(main.getNetIsConnected());
    }

    @Test
    public void failedLoginInfoRequestIsSentAgainOnResume() throws Exception {
        signIn();
        String base = ApiConfig.baseUrl;
        // every request of this start answers 404
        ApiConfig.baseUrl = base + "gone/";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final View note = controller.get().findViewById(R.id.tv_error_note);
        // The clock is moved on so that delayed start-up work runs and fails.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        waitUntil(() -> note.getVisibility() == View.VISIBLE);
        ApiConfig.baseUrl = base;
        // With the address restored, resume sends the failed request again, and its success lets
        // signalling come online.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        waitUntil(() -> AgoraEngine.signalStatus == AgoraStatusEnum.ON_LINE);
    }

    @Test
    public void failedSignallingLoginShowsNoteAndTapLogsInAgain() throws Exception {
        signIn();
        final MainActivity main = startMain();
        waitUntil(() -> AppContext.userInfo != null);
        // Expiring after user info has arrived makes the later signalling login fail instead of
        // the start itself.
        server.expireSessions();
        final View note = main.findViewById(R.id.tv_error_note);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        waitUntil(() -> note.getVisibility() == View.VISIBLE);
        // Signing in again gives a valid session, so the tap on the note can succeed.
        signIn();
        note.performClick();
        waitUntil(() -> note.getVisibility() == View.GONE);
        assertEquals(AgoraStatusEnum.ON_LINE, AgoraEngine.signalStatus);
    }
}
