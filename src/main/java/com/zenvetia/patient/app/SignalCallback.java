package com.zenvetia.patient.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zenvetia.patient.bean.HomePageBean;
import com.zenvetia.patient.bean.MessageBean;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.fragment.chat.ChatFragment;
import com.zenvetia.patient.utils.MessageCodec;
import com.zenvetia.patient.utils.NotificationUtil;
import com.zenvetia.patient.utils.ParsedMessage;

import io.agora.AgoraAPIOnlySignal;

/**
 * 信令回调. Runs on the signalling thread; everything that touches views goes through a Handler.
 */
public class SignalCallback extends AgoraAPIOnlySignal.CallBack {

	@Override
	public void onLoginSuccess(int uid) {
		Log.i("xzAgoraEngine", "信令登录成功");
		AgoraEngine.signalStatus = AgoraStatusEnum.ON_LINE;
		AppContext.isAgoraConnecting = false;
		broadcast("action.agora_login_success");
	}

	@Override
	public void onLoginFailed(int ecode) {
		Log.i("xzAgoraEngine", "信令登录失败:" + ecode);
		AgoraEngine.signalStatus = AgoraStatusEnum.OFF_LINE;
		AppContext.isAgoraConnecting = false;
		broadcast("action.agora_login_fail");
	}

	@Override
	public void onLogout(int ecode) {
		Log.i("xzAgoraEngine", "信令退出:" + ecode);
		AgoraEngine.signalStatus = AgoraStatusEnum.OFF_LINE;
		AppContext.isAgoraConnecting = false;
		broadcast("action.agora_logout");
	}

	/**
	 * The inviter becomes the peer; the invite's extra is a control message whose extra part is
	 * the inviter's user id and whose content is "video" for a video call (the call page offers
	 * its answers from remoteVideoOn).
	 */
	@Override
	public void onInviteReceived(String channelID, String account, int uid, String extra) {
		AgoraEngine engine = AgoraEngine.getInstance();
		engine.peerAccount = account;
		ParsedMessage parsed = MessageCodec.decode(extra);
		if (parsed != null) {
			engine.peerId = parsed.getExtra();
			engine.remoteVideoOn = "video".equals(parsed.getContent());
		}
		sendToEngine(1001, uid);
	}

	@Override
	public void onInviteEndByPeer(String channelID, String account, int uid, String extra) {
		sendToEngine(1002, uid);
	}

	/**
	 * Answer to AgoraEngine.queryPeerStatus: an online peer gives 1102, an offline one 1101.
	 */
	@Override
	public void onQueryUserStatusResult(String name, String status) {
		sendToEngine("1".equals(status) ? 1102 : 1101, 0);
	}

	/**
	 * A chat message (MessageBean JSON) from the open chat's peer goes to the chat; any other is
	 * shown as a local notification. Control messages are not shown.
	 */
	@Override
	public void onMessageInstantReceive(String account, int uid, String msg) {
		if (MessageCodec.decode(msg) != null) {
			Log.i("xzAgoraEngine", "control message from " + account);
			return;
		}
		AgoraEngine engine = AgoraEngine.getInstance();
		ChatActivity chat = engine.chatActivity;
		if (account.equals(engine.peerAccount) && chat != null && !chat.isFinishing()
				&& chat.getChatFragmentInstance() != null && chat.getChatFragmentInstance().mHandler != null) {
			Message.obtain(chat.getChatFragmentInstance().mHandler, ChatFragment.CODE_NEW_MESSAGE, msg).sendToTarget();
			return;
		}
		String title = account;
		for (HomePageBean.HomePage.DoctorBean doctor : AppContext.doctorCache.values()) {
			if (account.equals(doctor.getPhone())) {
				title = doctor.getName();
			}
		}
		String content = msg;
		try {
			MessageBean bean = new Gson().fromJson(msg, MessageBean.class);
			content = bean.getMessageType() == 2 ? "[图片]" : bean.getContent();
		} catch (Exception e) {
			Log.i("xzAgoraEngine", "message is not a chat message");
		}
		NotificationUtil.showLocalNotification(AppContext.getInstance(), title, content, System.currentTimeMillis());
	}

	private void sendToEngine(int what, int uid) {
		Handler handler = AgoraEngine.getInstance().handler;
		if (handler == null) {
			Log.i("xzAgoraEngine", "no engine handler for " + what);
			return;
		}
		Message.obtain(handler, what, 0, uid).sendToTarget();
	}

	private void broadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		AppContext.getInstance().sendBroadcast(intent);
	}
}
