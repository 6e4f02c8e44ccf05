/*
 * Owns the app's single connection to Agora: a signalling client for messages and call invites,
 * and an RtcEngine for the audio and video channel. login or relogin leads to requestLoginInfo,
 * which fetches appId, mediaKey, uid and signalToken from AgoraApi, obtains the signalling client,
 * logs it in and installs a Handler that reacts to numbered messages. Calls are answered through
 * the CallControlCallback, which joins a channel named after the user's own userName and accepts
 * the peer's invite. AgoraEventHandler reads and writes the public peer, view and video-flag
 * fields and the static status fields, and destroy resets most of them.
 */
package com.zenvetia.patient.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenvetia.patient.api.AgoraApi;
import com.zenvetia.patient.api.UserApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.api.callback.CallControlCallback;
import com.zenvetia.patient.bean.BaseResult;
import com.zenvetia.patient.bean.HomePageBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.utils.MessageCodec;
import com.zenvetia.patient.ui.fragment.chat.CallFragment;
import com.zenvetia.patient.ui.fragment.chat.ChatFragment;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

public class AgoraEngine {

	/**
	 * Created eagerly at class load, so getInstance never returns null and AgoraEventHandler's
	 * static reference points to this same object.
	 */
	private static AgoraEngine instance = new AgoraEngine();

	private AgoraEngine() {};

	public RtcEngine rtcEngine;

	public static AgoraEngine getInstance() {
		return instance;
	}

	private String appId;

	private String signalToken;

	private String mediaKey;

	/**
	 * Starts at -1 and is set only from arg2 of a handler message; joinChannel and setupLocalVideo
	 * use AppContext.uid instead.
	 */
	private int uid = -1;

	private AgoraAPIOnlySignal signalClient;

	public String peerName;

	public String peerAccount;

	public String peerId;

	public Context context;

	/**
	 * Static and written by AgoraEventHandler on join and leave; destroy and the 1002 branch leave
	 * the channel only while it is ON_LINE.
	 */
	public static AgoraStatusEnum mediaStatus = AgoraStatusEnum.OFF_LINE;

	public static AgoraStatusEnum signalStatus = AgoraStatusEnum.OFF_LINE;

	/**
	 * Set by destroy and cleared at the start of requestLoginInfo.
	 */
	public static boolean destroyed = false;
	
	public boolean remoteVideoMuted = false;
	
	public boolean localVideoMuted = false;
	
	public boolean localVideoOn = false;
	
	public boolean remoteVideoOn = false;

	protected Handler handler;

	public ChatActivity chatActivity;

	/**
	 * context is stored first and must be an Activity, because joinChannel, refuseInvite and
	 * endCall cast it to call runOnUiThread. An ON_LINE signal status wins over forceLogin:
	 * nothing is destroyed and no new login info is requested.
	 */
	public void login(Context context, boolean forceLogin) {
		this.context = context;
		if (signalStatus == AgoraStatusEnum.ON_LINE) {
			Log.i("xzAgoraEngine", "您已经信令在线，无需再登录");
			return;
		}
		if (forceLogin) {
			this.destroy();
		}
		requestLoginInfo();
	}

	public void requestLoginInfo() {
		// Cleared before the request is sent, so it reads false while the fetch is still pending.
		AgoraEngine.destroyed = false;
		AgoraApi.getAgoraInfo(this.context, AppContext.userName, new ApiCallback(context) {
			@Override
			public void onSuccess(String response) {
				Gson gson = new Gson();
				BaseResult result = gson.fromJson(response, BaseResult.class);
				appId = result.getData().get("appId");
				mediaKey = result.getData().get("mediaKey");
				// AppContext.uid comes from a response string, so Integer.valueOf needs it to be a
				// decimal number.
				AppContext.uid = Integer.valueOf(result.getData().get("uid"));
				//signal sdk
				if (signalClient == null) {
					signalClient = AgoraAPIOnlySignal.getInstance(context, appId);
				}
				signalToken = result.getData().get("signalToken");
				// loginSignal runs only after signalToken is assigned; in the other order it would
				// find a null token and just log that.
				loginSignal();
				Log.i("xzAgoraEngine", "appId:" + appId + " userName:" + AppContext.userName);
				signalCallback = new SignalCallback();
				signalClient.callbackSet(signalCallback);
				// The Handler is built once per login cycle; destroy sets it to null so the next
				// successful fetch installs a fresh one.
				if (handler == null) {
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (msg.what == 1001) {
								// For what 1001, arg2 becomes this engine's private uid, every
								// Activity except MainActivity is finished, and the chat screen
								// opens for peerId.
								uid = msg.arg2;
								ActivityStack.getInstance().finishAllExceptMain();
								// A cached doctor opens the chat at once; otherwise the profile is
								// fetched first.
								if(AppContext.doctorCache.containsKey(peerId)) {
									AppContext.currentDoctor = AppContext.doctorCache.get(peerId);
									peerName = AppContext.currentDoctor.getName();
									ChatLauncher.startChatActivity(context, peerName, AppContext.currentDoctor.getHeadImage(), ChatActivity.MODE_ALL);
								}
								else {
									// The fetched user becomes a DoctorBean set as currentDoctor
									// but is not added to doctorCache, so a repeat for the same
									// peerId fetches again.
									UserApi.getUserSimpleInfo(
										context,
										1,
										peerId, 
										new ApiCallback(context) {
											@Override
											public void onSuccess(String response) {
												UserInfoBean userInfo = new Gson().fromJson(response, UserInfoBean.class);
												HomePageBean.HomePage.DoctorBean doctor = new HomePageBean.HomePage.DoctorBean();
												doctor.setDoctorId(String.valueOf(userInfo.getData().getId()));
												doctor.setName(userInfo.getData().getName());
												doctor.setHeadImage(userInfo.getData().getHeadImage());
												doctor.setPhone(userInfo.getData().getPhone());
												doctor.setId(userInfo.getData().getId());
												AppContext.currentDoctor = doctor;
												peerName = AppContext.currentDoctor.getName();
												ChatLauncher.startChatActivity(context, peerName, AppContext.currentDoctor.getHeadImage(), ChatActivity.MODE_ALL);
											}
											
											@Override
											public void onError(VolleyError e) {
												Log.e("xzAgoraEngine", e.getMessage() == null ? e.toString() : e.getMessage());
											}
										}
									);
								}
							}
							else if (msg.what == 1002) {
								// The doctor ended the call: leave the media channel as endCall does.
								if (mediaStatus == AgoraStatusEnum.ON_LINE) {
									rtcEngine.leaveChannel();
								}
								// The channel is left even when no live chat screen remains to
								// update.
								if (chatActivity == null || chatActivity.isFinishing()) {
									return;
								}
								chatActivity.getHandlerInstance().sendEmptyMessage(ChatActivity.INTENT_FINISH_CALL_PAGE);
								chatActivity.getChatFragmentInstance().showCallBtn(false);
							}
							else if (msg.what == 1101) {
								// 1101 and 1102 set localVideoMuted and ask the ChatFragment to
								// refresh the peer status, while 1103 and 1104 only set
								// remoteVideoMuted; these branches use chatActivity unchecked, so
								// setChatActivity must have run.
								localVideoMuted = false;
								chatActivity.getChatFragmentInstance().mHandler.sendEmptyMessage(ChatFragment.FLASH_PEER_USER_STATUS);
							}
							else if (msg.what == 1102) {
								localVideoMuted = true;
								chatActivity.getChatFragmentInstance().mHandler.sendEmptyMessage(ChatFragment.FLASH_PEER_USER_STATUS);
							}
							else if (msg.what == 1103) {
								remoteVideoMuted = true;
							}
							else if (msg.what == 1104) {
								remoteVideoMuted = false;
							}
						}
					};
				}
			}
			@Override
			public void onError(VolleyError error) {
				// On fetch failure the connecting flag is cleared and the failure is broadcast as
				// action.agora_login_fail for receivers to react to.
				AppContext.isAgoraConnecting = false;
				Intent intent = new Intent();
				intent.setAction("action.agora_login_fail");
				AppContext.getInstance().sendBroadcast(intent);
			}
		});
	}

	/**
	 * Null is ignored, so the last non-null ChatActivity stays referenced; destroy does not clear
	 * it either.
	 */
	public void setChatActivity(ChatActivity activity) {
		if (activity != null) {
			chatActivity = activity;
		}
	}

	/**
	 * Unlike login, this skips the ON_LINE check and keeps the stored context.
	 */
	public void relogin(boolean forceLogin) {
		if (forceLogin) {
			this.destroy();
		}
		requestLoginInfo();
	}

	public void createRtcEngine() {
		// Built once per login cycle from the appId fetched in requestLoginInfo; destroy nulls it
		// so the next join recreates it, and on failure it stays null.
		if (rtcEngine == null) {
			try {
				rtcEngine = RtcEngine.create(context, appId, new AgoraEventHandler());
			} catch (Exception e) {
				Log.e("xzAgoraEngine", "", e);
				Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void loginSignal() {
		if (this.signalToken == null) {
			Log.i("xzAgoraEngine", "signalToken is null!!");
		}
		else {
			// Logs in under AppContext.userName with the token from the last fetch.
			this.signalClient.login2(appId, AppContext.userName, this.signalToken, 0, "", 15, 3);
		}
	}

	public SignalCallback signalCallback;

	public void sendMessage(String message, String messageId) {
		// When offline a login is started and the message is sent straight after it; nothing here
		// waits for signalStatus to change.
		if (signalStatus == AgoraStatusEnum.OFF_LINE) {
			Log.i("xzAgoraEngine", "");
			loginSignal();
		}
		signalClient.messageInstantSend(peerAccount, 0, message, messageId);
	}

	public void destroy() {
		Log.i("xzAgoraEngine", "AgoraEngine destroy");
		// Logout is attempted only while signalling is ON_LINE and leaveChannel only while media
		// is ON_LINE; both statuses are then set to OFF_LINE here directly. appId, mediaKey,
		// peerId, context and chatActivity are kept.
		AgoraEngine.destroyed = true;
		if (signalClient != null) {
			if (signalStatus == AgoraStatusEnum.ON_LINE) {
				signalClient.logout();
			}
			signalClient = null;
		}
		signalToken = null;
		if (rtcEngine != null) {
			if (mediaStatus == AgoraStatusEnum.ON_LINE) {
				rtcEngine.leaveChannel();
			}
			RtcEngine.destroy();
			rtcEngine = null;
		}
		signalStatus = AgoraStatusEnum.OFF_LINE;
		mediaStatus = AgoraStatusEnum.OFF_LINE;
		peerName = null;
		peerAccount = null;
		handler = null;
	}

	public void stopLastmileTest() {
		rtcEngine.disableLastmileTest();
	}

	public SurfaceView localView;

	public SurfaceView remoteView;

	/**
	 * Video is always enabled and both renderer views are created; isVideo only decides which
	 * streams are muted. For an audio answer local video is muted, and remote video is muted too
	 * unless remoteVideoOn is already true.
	 */
	public void joinChannel(final boolean isVideo) {
		createRtcEngine();
		((Activity) context).runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					localVideoOn = isVideo;
					rtcEngine.enableVideo();
					rtcEngine.setVideoProfile(30, false);
					localView = RtcEngine.CreateRendererView(context);
					remoteView = RtcEngine.CreateRendererView(context);
					rtcEngine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, AppContext.uid));
					if (chatActivity != null && !chatActivity.isFinishing()) {
						chatActivity.getCallFragmentInstance().setSmallVideoView(localView);
					}
					localView.setZOrderMediaOverlay(true);
					if (isVideo) {
						rtcEngine.muteLocalVideoStream(false);
						rtcEngine.muteAllRemoteVideoStreams(false);
					}
					else {
						rtcEngine.muteLocalVideoStream(true);
						if (!remoteVideoOn) {
							rtcEngine.muteAllRemoteVideoStreams(true);
						}
						else {
							rtcEngine.muteAllRemoteVideoStreams(false);
						}
					}
					// The call starts on the earpiece; setSpeakerOn switches it later.
					rtcEngine.setEnableSpeakerphone(false);
					// The channel is named after this user's own userName, the same name used to
					// accept, refuse or end the invite on the signalling side.
					String channelid = AppContext.userName;
					rtcEngine.joinChannel(mediaKey, channelid, "", AppContext.uid);
					// Acceptance goes out right after the join request, using the same channel
					// name.
					signalClient.channelInviteAccept(channelid, peerAccount, 0);
				}
			}
		);
	}

	public void refuseInvite() {
		((Activity) context).runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					signalClient.channelInviteRefuse(AppContext.userName, peerAccount, 0, "");
				}
			}
		);
	}

	public void endCall() {
		((Activity) context).runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					// The invite is ended on signalling before the media channel is left.
					signalClient.channelInviteEnd(AppContext.userName, peerAccount, 0);
					rtcEngine.leaveChannel();
				}
			}
		);
	}

	/**
	 * Routes call screen actions into the engine: every answer path goes through joinChannel, and
	 * refuse or hang-up also tell the ChatActivity, when one is set, to close the call page.
	 */
	private CallControlCallback callback = new CallControlCallback() {
		@Override
		public void answerVoiceCall() {
			joinChannel(false);
		}

		@Override
		public void answerVideoCall() {
			joinChannel(true);
			if (chatActivity != null) {
				chatActivity.getCallFragmentInstance().refreshVideoIcon();
			}
		}

		@Override
		public void answerVideoCallAsVoice() {
			joinChannel(false);
			if (chatActivity != null) {
				chatActivity.getCallFragmentInstance().refreshVideoIcon();
			}
		}

		@Override
		public void refuseCall() {
			refuseInvite();
			if (chatActivity != null) {
				chatActivity.getHandlerInstance().sendEmptyMessage(ChatActivity.INTENT_FINISH_CALL_PAGE);
			}
		}

		@Override
		public void hangUp() {
			endCall();
			if (chatActivity != null) {
				chatActivity.getHandlerInstance().sendEmptyMessage(ChatActivity.INTENT_FINISH_CALL_PAGE);
			}
		}

		@Override
		public void setMuted(boolean mute) {
			rtcEngine.muteLocalAudioStream(mute);
		}

		@Override
		public void setSpeakerOn(boolean on) {
			rtcEngine.setEnableSpeakerphone(on);
		}

		@Override
		public void setLocalVideoOn(boolean on) {
			rtcEngine.muteLocalVideoStream(!on);
			localView.setVisibility(on ? View.VISIBLE : View.GONE);
			localView.setZOrderOnTop(on);
			localVideoOn = on;
			chatActivity.getCallFragmentInstance().refreshVideoIcon();
			if ((localVideoOn == false) && (remoteVideoOn == false)) {
				chatActivity.getCallFragmentInstance().modifyCallState(CallFragment.TYPE_VOICE);
			}
			else {
				chatActivity.getCallFragmentInstance().modifyCallState(CallFragment.TYPE_VIDEO);
				AgoraEventHandler.refreshVideoViews();
			}
		}
	};

	public CallControlCallback getCallback() {
		return this.callback;
	}

	public String getPeerAccount() {
		return this.peerAccount;
	}

	public AgoraAPIOnlySignal getSignalClient() {
		return this.signalClient;
	}

	public RtcEngine getRtcEngine() {
		return this.rtcEngine;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * True while either side's video is shown; AgoraEventHandler uses it to decide whether a
	 * peer's mute change is acted on.
	 */
	public boolean isVideoActive() {
		return (this.localVideoOn == true) || (this.remoteVideoOn == true);
	}
	
	public void queryPeerStatus() {
		this.signalClient.queryUserStatus(this.peerAccount);
	}

	public void sendInviteMessage() {
		// Each message id is the send time in milliseconds, as a string.
		String messageId = String.valueOf(System.currentTimeMillis());
		this.sendMessage(MessageCodec.encode("", String.valueOf(AppContext.userInfo.getData().getId())), messageId);
	}

	public void sendHangupMessage() {
		String messageId = String.valueOf(System.currentTimeMillis());
		this.sendMessage(MessageCodec.encode("", String.valueOf(AppContext.userInfo.getData().getId())), messageId);
	}

	public void sendAckMessage() {
		String messageId = String.valueOf(System.currentTimeMillis());
		this.sendMessage(MessageCodec.encode("", String.valueOf(AppContext.userInfo.getData().getId())), messageId);
	}
}
