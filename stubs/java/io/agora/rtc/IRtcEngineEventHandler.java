// Stand-in for Agora RTC's IRtcEngineEventHandler (io.agora.rtc), written from the project's caller
// (app/AgoraEventHandler, which extends it): the events of an RtcEngine. Each does nothing unless
// overridden. RtcEngine calls them on its own background thread, never inside the call that
// caused them.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Statistics of the time in a channel. */
    public static class RtcStats {
        /** Seconds since the channel was joined. */
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onError(int err) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }
}
