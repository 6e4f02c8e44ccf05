/*
 * Receives RtcEngine events and mirrors them into the AgoraEngine singleton's shared fields and
 * the call screen. Join and leave events drive mediaStatus, which AgoraEngine checks before
 * leaving a channel; leaving also clears both video flags. Remote video events run on the UI
 * thread through the engine's context, which must be an Activity, and end in refreshVideoViews,
 * which picks the large and small SurfaceViews from localVideoOn and remoteVideoOn.
 */
package com.zenvetia.patient.app;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenvetia.patient.api.ErrorReportApi;
import com.zenvetia.patient.ui.fragment.chat.CallFragment;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.video.VideoCanvas;

public class AgoraEventHandler extends IRtcEngineEventHandler {
	
	private static AgoraEngine agoraEngine = AgoraEngine.getInstance();

	@Override
	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
		super.onJoinChannelSuccess(channel, uid, elapsed);
		Log.i("xzAgoraEngine", "加入媒体频道成功, 频道号:" + channel);
		agoraEngine.mediaStatus = AgoraStatusEnum.ON_LINE;
	}
	
	@Override
	public void onError(int err) {
		Log.i("xzAgoraEngine", "加入媒体频道失败:" + err);
		super.onError(err);
		// Each engine error code is reported to the server together with the device model.
		ErrorReportApi.reportError(AppContext.getInstance(), "" + err + ") @ " + Build.MODEL);
	}

	@Override
	public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
		Log.i("xzAgoraEngine", "onFirstRemoteVideoDecoded,uid:" + uid);
		// Without a ChatActivity the first remote frame is ignored and remoteVideoOn stays
		// unchanged.
		if (agoraEngine.chatActivity != null) {
			// The flag is set before the UI work is queued, so isVideoActive reports true at once.
			agoraEngine.remoteVideoOn = true;
			((Activity) agoraEngine.getContext()).runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						agoraEngine.getRtcEngine().setupRemoteVideo(new VideoCanvas(agoraEngine.remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
						agoraEngine.chatActivity.getCallFragmentInstance().setBigVideoView(agoraEngine.remoteView);
					}
				}
			);
		}
	}

	@Override
	public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
		Log.i("xzAgoraEngine", "onFirstLocalVideoFrame,uid:");
	}

	@Override
	public void onLeaveChannel(RtcStats stats) {
		Log.i("xzAgoraEngine", "离开媒体频道");
		super.onLeaveChannel(stats);
		agoraEngine.mediaStatus = AgoraStatusEnum.OFF_LINE;
		agoraEngine.localVideoOn = false;
		agoraEngine.remoteVideoOn = false;
	}

	@Override
	public void onRtcStats(RtcStats stats) {
	}

	@Override
	public void onLastmileQuality(int quality) {
		// Any quality above 2 shows a warning toast; the test is stopped after the first report
		// whatever the value.
		if (quality > 2) {
			((Activity) agoraEngine.getContext()).runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AppContext.getInstance(), "当前网络质量较差", Toast.LENGTH_SHORT).show();
					}
				}
			);
		}
		agoraEngine.stopLastmileTest();
	}

	@Override
	public void onUserMuteVideo(final int uid, final boolean muted) {
		Log.i("xzAgoraEngine", "onUserMuteVideo,uid:" + uid);
		super.onUserMuteVideo(uid, muted);
		// A mute event is skipped only when no video is active and the peer is muting. Example: in
		// a voice call, the peer turning video on passes because muted is false, sets
		// remoteVideoOn and switches the screen to TYPE_VIDEO; the peer later turning it off also
		// passes because video is now active.
		if ((agoraEngine.isVideoActive() == true) || (muted == false)) {
			((Activity) agoraEngine.getContext()).runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						agoraEngine.rtcEngine.muteAllRemoteVideoStreams(muted);
						agoraEngine.remoteView.setZOrderMediaOverlay(!muted);
						agoraEngine.remoteView.setVisibility(muted ? View.GONE : View.VISIBLE);
						agoraEngine.remoteVideoOn = !muted;
						if ((agoraEngine.localVideoOn == false) && (agoraEngine.remoteVideoOn == false)) {
							agoraEngine.chatActivity.getCallFragmentInstance().modifyCallState(CallFragment.TYPE_VOICE);
						}
						else {
							agoraEngine.chatActivity.getCallFragmentInstance().modifyCallState(CallFragment.TYPE_VIDEO);
							AgoraEventHandler.refreshVideoViews();
						}
					}
				}
			);
		}
	}
	
	/**
	 * Both on: remote is big and local is small on top. Only remote: remote is big. Otherwise,
	 * including both off, local is big and not on top. chatActivity must be set.
	 */
	public static void refreshVideoViews() {
		if ((agoraEngine.remoteVideoOn == true) && (agoraEngine.localVideoOn == true)) {
			agoraEngine.chatActivity.getCallFragmentInstance().setBigVideoView(agoraEngine.remoteView);
			agoraEngine.chatActivity.getCallFragmentInstance().setSmallVideoView(agoraEngine.localView);
			agoraEngine.localView.setZOrderOnTop(true);
		}
		else if (agoraEngine.remoteVideoOn == true) {
			agoraEngine.chatActivity.getCallFragmentInstance().setBigVideoView(agoraEngine.remoteView);
		}
		else {
			agoraEngine.chatActivity.getCallFragmentInstance().setBigVideoView(agoraEngine.localView);
			agoraEngine.localView.setZOrderOnTop(false);
		}
	}
}
