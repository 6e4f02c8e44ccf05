/*
 * Runs the screen for an incoming and then active voice or video call inside ChatActivity, using
 * the shared AgoraEngine and its call-control callback. onCreateView binds every button to a
 * listener that forwards the action to that callback, and shows either one accept button or
 * video-accept plus turn-to-voice, depending on whether the remote side offers video. Answering
 * stops the ringing animation and tone, starts a per-second timer, and switches the layout through
 * modifyCallState, which also takes a screen wake lock. Refusing or hanging up goes through
 * destory, which frees the ringtone, animation and wake lock. The flags mOnCall and isTime link
 * these paths to onResume and onDestroy.
 */
package com.zenvetia.patient.ui.fragment.chat;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.api.callback.CallControlCallback;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.permission.PermissionUtils;
import com.zenvetia.patient.permission.RequestCode;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.fragment.base.BaseFragment;
import com.zenvetia.patient.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CallFragment extends BaseFragment {

    /**
     * Message.what used by the timer task to hand a tick to mHandler, which owns the main thread.
     */
    private static final int WHAT_TIME = 1001;

    private TextView mTvName;
    private TextView mTvRemark;
    private TextView mTvtime;

    private AgoraEngine agoraEngine;
    private CallControlCallback mCallback;

    public static final int TYPE_VOICE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Set by modifyCallState once a call is answered; after that, onResume no longer restarts the
     * ringing animation.
     */
    private boolean mOnCall = false;
    private boolean mIsMute = false;
    private boolean mIsSpeaker = false;

    private android.os.Handler mHandler;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Next elapsed-seconds value to send; the first tick carries 1 and each tick adds one.
     */
    private int mTime = 1;
    /**
     * Cleared in onDestroy so that a tick already queued in mHandler does not schedule another
     * one.
     */
    private boolean isTime = true;

    private TextView mTvAcceptVideoCall;
    private TextView mTvTurnToVoiceAccept;
    private TextView mTvAcceptCall;
    private TextView mTvRefuseCall;
    private TextView mTvInterruptCall;

    private TextView mTvMute;
    private TextView mTvVideo;
    private TextView mTvSpeaker;
    private FrameLayout mLayoutRoot;
    public FrameLayout mLayoutBigVideo;
    public FrameLayout mLayoutSmallVideo;
    private LinearLayout mLayoutFunctionIcon;
    private ImageView mIvAvatar;
    private ImageView mIvHide;
    private TextView mTvVideoName;
    private TextView mTvVideoTime;
    private ImageView mIvCamera;

    private AnimationDrawable mCallAnim;
    private ImageView mIvAnim;
    private MediaPlayer mp = null;
    private Handler mRingHandler;
    private PowerManager.WakeLock mWakeLock;

    private View mRootView;

    private boolean mIsShowFunctionIcon = true;
    /**
     * Tapping the remote video flips the overlay controls between shown and hidden; this state
     * affects only visibility.
     */
    private View.OnClickListener mLayoutBigVideoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsShowFunctionIcon = !mIsShowFunctionIcon;
            modifyVideoState(mIsShowFunctionIcon);
        }
    };

    /**
     * Shows the chat page and the chat fragment's call button without calling destory, so the
     * call, timer and wake lock keep running in the background.
     */
    private View.OnClickListener mIvHideOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ChatActivity) mActivity).getHandlerInstance().sendEmptyMessage(ChatActivity.INTENT_SHOW_CHAT_PAGE);
            agoraEngine.chatActivity.getChatFragmentInstance().showCallBtn(true);
        }
    };

    public View.OnClickListener mAcceptCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doAnswerCall();
        }
    };

    public View.OnClickListener mAcceptVideoCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doAnswerVideoCall();
        }
    };

    /**
     * Answers a video invite with audio only; after answering, the layout type is read back from
     * the engine, because the call may still count as video.
     */
    public View.OnClickListener mTurnToVoiceAcceptCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.answerVideoCallAsVoice();
            refreshVideoIcon();
            stopAnim();
            stopRingTone();
            startTime();
            modifyCallState(agoraEngine.isVideoActive() ? TYPE_VIDEO : TYPE_VOICE);
        }
    };

    /**
     * Refusing passes true to destory, so the host activity finishes, whereas hanging up below
     * keeps it open.
     */
    public View.OnClickListener mRefuseCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.refuseCall();
            destory(true);
        }
    };

    public View.OnClickListener mInterruptOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.hangUp();
            destory(false);
        }
    };

    public View.OnClickListener mTvMuteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mute and speaker keep their on/off state in this fragment and push it to the
            // callback, unlike video, whose state is read from the engine.
            mIsMute = !mIsMute;
            int drawable = mIsMute ? R.mipmap.icon_mute_on : R.mipmap.icon_mute_off;
            mTvMute.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawable, 0, 0);
            mCallback.setMuted(mIsMute);

        }
    };

    public View.OnClickListener mTvVideoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for the opposite of the engine's current local-video flag; this listener does
            // not redraw the video icon.
            mCallback.setLocalVideoOn(!agoraEngine.localVideoOn);
        }
    };

    public View.OnClickListener mTvSpeakerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIsSpeaker = !mIsSpeaker;
            int drawable = mIsSpeaker ? R.mipmap.icon_speaker_on : R.mipmap.icon_speaker_off;
            mTvSpeaker.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawable, 0, 0);
            mCallback.setSpeakerOn(mIsSpeaker);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The engine and its callback are fetched before any listener can fire, because every
        // listener calls through mCallback.
        agoraEngine = AgoraEngine.getInstance();
        mCallback = agoraEngine.getCallback();
        agoraEngine.setChatActivity((ChatActivity) mActivity);

        // Inflated without a parent; the caller attaches the returned view.
        mRootView = inflater.inflate(R.layout.dialog_call, null);

        mLayoutRoot = (FrameLayout) mRootView.findViewById(R.id.layout_root);
        mLayoutBigVideo = (FrameLayout) mRootView.findViewById(R.id.layout_video_big);
        mLayoutSmallVideo = (FrameLayout) mRootView.findViewById(R.id.layout_video_small);
        mLayoutFunctionIcon = (LinearLayout) mRootView.findViewById(R.id.layout_function_icon);
        mIvHide = (ImageView) mRootView.findViewById(R.id.iv_hide);
        mTvVideoName = (TextView) mRootView.findViewById(R.id.tv_name_video);
        mTvVideoTime = (TextView) mRootView.findViewById(R.id.tv_time_video);
        mIvCamera = (ImageView) mRootView.findViewById(R.id.iv_camera);


        mIvAvatar = (ImageView) mRootView.findViewById(R.id.avatar);
        mTvAcceptCall = (TextView) mRootView.findViewById(R.id.tv_accept_call);
        mTvAcceptVideoCall = (TextView) mRootView.findViewById(R.id.tv_accept_video_call);
        mTvTurnToVoiceAccept = (TextView) mRootView.findViewById(R.id.tv_turn_to_voice);
        mTvRefuseCall = (TextView) mRootView.findViewById(R.id.tv_refuse_call);
        mTvInterruptCall = (TextView) mRootView.findViewById(R.id.tv_interrupt_call);
        mTvName = (TextView) mRootView.findViewById(R.id.tv_name);
        mTvRemark = (TextView) mRootView.findViewById(R.id.tv_remark);
        mTvtime = (TextView) mRootView.findViewById(R.id.tv_time);
        mTvVideo = (TextView) mRootView.findViewById(R.id.tv_video);
        mTvMute = (TextView) mRootView.findViewById(R.id.tv_mute);
        mTvSpeaker = (TextView) mRootView.findViewById(R.id.tv_speaker);
        mIvAnim = (ImageView) mRootView.findViewById(R.id.iv_anim);

        mLayoutBigVideo.setOnClickListener(mLayoutBigVideoOnClickListener);
        mIvHide.setOnClickListener(mIvHideOnClickListener);
        mTvAcceptCall.setOnClickListener(mAcceptCallOnClickListener);
        mTvAcceptVideoCall.setOnClickListener(mAcceptVideoCallOnClickListener);
        mTvTurnToVoiceAccept.setOnClickListener(mTurnToVoiceAcceptCallOnClickListener);
        mTvRefuseCall.setOnClickListener(mRefuseCallOnClickListener);
        mTvInterruptCall.setOnClickListener(mInterruptOnClickListener);
        mTvMute.setOnClickListener(mTvMuteOnClickListener);
        mTvVideo.setOnClickListener(mTvVideoOnClickListener);
        mTvSpeaker.setOnClickListener(mTvSpeakerOnClickListener);
        // Draws the video icon from the engine's local-video flag before any call state is known.
        refreshVideoIcon();

        mIvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // RtcEngine.switchCamera toggles between the front and back cameras of the
                        // local video stream.
                        agoraEngine.getRtcEngine().switchCamera();
                    }
                });

            }
        });


        // Created on the main thread, so ticks sent from the Timer's background thread update the
        // views safely. Each tick shows the time on both the voice and video views, then calls
        // startTime to arm the next one.
        mHandler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WHAT_TIME:
                        String duration = TimeUtils.formatDuration(msg.arg1);
                        mTvtime.setText(duration);
                        mTvVideoTime.setText(duration);
                        startTime();
                        break;
                }
            }
        };

        // The remote side's video flag decides the invite type: a voice invite gets a single
        // accept button, and a video invite gets video-accept and turn-to-voice.
        if (!agoraEngine.remoteVideoOn) {
            mTvAcceptCall.setVisibility(View.VISIBLE);
            mTvAcceptVideoCall.setVisibility(View.GONE);
            mTvTurnToVoiceAccept.setVisibility(View.GONE);
            mTvRemark.setText("正在邀请您进行语音通话哦~");
        } else {
            mTvAcceptCall.setVisibility(View.GONE);
            mTvAcceptVideoCall.setVisibility(View.VISIBLE);
            mTvTurnToVoiceAccept.setVisibility(View.VISIBLE);
            mTvRemark.setText("正在邀请您进行视频通话哦~");
        }

        // Name and avatar come from the host activity, so mActivity must already be a ChatActivity
        // here; the casts fail otherwise.
        setContent(((ChatActivity) mActivity).getName());
        AppContext.imageLoader.displayImage(((ChatActivity) mActivity).getAvatarUrl(), mIvAvatar);
        return mRootView;
    }

    public boolean isOnCall() {
        return mOnCall;
    }

    /**
     * Blank names are ignored, so an earlier name stays. The text is posted to the UI thread, so
     * this may be called from any thread. It appends the doctor title to both the voice and video
     * name labels.
     */
    public void setContent(final String name) {
        if (!TimeUtils.isBlank(name)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvName.setText(name + "医生");
                    mTvVideoName.setText(name + "医生");
                }
            });
        }
    }

    // Schedules a single one-second tick; the handler reschedules on every tick.
    private void startTime() {
        // A new TimerTask is made for each tick because a TimerTask cannot be scheduled twice. The
        // Timer itself is created once and reused. Example: the first run sends arg1=1 and leaves
        // mTime at 2; the handler shows 1 second and schedules the next task, which sends 2.
        if (isTime) {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = Message.obtain();
                    message.what = WHAT_TIME;
                    message.arg1 = mTime++;
                    mHandler.sendMessage(message);
                }
            };
            mTimer.schedule(mTimerTask, 1000);
        }
    }

    /**
     * The annotation value matches the request code 1 passed to requestPermissions below. Voice
     * answering also requires the camera permission. Without the permissions this only prompts the
     * user, and the call stays unanswered.
     */
    @RequestCode(1)
    public void doAnswerCall() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        if (PermissionUtils.hasPermissions(getContext(), perms)) {// 开启权限成功
            mCallback.answerVoiceCall();
            stopAnim();
            stopRingTone();
            startTime();
            modifyCallState(TYPE_VOICE);
        } else {// 未开启权限
            PermissionUtils.requestPermissions(mActivity, "如需要进行通话诊疗请给予摄像头麦克风权限。", 1, perms);
        }
    }

    public void doRefuseCall() {
        mCallback.refuseCall();
        destory(true);
    }

    /**
     * Same flow as doAnswerCall, with request code 2. The video icon is refreshed after answering
     * because answering may change the engine's local-video flag.
     */
    @RequestCode(2)
    public void doAnswerVideoCall() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        if (PermissionUtils.hasPermissions(getContext(), perms)) {// 开启权限成功
            mCallback.answerVideoCall();
            refreshVideoIcon();
            stopAnim();
            stopRingTone();
            startTime();
            modifyCallState(TYPE_VIDEO);
        } else {// 未开启权限
            PermissionUtils.requestPermissions(mActivity, "如需要进行通话诊疗请给予摄像头麦克风权限。", 2, perms);
        }
    }

    public void doRefuseVideoCall() {
        mCallback.refuseCall();
        destory(true);
    }

    public void refreshVideoIcon() {
        int localVideoDrawable = agoraEngine.localVideoOn ? R.mipmap.icon_video_on : R.mipmap.icon_video_off;
        mTvVideo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, localVideoDrawable, 0, 0);
    }

    /**
     * Toggles only the overlay controls drawn over the video; the video layers themselves stay
     * visible.
     */
    private void modifyVideoState(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;

        mIvHide.setVisibility(visibility);
        mTvVideoName.setVisibility(visibility);
        mTvVideoTime.setVisibility(visibility);
        mIvCamera.setVisibility(visibility);
        mLayoutFunctionIcon.setVisibility(visibility);
        mTvInterruptCall.setVisibility(visibility);
    }

    /**
     * Marks the call as live and keeps the screen on. TYPE_VOICE shows the avatar, name and timer
     * over a background image and hides all video layers. TYPE_VIDEO clears the background and
     * shows the remote video. Any other value changes only mOnCall and the wake lock.
     */
    public void modifyCallState(int type) {
        mOnCall = true;
        acquireWakeLock();
        if (type == TYPE_VOICE) {
            mLayoutBigVideo.setVisibility(View.GONE);
            mLayoutSmallVideo.setVisibility(View.GONE);
            mTvVideoName.setVisibility(View.GONE);
            mIvCamera.setVisibility(View.GONE);
            mTvVideoTime.setVisibility(View.GONE);

            mLayoutRoot.setBackgroundResource(R.mipmap.bg_call);
            mIvHide.setVisibility(View.VISIBLE);
            mIvAvatar.setVisibility(View.VISIBLE);
            mTvName.setVisibility(View.VISIBLE);
            mTvtime.setVisibility(View.VISIBLE);
            mTvRemark.setVisibility(View.GONE);
            mTvAcceptCall.setVisibility(View.GONE);
            mTvRefuseCall.setVisibility(View.GONE);
            mTvAcceptVideoCall.setVisibility(View.GONE);
            mTvTurnToVoiceAccept.setVisibility(View.GONE);

            mTvInterruptCall.setVisibility(View.VISIBLE);
            mTvMute.setVisibility(View.VISIBLE);
            mTvVideo.setVisibility(View.VISIBLE);
            mTvSpeaker.setVisibility(View.VISIBLE);
        } else if (type == TYPE_VIDEO) {
            mLayoutBigVideo.setVisibility(View.VISIBLE);
            // The small local preview and the camera-switch button appear only when local video is
            // on; the remote video layer is shown either way.
            if (agoraEngine.localVideoOn) {
                mLayoutSmallVideo.setVisibility(View.VISIBLE);
            } else {
                mLayoutSmallVideo.setVisibility(View.GONE);
            }
            mTvVideoName.setVisibility(View.VISIBLE);
            mIvCamera.setVisibility(agoraEngine.localVideoOn ? View.VISIBLE : View.GONE);
            mTvVideoTime.setVisibility(View.VISIBLE);

            mLayoutRoot.setBackground(null);
            mIvHide.setVisibility(View.VISIBLE);
            mIvAvatar.setVisibility(View.GONE);
            mTvName.setVisibility(View.GONE);
            mTvtime.setVisibility(View.GONE);
            mTvRemark.setVisibility(View.GONE);
            mTvAcceptVideoCall.setVisibility(View.GONE);
            mTvTurnToVoiceAccept.setVisibility(View.GONE);
            mTvRefuseCall.setVisibility(View.GONE);

            mTvInterruptCall.setVisibility(View.VISIBLE);
            mTvMute.setVisibility(View.VISIBLE);
            mTvVideo.setVisibility(View.VISIBLE);
            mTvSpeaker.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the call still rings, the animation restarts each time the fragment resumes.
        if (!mOnCall) {
            playAnim();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before the Timer is cancelled, so a late tick handled by mHandler
        // skips startTime instead of scheduling on a cancelled Timer, which would throw.
        isTime = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A screen closed without destory still stops its ringtone and frees the screen.
        stopRingTone();
        releaseWakeLock();
    }


    /**
     * The incoming view is detached from wherever it currently sits, because addView throws if a
     * view already has a parent. The container is emptied first, so it holds exactly one video
     * view.
     */
    public void setBigVideoView(View bigVideoView) {
        removeSubView(bigVideoView);
        mLayoutBigVideo.removeAllViews();
        mLayoutBigVideo.addView(bigVideoView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Empties the whole current parent, not just this view, so any siblings in that parent are
     * removed as well. A null view or a view with no parent is left alone.
     */
    private void removeSubView(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                ViewGroup viewGroupParent = ((ViewGroup) parent);
                viewGroupParent.removeAllViews();
            }
        }
    }

    /**
     * Same rule as setBigVideoView, applied to the local preview container.
     */
    public void setSmallVideoView(View smallVideoView) {
        removeSubView(smallVideoView);
        mLayoutSmallVideo.removeAllViews();
        mLayoutSmallVideo.addView(smallVideoView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Runs on every resume before the call is answered, so the ringing animation restarts each
     * time the fragment returns to the foreground while it rings.
     */
    private void playAnim() {
        // Reading the background back after setting it gives the AnimationDrawable instance that
        // the view actually draws, so stopAnim can stop it later.
        mIvAnim.setBackgroundResource(R.drawable.anim_call_dialog);
        mCallAnim = (AnimationDrawable) mIvAnim.getBackground();
        mCallAnim.start();
    }

    private void stopAnim() {
        // The background is cleared first, even when no animation was started, so the ring image
        // disappears in every case.
        mIvAnim.setBackground(null);
        if (mCallAnim != null) {
            mCallAnim.stop();
            mCallAnim = null;
        }
    }
    public void playRingTone() {
        mRingHandler = new Handler();
        // The Handler posts to the Looper of the calling thread, so this must run on a thread that
        // has one; playback begins after one second and loops until stopRingTone, which also
        // drops a start still pending.
        mRingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mp = MediaPlayer.create(mActivity, R.raw.ringtone_incoming_call);
                mp.setLooping(true);
                mp.start();
            }
        }, 1000L);
    }

    /**
     * mp is released and cleared even when it was not playing, so a second call does nothing.
     */
    private void stopRingTone() {
        if (mRingHandler != null) {
            mRingHandler.removeCallbacksAndMessages(null);
        }
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
        if (mp != null) {
            mp.release();
        }
        mp = null;
    }

    /**
     * The lock is created and taken only once per fragment. Reference counting is off, so a single
     * release frees it no matter how many acquire calls came before. ON_AFTER_RELEASE keeps the
     * screen lit briefly after release.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire();
        }
    }

    /**
     * mWakeLock keeps its reference after release, so a later acquireWakeLock does not take the
     * lock again.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * Frees the ringtone, animation and wake lock in that order, and finishes the host activity
     * only when isFinish is true. The call timer is stopped only in onDestroy.
     */
    public void destory(boolean isFinish) {
        stopRingTone();
        stopAnim();
        releaseWakeLock();
        if (isFinish) {
            mActivity.finish();
        }
    }
}
