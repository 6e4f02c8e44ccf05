/*
 * Runs the chat screen with one peer: it restores cached history from preferences keyed by the
 * peer account, shows it through ChatAdapter, and sends text and photos through AgoraEngine.
 * Incoming messages reach mHandler as JSON strings, and every sent, received or fetched message is
 * appended to the same preference list. On each resume it asks the server whether chatting is
 * allowed, then one second later fetches the messages after the newest known id. When the view is
 * destroyed, the entries after mLastMessageIndex are uploaded once. mChatBeanList and
 * mLastMessageIndex are shared by all these paths, and onCreateView must run first because it
 * creates the handler, views and list the other methods use.
 */
package com.zenvetia.patient.ui.fragment.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenvetia.patient.R;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.ChatApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.ChatBean;
import com.zenvetia.patient.bean.GetUnSaveMessageListBean;
import com.zenvetia.patient.bean.ImageUploadParam;
import com.zenvetia.patient.bean.ImageUploadResult;
import com.zenvetia.patient.bean.JudgeChatableBean;
import com.zenvetia.patient.bean.MessageBean;
import com.zenvetia.patient.bean.SaveMessageBean;
import com.zenvetia.patient.service.ImageUploadIntentService;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.adapter.ChatAdapter;
import com.zenvetia.patient.ui.fragment.base.BaseFragment;
import com.zenvetia.patient.ui.widget.ConfirmDialog;
import com.zenvetia.patient.ui.widget.MoreFunctionDialog;
import com.zenvetia.patient.utils.PrefsListUtil;
import com.zenvetia.patient.utils.PrefsUtil;
import com.zenvetia.patient.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天fragment
 */
public class ChatFragment extends BaseFragment {
    // 标识，表示是新消息
    public static final int CODE_NEW_MESSAGE = 1001;
    // 标识，表示刷新PEER在线状态
    public static final int FLASH_PEER_USER_STATUS = 1002;
    /**
     * Set by goToTackPhoto to the URI handed to the camera as EXTRA_OUTPUT; a FileProvider URI on
     * Android N and later, a file URI before that.
     */
    public Uri imageUri;
    /**
     * Absolute path of the photo file for the latest camera request; each call to goToTackPhoto
     * replaces it with a new timestamped path.
     */
    public String imagePaths;
    /**
     * Stays false until judgeChatAble returns a parsable true; while false, sending text and
     * opening the more-function dialog show the purchase notice instead.
     */
    public boolean mChatable = false;
    /**
     * Null until onCreateView; handles CODE_NEW_MESSAGE (obj is the message JSON) and
     * FLASH_PEER_USER_STATUS, and also runs the delayed scroll-to-bottom posts.
     */
    public Handler mHandler;
    private View mRootView;
    private Context mContext;
    // 顶部标题文字
    private TextView mTvTitle;
    // 离线呼叫医生
    private ImageView mIvOnCall;
    // 结束医生
    private View mRightLayout;
    // 快捷键盘管理者
    private InputMethodManager mImm;
    // 消息列表
    private ListView mLvChat;
    // 文字输入框
    private EditText mEtContent;
    // 拍照界面按钮
    private ImageView mIvAdd;
    // 消息列表对应的list
    private ArrayList<ChatBean> mChatBeanList;
    // 消息adapter
    private ChatAdapter mAdapter;
    /**
     * Created lazily on the first permitted tap and reused afterwards.
     */
    private MoreFunctionDialog mMoreFunctionDialog;
    private AgoraEngine mEngine;
    /**
     * Set by saveMessage so onDestroyView uploads at most once per fragment instance, even when
     * saveMessage was already called from elsewhere.
     */
    private boolean mHasSaveMsg = false;
    private ConfirmDialog mConfirmDialog;
    /**
     * Index in mChatBeanList of the last entry already known to the server; -1 means none. It is
     * set only by getUnSaveMessageList's callbacks, and saveMessage uploads the entries after it.
     */
    private int mLastMessageIndex = -1;
    private View.OnClickListener mIvAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The network check comes first; while offline only the toast appears and the chatable
            // flag is not consulted.
            if (!MainActivity.getInstance().getNetIsConnected()) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mActivity, "您已离线，请检查网络后再发送消息", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Without permission a local purchase notice is appended to the list instead of
                // opening the dialog.
                if (!mChatable) {
                    // 如果没有购买商品
                    showPermissionMessage();
                } else {
                    if (null == mMoreFunctionDialog) {
                        mMoreFunctionDialog = new MoreFunctionDialog(mContext);
                    }
                    mMoreFunctionDialog.show();
                }
            }
        }
    };
    private TextView.OnEditorActionListener mEtContentListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // && binds tighter than ||, so this is "IME send action, or a non-null Enter key
            // event"; the null check matters because IME actions can arrive with no KeyEvent.
            if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // 处理事件
                String content = mEtContent.getText().toString();
                // Blank input is ignored and left in the box; the offline toast and permission
                // notice appear only when there is text.
                if (!TimeUtils.isBlank(content)) {
                    if (!MainActivity.getInstance().getNetIsConnected()) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mActivity, "您已离线，请检查网络后再发送消息", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        if (!mChatable) {
                            // 如果没有购买商品
                            showPermissionMessage();
                        } else {
                            // The box is cleared and the keyboard hidden only after a permitted
                            // send; on the offline or notice paths the typed text is kept.
                            sendMessage(content);
                            mEtContent.setText("");
                            mImm.hideSoftInputFromWindow(mEtContent.getWindowToken(), 0);
                        }
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from a container are not applied to the root
        // view.
        mRootView = inflater.inflate(R.layout.dialog_chat, null);
        mContext = mActivity;
        mEngine = AgoraEngine.getInstance();
        // 初始化标题
        mTvTitle = (TextView) mRootView.findViewById(R.id.tv_title);
        // 初始化右侧按钮
        mRightLayout = mRootView.findViewById(R.id.layout_right);
        mIvOnCall = ((ImageView) mRootView.findViewById(R.id.iv_call));
        // 设置右侧按钮监听
        mRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
        mIvOnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity) mActivity).getHandlerInstance().sendEmptyMessage(ChatActivity.INTENT_SHOW_CALL_PAGE);
            }
        });
        // A Handler built with no arguments binds to the current thread's looper, here the main
        // thread, so handleMessage may touch views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == CODE_NEW_MESSAGE) {
                    // msg.obj must be a String; getMessage drops it if it is not valid message
                    // JSON.
                    getMessage((String) msg.obj);
                } else if (msg.what == FLASH_PEER_USER_STATUS) {
                    mEngine.sendInviteMessage();
                }
            }
        };
        mImm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 初始化控件
        mLvChat = (ListView) mRootView.findViewById(R.id.lv_chat);
        mEtContent = (EditText) mRootView.findViewById(R.id.et_content);
        mIvAdd = (ImageView) mRootView.findViewById(R.id.iv_add);
        mEtContent.setOnEditorActionListener(mEtContentListener);
        mIvAdd.setOnClickListener(mIvAddListener);
        mChatBeanList = new ArrayList<>();
        mAdapter = new ChatAdapter(mContext, mChatBeanList);
        mLvChat.setAdapter(mAdapter);
        // Cached history is a list of ChatBean JSON strings stored under the peer account,
        // restored in stored order.
        String key = mEngine.getPeerAccount();
        ArrayList<String> list = (ArrayList<String>) PrefsUtil.getObject(mContext, key);
        if (list != null) {
            Gson gson = new Gson();
            for (int i = 0; i < list.size(); i++) {
                mChatBeanList.add(gson.fromJson(list.get(i), ChatBean.class));
            }
            // Scrolls to the bottom only when a cache existed; an empty screen needs no refresh.
            updateUIStatus();
        }
        mTvTitle.setText(((ChatActivity) mActivity).getName());
        return mRootView;
    }

    /**
     * Queries the peer's status, then one second later requests the messages newer than the last
     * real message in the list.
     */
    private void onShow() {
        // 查询USER状态
        mEngine.queryPeerStatus();
        // 获取未保存的消息列表
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Skips the purchase notice (id "-1") when picking the resume point: ids
                // [..,"1700","-1"] give "1700", ["-1"] gives "0", ["1700"] gives "1700", and an
                // empty list gives "0".
                String msgId = (mChatBeanList != null && mChatBeanList.size() > 0) ? ((mChatBeanList.get(mChatBeanList.size() - 1).getId().equals("-1")) ? (mChatBeanList.size() > 1 ? mChatBeanList.get(mChatBeanList.size() - 2).getId() : "0") : mChatBeanList.get(mChatBeanList.size() - 1).getId()) : "0";
                getUnSaveMessageList(msgId);
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chatable request and onShow run in parallel; until the response arrives mChatable
        // keeps its previous value.
        getChatableStatuas();
        onShow();
    }

    /**
     * 显示结束确认弹窗
     */
    private void showConfirmDialog() {
        // The dialog is built once, so its body text reflects the chat mode at first use only;
        // outside MODE_ALL the body is empty.
        if (mConfirmDialog == null) {
            String content = "";
            if (((ChatActivity) mActivity).getMode() == ChatActivity.MODE_ALL) {
                content = "确定结束本次诊疗后将无法重新发起";
            }
            mConfirmDialog = new ConfirmDialog(mContext, "确定结束?", content, "确定结束", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    endChat(view);
                }
            });
        }
        mConfirmDialog.show();
    }

    /**
     * 结束聊天
     *
     * @param view
     */
    private void endChat(View view) {
        // An active call is interrupted through the call fragment's own listener before the
        // activity is told to close the chat page.
        if (((ChatActivity) mActivity).getCallFragmentInstance().isOnCall()) {
            //如果正在视频
            ((ChatActivity) mActivity).getCallFragmentInstance().mInterruptOnClickListener.onClick(view);
        }
        ((ChatActivity) mActivity).getHandlerInstance().sendEmptyMessage(ChatActivity.INTENT_FINISH_CHAT_PAGE);
    }

    /**
     * 显示离线呼叫按钮
     *
     * @param isShowBtn 是否显示
     */
    public void showCallBtn(boolean isShowBtn) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        mIvOnCall.setVisibility(isShowBtn ? View.VISIBLE : View.GONE);
    }

    /**
     * 发送文字消息
     *
     * @param text 消息文字内容
     */
    private void sendMessage(String text) {
        // One millisecond timestamp serves as message id, ordering time and the id given to
        // sendMessage; Integer.parseInt(peerId) throws if peerId is not numeric.
        Long mid = System.currentTimeMillis();
        MessageBean messageBean = new MessageBean(AppContext.userInfo.getData().getId(), Integer.parseInt(mEngine.peerId), 2, mid, 1, text, mid);
        Gson gson = new Gson();
        String mes = gson.toJson(messageBean);
        // The local entry is added right after the send call, whatever the outcome of the send.
        AgoraEngine.getInstance().sendMessage(mes, String.valueOf(mid));
        ChatBean chatBean = new ChatBean();
        chatBean.setId(String.valueOf(mid));
        chatBean.setTime(String.valueOf(mid));
        chatBean.setType("2");
        chatBean.setMessageType("1");
        chatBean.setContent(text);
        mChatBeanList.add(chatBean);
        updateUIStatus();
        // 添加到本地存储队列
        PrefsListUtil.appendToList(mContext, AgoraEngine.getInstance().peerAccount, gson.toJson(chatBean));
    }

    /**
     * 发送图片信息
     *
     * @param chatBean
     */
    private void sendPic(ChatBean chatBean) {
        // The bean id is the timestamp set in displayPic and is parsed back to long for both id
        // and time; content is the uploaded object key by this point.
        MessageBean messageBean = new MessageBean(AppContext.userInfo.getData().getId(), Integer.parseInt(mEngine.peerId), 2, Long.valueOf(chatBean.getId()), 2, chatBean.getContent(), Long.valueOf(chatBean.getId()));
        // The remark holds the uploaded image info as JSON and travels to the peer as the message
        // extra.
        messageBean.setExtra(chatBean.getRemark());
        Gson gson = new Gson();
        String mes = gson.toJson(messageBean);
        // The bean is not added to the list here because displayPic already put it there; it is
        // only sent and persisted.
        AgoraEngine.getInstance().sendMessage(mes, chatBean.getId());
        // 添加到本地存储队列
        PrefsListUtil.appendToList(mContext, AgoraEngine.getInstance().peerAccount, gson.toJson(chatBean));
    }

    /**
     * 上传图片
     *
     * @param filePath 文件路径
     * @param mid      图片消息ID
     */
    public void uploadPic(String filePath, String mid) {
        // The message id goes with the file so the upload result can be matched back to the
        // placeholder by id in updatePic.
        ImageUploadParam imageUploadParam = new ImageUploadParam();
        imageUploadParam.setMessageId(mid);
        imageUploadParam.setFilePath(filePath);
        ImageUploadIntentService.start(mContext, imageUploadParam);
    }

    /**
     * 显示图片
     *
     * @param filePath 文件路径
     * @param mid      图片消息ID
     */
    public void displayPic(String filePath, String mid) {
        // Shows a local placeholder whose content is the file path; it is marked local until
        // updatePic swaps in the object key.
        ChatBean chatBean = new ChatBean();
        chatBean.setId(mid);
        chatBean.setTime(mid);
        chatBean.setType("2");
        chatBean.setMessageType("2");
        chatBean.setContent(filePath);
        chatBean.setLocalMsg(true);
        mChatBeanList.add(chatBean);
        updateUIStatus();
    }

    /**
     * 更新图片OBJECTKEY及可显示标识位
     *
     * @param result 图片上传结果
     */
    public void updatePic(ImageUploadResult result) {
        // Each bean whose id matches is switched to the object key, cleared of the local and error
        // flags, sent and persisted.
        if (result.getStatus() == ImageUploadResult.RESULT_OK) {
            for (int i = 0; i < mChatBeanList.size(); i++) {
                ChatBean chatBean = mChatBeanList.get(i);
                if (result.getMessageId().equals(chatBean.getId())) {
                    chatBean.setContent(result.getObjectKey());
                    chatBean.setLocalMsg(false);
                    chatBean.setSendError(false);
                    chatBean.setRemark(new Gson().toJson(result.getImgInfo()));
                    sendPic(chatBean);
                    updateUIStatus();
                }
            }
        } else {
            // On failure matching beans are flagged as errors, and the toast shows once per result
            // even if no bean matched.
            for (int i = 0; i < mChatBeanList.size(); i++) {
                ChatBean chatBean = mChatBeanList.get(i);
                if (result.getMessageId().equals(chatBean.getId())) {
                    chatBean.setSendError(true);
                    updateUIStatus();
                }
            }
            Toast.makeText(mContext, "图片发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理收到的消息
     *
     * @param result 消息JSON内容
     */
    private void getMessage(String result) {
        // Any parse failure or null field is swallowed and the message is dropped; id and time are
        // both taken from the sender's messageId.
        try {
            MessageBean messageBean = new Gson().fromJson(result, MessageBean.class);
            ChatBean chatBean = new ChatBean();
            chatBean.setType("1");
            chatBean.setId(String.valueOf(messageBean.getMessageId()));
            chatBean.setTime(String.valueOf(messageBean.getMessageId()));
            chatBean.setMessageType(String.valueOf(messageBean.getMessageType()));
            chatBean.setContent(messageBean.getContent());
            chatBean.setRemark(messageBean.getExtra());
            mChatBeanList.add(chatBean);
            updateUIStatus();
            // 添加到本地存储队列
            PrefsListUtil.appendToList(mContext, AgoraEngine.getInstance().peerAccount, new Gson().toJson(chatBean));
        } catch (Exception e) {
            Log.i("111", "数据解析异常");
        }
    }

    public void goToTackPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is external storage + "/zenvetia/temp/" + current millis + ".jpg", so each
        // request gets a fresh name.
        imagePaths = Environment.getExternalStorageDirectory().getPath() + "/zenvetia/temp/" + System.currentTimeMillis() + ".jpg";
        File file = new File(imagePaths);
        // Creates the parent folders when the file is absent so the camera app can write there.
        if (file.exists() == false) {
            file.getParentFile().mkdirs();
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        // 指定使用下面的路径和名字存放照片
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Started from the activity, so the result reaches the activity's onActivityResult with
        // request code 1001.
        mActivity.startActivityForResult(intent, 1001);
    }

    /**
     * 更新UI
     */
    private void updateUIStatus() {
        // The list is refreshed at once, but the scroll to the last row waits 500 ms so it runs
        // after the new rows have been laid out.
        mAdapter.notifyDataSetChanged();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mLvChat.setSelection(mLvChat.getCount() - 1);
            }
        }, 500);
    }

    @Override
    public void onDestroyView() {
        // Uploads the unsaved tail unless saveMessage already ran; isTalking is simply the
        // engine's localVideoMuted flag.
        if (!mHasSaveMsg) {
            if (mEngine.localVideoMuted) {
                saveMessage(true);
            } else {
                saveMessage(false);
            }
        }
        // The ack is sent on every view destruction, whether or not a save happened.
        mEngine.sendAckMessage();
        super.onDestroyView();
        Log.i("111", "222");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("111", "111");
    }

    /**
     * 保存聊天记录
     *
     * @param isTalking 是否保存为视频记录
     */
    public void saveMessage(boolean isTalking) {
        // The flag is set before the request, so a failed upload is not retried when the view is
        // destroyed.
        mHasSaveMsg = true;
        //取得最后一条保存过的聊天记录的消息ID，没有时为0
        long msgId = mLastMessageIndex == -1 ? 0 : Long.valueOf(mChatBeanList.get(mLastMessageIndex).getId());
        List<MessageBean> messageList = new ArrayList<>();
        // Sends every entry after mLastMessageIndex: with 8 entries and index 4, entries 5 to 7
        // are sent; with -1 the whole list is sent.
        for (int i = mLastMessageIndex + 1; i < (mChatBeanList.size()); i++) {
            ChatBean chatBean = mChatBeanList.get(i);
            // Type, id, message type and time are parsed from the bean's strings; a non-numeric
            // value throws NumberFormatException here.
            MessageBean message = new MessageBean(AppContext.userInfo.getData().getId(), Integer.parseInt(mEngine.peerId), Integer.valueOf(chatBean.getType()), Long.valueOf(chatBean.getId()), Integer.valueOf(chatBean.getMessageType()), chatBean.getContent(), Long.valueOf(chatBean.getTime()));
            messageList.add(message);
        }
        SaveMessageBean saveMessageBean = new SaveMessageBean(msgId, AppContext.userInfo.getData().getId(), Integer.valueOf(mEngine.peerId), isTalking, messageList);
        Log.i("------Save Msg------", saveMessageBean.toString());
        // Both callbacks only log; the list and mLastMessageIndex are left as they are.
        ChatApi.saveChatMessage(mContext, saveMessageBean, new ApiCallback(mContext) {
            @Override
            public void onSuccess(String response) {
                Log.i("111", "上传成功");
            }

            @Override
            public void onError(VolleyError volleyError) {
                Log.i("111", "上传失败");
            }
        });
    }

    /**
     * 获取未保存的聊天记录
     *
     * @param msgId 消息ID
     */
    public void getUnSaveMessageList(String msgId) {
        // Asks the server for messages after msgId; each is appended to the list and the
        // preference cache in the order returned.
        ChatApi.listChatMessages(mContext, AppContext.userInfo.getData().getId(), Integer.parseInt(mEngine.peerId), msgId, new ApiCallback(mContext) {
            @Override
            public void onSuccess(String response) {
                try {
                    GetUnSaveMessageListBean getUnSaveMessageListBean = new Gson().fromJson(response, GetUnSaveMessageListBean.class);
                    List<GetUnSaveMessageListBean.DataBean> list = getUnSaveMessageListBean.getData();
                    // A null data list throws here and falls to the catch, which still advances
                    // mLastMessageIndex.
                    for (int i = 0; i < list.size(); i++) {
                        GetUnSaveMessageListBean.DataBean message = list.get(i);
                        ChatBean chatBean = new ChatBean();
                        chatBean.setId(String.valueOf(message.getMessageId()));
                        chatBean.setTime(String.valueOf(message.getTime()));
                        chatBean.setType(String.valueOf(message.getSender()));
                        chatBean.setMessageType(String.valueOf(message.getMessageType()));
                        chatBean.setContent(message.getContent());
                        mChatBeanList.add(chatBean);
                        // 添加到本地存储队列
                        PrefsListUtil.appendToList(mContext, AgoraEngine.getInstance().peerAccount, new Gson().toJson(chatBean));
                    }
                    updateUIStatus();
                    // Marks everything now in the list as known to the server, so saveMessage will
                    // not upload these fetched messages again.
                    mLastMessageIndex = mChatBeanList.size() - 1;
                } catch (Exception e) {
                    // On a parse error, and likewise on a network error below, the current end of
                    // the list is treated as saved.
                    mLastMessageIndex = mChatBeanList.size() - 1;
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                mLastMessageIndex = mChatBeanList.size() - 1;
            }
        });
    }

    /**
     * 获取是否能通信的状态
     */
    public void getChatableStatuas() {
        // The user id is sent as a string; the answer updates mChatable asynchronously.
        ChatApi.judgeChatAble(mContext, String.valueOf(AppContext.userInfo.getData().getId()), mEngine.peerId, new ApiCallback(mContext) {
            @Override
            public void onSuccess(String response) {
                try {
                    JudgeChatableBean judgeChatableBean = new Gson().fromJson(response, JudgeChatableBean.class);
                    // A missing data object throws and is logged, leaving mChatable unchanged.
                    mChatable = judgeChatableBean.getData().isChatable();
                } catch (Exception e) {
                    Log.e("Chat: ", "解析是否能通信数据失败：", e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Log.e("Chat: ", "获取是否能通信数据失败：", volleyError);
            }
        });
    }

    /***
     * 显示没有权限的message
     */
    public void showPermissionMessage() {
        // Adds the notice only when the list is empty or its last entry is not already a notice,
        // so repeated taps do not stack notices.
        if (mChatBeanList.isEmpty() || !(mChatBeanList.get(mChatBeanList.size()-1).getId()).equals("-1")) {
            ChatBean chatBean = new ChatBean();
            chatBean.setId("-1");
            chatBean.setType("0");
            chatBean.setMessageType("110");
            // The content is a bracketed link label followed by baseUrl plus the doctor-introduce
            // route for this peer id, rendered by the adapter.
            String content = "购买医生服务方可使用图文咨询，[点此购买](" + ApiConfig.baseUrl + "#/d-introduce/" + mEngine.peerId + "/0)";
            chatBean.setContent(content);
            chatBean.setLocalMsg(true);
            // Id and time "-1" mark the notice; onShow relies on that id to skip it when choosing
            // the resume point.
            chatBean.setTime("-1");
            mChatBeanList.add(chatBean);
            // Refreshes like updateUIStatus, but the notice is never written to the preference
            // cache, so it lives only in memory.
            mAdapter.notifyDataSetChanged();
            // Scrolls to the notice 500 ms later.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLvChat.setSelection(mLvChat.getCount() - 1);
                }
            }, 500);
        }

    }
}
