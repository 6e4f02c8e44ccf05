// Stand-in for Agora RTC's RtcEngine (io.agora.rtc), written from the project's callers (AgoraEngine,
// AgoraEventHandler, CallFragment, MoreFragment). The served SDK needs native libraries for phones,
// which cannot load here. There is no media server: the engine keeps the settings the app makes
// (readable by tests through the public fields) and answers joinChannel with onJoinChannelSuccess and
// leaveChannel with onLeaveChannel, on its own background thread after the call has returned.
// A join while already in a channel, or with no channel name, fails (negative return, no event).
// reportError(err) is the media service reporting an error: onError(err) arrives the same way.
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {

    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "agora-rtc-events");
            t.setDaemon(true);
            return t;
        }
    });

    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;

    /** The channel this engine is in, null when in none. */
    public volatile String channel;
    public volatile int uid;
    public boolean videoEnabled;
    public int videoProfile;
    public boolean localAudioMuted;
    public boolean localVideoMuted;
    public boolean allRemoteVideoMuted;
    public boolean speakerphoneOn;
    public boolean frontCamera = true;
    public boolean echoTesting;
    public VideoCanvas localCanvas;
    public VideoCanvas remoteCanvas;
    private long joinedAt;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** The one engine of the process; an app id is required. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new Exception("no app id");
        }
        if (instance == null) {
            instance = new RtcEngine(handler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** Blocks until every event queued so far has been delivered (for tests). */
    public static void awaitCallbacks() throws Exception {
        EVENTS.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    /** The media service reports error `err` to the app (for tests). */
    public void reportError(final int err) {
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                handler.onError(err);
            }
        });
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvas = canvas;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        allRemoteVideoMuted = muted;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphoneOn = enabled;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int joinChannel(String key, final String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        synchronized (this) {
            if (channel != null) {
                return -1;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : (int) (Math.random() * Integer.MAX_VALUE) + 1;
            joinedAt = SystemClock.elapsedRealtime();
        }
        final int joinedUid = uid;
        final long start = joinedAt;
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                handler.onJoinChannelSuccess(channelName, joinedUid, (int) (SystemClock.elapsedRealtime() - start));
            }
        });
        return 0;
    }

    public int leaveChannel() {
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        synchronized (this) {
            if (channel == null) {
                return -1;
            }
            channel = null;
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        }
        EVENTS.execute(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    /** The echo test loops the local audio back; it cannot run while in a channel. */
    public int startEchoTest() {
        if (channel != null) {
            return -1;
        }
        echoTesting = true;
        return 0;
    }

    public int stopEchoTest() {
        echoTesting = false;
        return 0;
    }

    /** Nothing in the app starts a last-mile test, so there is none to stop. */
    public int disableLastmileTest() {
        return 0;
    }
}
