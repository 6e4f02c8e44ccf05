/*
 * Turns a list of chat-message records into list rows with one of two layouts: a doctor row, or a
 * system row for messages of type 1 or 2. A tap on a doctor row calls startDoctorChat, which fills
 * AgoraEngine's shared peer fields and AppContext.currentDoctor and then opens the chat screen. It
 * takes the doctor from AppContext.doctorCache, or fetches user info on a cache miss. A tap on a
 * system row opens a web page for its kind and, if the row is unread, reports it to the server as
 * read.
 */
package com.zenvetia.patient.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zenvetia.patient.R;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.MessageReadApi;
import com.zenvetia.patient.api.UserApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.app.ChatLauncher;
import com.zenvetia.patient.bean.ChatMessageListBean;
import com.zenvetia.patient.bean.HomePageBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.utils.TimeUtils;
import com.zenvetia.patient.utils.WebViewLauncher;
import com.zenvetia.patient.ui.activity.ChatActivity;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, and getCount, getItem and getView read it directly,
     * so changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<ChatMessageListBean.DataBean.ChatMessage> mMessages;
    private Context mContext;
    private LayoutInflater mInflater;
    private DisplayImageOptions mImageOptions;

    public ChatMessageAdapter(Context context, ArrayList<ChatMessageListBean.DataBean.ChatMessage> consultList) {
        this.mContext = context;
        this.mMessages = consultList;
        mInflater = LayoutInflater.from(context);
        // Avatars are cached in memory and on disk and rotated per their EXIF data. They are
        // decoded as RGB_565, which takes two bytes a pixel instead of the four of ARGB_8888.
        mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return mMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it does not follow an item when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessageListBean.DataBean.ChatMessage message = mMessages.get(position);
        View view;
        // Only types 1 and 2 get the system layout; every other value, including 0 or unknown
        // types, gets the doctor layout.
        if (message.getType() != 1 && message.getType() != 2) {//构造与医生对话的图文Item
            view = mInflater.inflate(R.layout.item_chat_message, null);

            ImageView imgAvatar = (ImageView) view.findViewById(R.id.avatar);
            AppContext.imageLoader.displayImage(message.getHeadImage(), imgAvatar, mImageOptions);

            TextView tvName;
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvName.setText(message.getName());

            TextView tvLevel = (TextView) view.findViewById(R.id.tv_level);
            tvLevel.setText(message.getJobTitle());

            TextView tvTime;
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            // Doctor rows format getTime() with formatTimestamp, while system rows format
            // getCreatedAt() with formatRelativeTime.
            tvTime.setText(TimeUtils.formatTimestamp(message.getTime()));

            TextView tvContent;
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvContent.setText(message.getContent());

            // The red dot shows only when the message is unread and its sender is not "P";
            // getSender() must be non-null for this test.
            view.findViewById(R.id.iv_red_point).setVisibility(message.isHasRead()||message.getSender().equals("P")?View.GONE:View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//跳转聊天界面
                    // The id is turned into a String because the cache lookup and the peer id both
                    // use string keys.
                    startDoctorChat(String.valueOf(message.getDoctorId()));
                }
            });
        } else {//构造系统消息的Item
            view = mInflater.inflate(R.layout.item_chat_message_system, null);
            ((ImageView) view.findViewById(R.id.avatar)).setImageResource(message.getType() == 1 ? R.mipmap.icon_system_message : R.mipmap.icon_system_charges);
            ((TextView) view.findViewById(R.id.tv_title)).setText(message.getType() == 1 ? "系统消息" : "挂号缴费");
            ((TextView) view.findViewById(R.id.tv_time)).setText(TimeUtils.formatRelativeTime(message.getCreatedAt()));
            ((TextView) view.findViewById(R.id.tv_content)).setText(message.getContext());
            // System rows use getRead(), a different flag from the doctor row's isHasRead().
            view.findViewById(R.id.iv_red_point).setVisibility(message.getRead()?View.GONE:View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//打开系统消息页面
                    String route=message.getType() == 1 ? "#p-message/P_SYSTEM_MSG":"#p-message/P_ORDER_FEE_MSG";
                    WebViewLauncher.openWebView(mContext,ApiConfig.baseUrl+route);
                    // Only unread rows are reported. Both callbacks are empty, so the row's own
                    // getRead() stays false and its dot stays until the list is rebuilt from new
                    // data.
                    if(!message.getRead()){
                        MessageReadApi.markMessageRead(mContext,message.getMsgId(), new ApiCallback(mContext) {
                            @Override
                            public void onSuccess(String result) {

                            }

                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
                    }
                }
            });
        }

        return view;
    }

    private void startDoctorChat(String doctorId) {
        final AgoraEngine agoraEngine = AgoraEngine.getInstance();
        // Whatever the signal status, the code below goes straight on to look up the doctor and
        // open the chat.
        if (AgoraEngine.signalStatus == AgoraStatusEnum.OFF_LINE) {
            agoraEngine.loginSignal();
        }

        // The peer id is set with the peer's name and account, so a tap on another doctor before
        // a fetch returns, or a failed fetch, leaves the three naming one doctor.
        if (AppContext.doctorCache.containsKey(doctorId)) {
            agoraEngine.peerId = doctorId;
            AppContext.currentDoctor = AppContext.doctorCache.get(doctorId);
            agoraEngine.peerName = AppContext.currentDoctor.getName();
            agoraEngine.peerAccount = AppContext.currentDoctor.getPhone();
            ChatLauncher.startChatActivity(mContext, agoraEngine.peerName, AppContext.currentDoctor.getHeadImage(), ChatActivity.MODE_SINGLE_CHAT);
        } else {
            // On a cache miss the chat opens only when this request succeeds, inside its callback.
            UserApi.getUserSimpleInfo(mContext, 1, doctorId, new ApiCallback(mContext) {
                @Override
                public void onSuccess(String result) {
                    UserInfoBean infoBean = new Gson().fromJson(result, UserInfoBean.class);
                    // Only id, name, head image and phone are copied into the new DoctorBean, so
                    // later cache hits see just these fields.
                    HomePageBean.HomePage.DoctorBean bean = new HomePageBean.HomePage.DoctorBean();
                    bean.setDoctorId(String.valueOf(infoBean.getData().getId()));
                    bean.setName(infoBean.getData().getName());
                    bean.setHeadImage(infoBean.getData().getHeadImage());
                    bean.setPhone(infoBean.getData().getPhone());
                    AppContext.currentDoctor = bean;
                    agoraEngine.peerId = doctorId;
                    agoraEngine.peerName = AppContext.currentDoctor.getName();
                    agoraEngine.peerAccount = AppContext.currentDoctor.getPhone();
                    // Caching the bean lets the next tap on this doctor skip the request.
                    AppContext.doctorCache.put(doctorId, bean);
                    ChatLauncher.startChatActivity(mContext, agoraEngine.peerName, AppContext.currentDoctor.getHeadImage(), ChatActivity.MODE_SINGLE_CHAT);
                }

                @Override
                public void onError(VolleyError error) {
                    // On failure no chat opens and the peer is left as it was. getMessage() can be
                    // null for Volley errors, so toString() is logged instead.
                    Log.e("xzAgoraEngine", error.getMessage() == null ? error.toString() : error.getMessage());
                }
            });

        }
    }

}
