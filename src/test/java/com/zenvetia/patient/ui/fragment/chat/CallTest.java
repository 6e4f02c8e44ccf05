/*
 * Robolectric tests for answering a doctor's call. signInToSignalling opens MainActivity and waits
 * for signalStatus ON_LINE. invited then has the doctor's peer send an invite whose payload
 * MessageCodec encodes from the call type and doctor id, and builds the ChatActivity that the home
 * screen starts. ring also advances the clock 1.5 s so the ringtone starts. click presses a
 * call-fragment button and runs settle, which drains the main looper and both callback queues;
 * tests then inspect RtcEngine fields, AgoraEngine statuses, the last sent signalling message,
 * visibilities and icon resource ids. main stays null until the first sign-in, so a test signs in
 * once.
 */
package com.zenvetia.patient.ui.fragment.chat;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.widget.ProximityDialog;
import com.zenvetia.patient.utils.MessageCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.TimeUnit;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.RtcEngine;
import stubserver.StubServer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doctor calls the signed-in patient through the signalling stand-in; the patient answers on the call page. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTestBase {
    /**
     * Doctor's signalling account; assertLastSent expects it as the account on every reply the
     * patient sends.
     */
    private static final String DOCTOR = "13900000001";
    /**
     * Used both to grant and as the expected request; assertArrayEquals compares in order, so the
     * order matters.
     */
    private static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Null until signInToSignalling runs; invited uses that to sign in only on the first invite of
     * a test.
     */
    private MainActivity main;
    /**
     * Set by the create listener; it stays null if no player is ever created, which the
     * first-second test relies on.
     */
    private MediaPlayer ringtone;
    /**
     * Kept so a test can drive the call page's lifecycle itself, as when the system destroys it.
     */
    private ActivityController<ChatActivity> callPage;

    @Before
    public void ringtoneAndSensor() {
        // Gives the shadow player media info (3000 ms, start offset 0) for the ringtone resource
        // URI, so the call page can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.ringtone_incoming_call),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone = player);
        // Registers a proximity sensor so getDefaultSensor finds one, both for the call page and
        // for proximity().
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    @Test
    public void voiceCallIsAnsweredControlledAndHungUp() throws Exception {
        grant();
        // An empty call type is a voice invite; ring("video") is a video invite.
        ChatActivity chat = ring("");
        View call = chat.getCallFragmentInstance().getView();
        // While ringing, the pager shows page 0, the call page; after hang-up it moves to page 1.
        assertEquals(0, ((ViewPager) chat.findViewById(R.id.vp_content)).getCurrentItem());
        assertEquals("王建国医生", text(call, R.id.tv_name));
        assertEquals(VISIBLE, call.findViewById(R.id.tv_accept_call).getVisibility());
        assertEquals(GONE, call.findViewById(R.id.tv_accept_video_call).getVisibility());
        assertEquals(VISIBLE, call.findViewById(R.id.tv_refuse_call).getVisibility());
        assertTrue(ringtone.isPlaying() && ringtone.isLooping());

        click(chat, R.id.tv_accept_call);
        RtcEngine rtc = AgoraEngine.getInstance().getRtcEngine();
        assertEquals(PATIENT, rtc.channel);
        assertEquals(AgoraStatusEnum.ON_LINE, AgoraEngine.mediaStatus);
        // A voice answer joins the patient's channel with local and all remote video muted and the
        // speakerphone off.
        assertTrue(rtc.localVideoMuted && rtc.allRemoteVideoMuted && !rtc.speakerphoneOn);
        assertLastSent("channelInviteAccept");
        assertFalse(ringtone.isPlaying());
        assertEquals(VISIBLE, call.findViewById(R.id.tv_time).getVisibility());
        assertEquals(GONE, call.findViewById(R.id.tv_accept_call).getVisibility());

        click(chat, R.id.tv_mute);
        click(chat, R.id.tv_speaker);
        assertTrue(rtc.localAudioMuted && rtc.speakerphoneOn);
        assertEquals(R.mipmap.icon_mute_on, icon(call, R.id.tv_mute));
        assertEquals(R.mipmap.icon_speaker_on, icon(call, R.id.tv_speaker));

        // Turning video on shows the big video layout and the camera switch; a second press mutes
        // local video and hides the layout again.
        click(chat, R.id.tv_video);
        assertFalse(rtc.localVideoMuted);
        assertEquals(R.mipmap.icon_video_on, icon(call, R.id.tv_video));
        assertEquals(VISIBLE, call.findViewById(R.id.layout_video_big).getVisibility());
        assertEquals(VISIBLE, call.findViewById(R.id.iv_camera).getVisibility());
        click(chat, R.id.iv_camera);
        assertFalse(rtc.frontCamera);
        click(chat, R.id.tv_video);
        assertTrue(rtc.localVideoMuted);
        assertEquals(R.mipmap.icon_video_off, icon(call, R.id.tv_video));
        assertEquals(GONE, call.findViewById(R.id.layout_video_big).getVisibility());

        // Hanging up sends channelInviteEnd, leaves the channel and switches to page 1, but unlike
        // a refusal keeps the page open.
        click(chat, R.id.tv_interrupt_call);
        assertLastSent("channelInviteEnd");
        assertNull(rtc.channel);
        assertEquals(AgoraStatusEnum.OFF_LINE, AgoraEngine.mediaStatus);
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.vp_content)).getCurrentItem());
        assertFalse(chat.isFinishing());
    }

    @Test
    public void videoCallIsAnsweredAsVideoOrAsVoice() throws Exception {
        grant();
        ChatActivity chat = ring("video");
        View call = chat.getCallFragmentInstance().getView();
        assertEquals(GONE, call.findViewById(R.id.tv_accept_call).getVisibility());
        assertEquals(VISIBLE, call.findViewById(R.id.tv_turn_to_voice).getVisibility());
        click(chat, R.id.tv_accept_video_call);
        RtcEngine rtc = AgoraEngine.getInstance().getRtcEngine();
        assertTrue(PATIENT.equals(rtc.channel) && !rtc.localVideoMuted && !rtc.allRemoteVideoMuted);
        assertEquals(R.mipmap.icon_video_on, icon(call, R.id.tv_video));
        assertEquals(VISIBLE, call.findViewById(R.id.layout_video_small).getVisibility());
        click(chat, R.id.tv_interrupt_call);

        chat = ring("video");
        call = click(chat, R.id.tv_turn_to_voice);
        // The same rtc object from the first call is checked, so the engine created by the first
        // answer is reused for the second.
        assertTrue(PATIENT.equals(rtc.channel) && rtc.localVideoMuted && !rtc.allRemoteVideoMuted);
        assertEquals(R.mipmap.icon_video_off, icon(call, R.id.tv_video));
        assertEquals(VISIBLE, call.findViewById(R.id.layout_video_big).getVisibility());
        assertEquals(GONE, call.findViewById(R.id.layout_video_small).getVisibility());
    }

    @Test
    public void answeredInItsFirstSecondItNeverRingsAndItsPageClosedFreesTheScreen() throws Exception {
        grant();
        ChatActivity chat = invited("");
        // 100 ms in, before the ringtone is due at one second; after accepting, 1.5 s more must
        // still create no player.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        click(chat, R.id.tv_accept_call);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(ringtone);
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        // the system closes the page during the call, not through its hang-up
        callPage.pause().stop().destroy();
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void refusedInviteClosesTheCallPage() throws Exception {
        ChatActivity chat = ring("");
        click(chat, R.id.tv_refuse_call);
        assertLastSent("channelInviteRefuse");
        assertTrue(chat.isFinishing());
        assertFalse(ringtone.isPlaying());
        // No RTC engine exists, since refusing never joins a channel.
        assertNull(AgoraEngine.getInstance().getRtcEngine());
    }

    @Test
    public void answeringAsksForMicrophoneAndCamera() throws Exception {
        // No grant() here, so answering asks for permissions: video uses request code 2, voice
        // request code 1.
        ChatActivity chat = ring("video");
        click(chat, R.id.tv_accept_video_call);
        assertPermissionsAsked(chat, 2);
        // a partly granted answer is a refusal too
        chat.onRequestPermissionsResult(2, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        settle();
        assertLastSent("channelInviteRefuse");
        assertTrue(chat.isFinishing());

        chat = ring("");
        click(chat, R.id.tv_accept_call);
        assertPermissionsAsked(chat, 1);
        assertNull(AgoraEngine.getInstance().getRtcEngine());
        // Granting before delivering the result lets any recheck of the permissions pass.
        grant();
        chat.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(PATIENT, AgoraEngine.getInstance().getRtcEngine().channel);
        assertEquals(VISIBLE, chat.getCallFragmentInstance().getView().findViewById(R.id.tv_time).getVisibility());
    }

    @Test
    public void proximityBlanksTheScreenOnlyDuringACall() throws Exception {
        grant();
        signInToSignalling();
        // A near reading before any call must not show the blanking dialog.
        proximity(0f);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProximityDialog);
        ChatActivity chat = ring("");
        click(chat, R.id.tv_accept_call);
        // During a call a near reading shows a non-cancelable ProximityDialog with brightness off;
        // a reading of 5 dismisses it.
        proximity(0f);
        Dialog blank = ShadowDialog.getLatestDialog();
        assertTrue(blank instanceof ProximityDialog && blank.isShowing());
        assertFalse(shadowOf(blank).isCancelable());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, blank.getWindow().getAttributes().screenBrightness, 0f);
        proximity(5f);
        assertFalse(blank.isShowing());
    }

    @Test
    public void rtcErrorIsReportedToTheServer() throws Exception {
        grant();
        ChatActivity chat = ring("");
        click(chat, R.id.tv_accept_call);
        // Baseline, so only a report arriving after this error is read.
        final int before = server.errorReports().size();
        AgoraEngine.getInstance().getRtcEngine().reportError(17);
        // The error callback is delivered through the RTC callback queue, and the report is sent
        // after that, so the test polls the server for it.
        RtcEngine.awaitCallbacks();
        waitUntil(() -> server.errorReports().size() > before);
        StubServer.ErrorReport report = server.errorReports().get(before);
        assertEquals(PATIENT, report.account);
        assertTrue(report.msg, report.msg.contains("17"));
    }

    @Test
    public void doctorEndingTheCallLeavesTheChannel() throws Exception {
        grant();
        ChatActivity chat = ring("");
        click(chat, R.id.tv_accept_call);
        RtcEngine rtc = AgoraEngine.getInstance().getRtcEngine();
        // The doctor ends the call from its own side; the patient must leave the channel, go
        // offline and show page 1 without pressing anything.
        assertTrue(AgoraAPIOnlySignal.peer(DOCTOR, 20001).endCall(PATIENT, ""));
        settle();
        assertNull(rtc.channel);
        assertEquals(AgoraStatusEnum.OFF_LINE, AgoraEngine.mediaStatus);
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.vp_content)).getCurrentItem());
    }

    /** Signs in, opens the home screen and waits, as the app does, for its signalling login. */
    private void signInToSignalling() throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> {
            // Each poll advances the main looper 500 ms and flushes signalling callbacks, since
            // the login proceeds through both.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            AgoraAPIOnlySignal.awaitCallbacks();
            return AgoraEngine.signalStatus == AgoraStatusEnum.ON_LINE;
        });
    }

    /** The doctor invites the patient (signing in first if needed); returns the call page it opens, ringing. */
    private ChatActivity ring(String callType) throws Exception {
        ChatActivity chat = invited(callType);
        // 1.5 s covers the one-second delay before the ringtone starts.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return chat;
    }

    /** As ring, but returns the call page as it opens, its ringtone due a second later. */
    private ChatActivity invited(String callType) throws Exception {
        if (main == null) {
            signInToSignalling();
        }
        // The invite names the patient's account as channel and carries the encoded call type and
        // doctor id; it must be accepted.
        assertTrue(AgoraAPIOnlySignal.peer(DOCTOR, 20001).invite(PATIENT, MessageCodec.encode(callType, "20001")));
        AgoraAPIOnlySignal.awaitCallbacks();
        final Intent[] started = new Intent[1];
        // The home screen starts the call page asynchronously, so the test polls; the one-element
        // array lets the lambda keep the intent.
        waitUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), started[0].getComponent().getClassName());
        // Builds the real page from that intent; setup runs it through create, start and resume,
        // and callPage keeps the controller.
        callPage = Robolectric.buildActivity(ChatActivity.class, started[0]).setup();
        ChatActivity chat = callPage.get();
        assertEquals(ChatActivity.MODE_ALL, (int) chat.getMode());
        return chat;
    }

    private View click(ChatActivity chat, int id) throws Exception {
        View call = chat.getCallFragmentInstance().getView();
        call.findViewById(id).performClick();
        settle();
        return call;
    }

    /** Lets the main looper and both stand-ins deliver what is pending. */
    private static void settle() throws Exception {
        // Idles alternate with the two callback queues because callbacks from each post work to
        // the main looper, which can in turn send signals or call the RTC engine.
        ShadowLooper.idleMainLooper();
        AgoraAPIOnlySignal.awaitCallbacks();
        ShadowLooper.idleMainLooper();
        RtcEngine.awaitCallbacks();
        ShadowLooper.idleMainLooper();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private static void proximity(float distance) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[]{distance}).build());
        ShadowLooper.idleMainLooper();
    }

    private static void assertLastSent(String method) {
        // Compares method, account and channel of the newest sent message in one string, so a
        // failure shows all three.
        AgoraAPIOnlySignal.Sent last = AgoraAPIOnlySignal.sent.get(AgoraAPIOnlySignal.sent.size() - 1);
        assertEquals(method + "(" + DOCTOR + ", " + PATIENT, last.method + "(" + last.account + ", " + last.channel);
    }

    private static void assertPermissionsAsked(ChatActivity chat, int requestCode) {
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        assertArrayEquals(PERMS, asked.requestedPermissions);
        // Requesting permissions also records a started activity; it is drained so a later
        // getNextStartedActivity does not return it.
        shadowOf(chat).getNextStartedActivity(); // the system's permission screen
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View root, int id) {
        // Index 1 of the relative compound drawables is the top one, which holds the button's
        // icon.
        return shadowOf(((TextView) root.findViewById(id)).getCompoundDrawablesRelative()[1]).getCreatedFromResId();
    }
}
