/*
 * Shows the patient's newest messages in a pull-to-refresh list and fetches them again on every
 * resume and every pull. getData asks NewestMessagesApi for the data and parses the JSON with
 * Gson. It then rebuilds mChatMessageList in place, with reminder and fee notices first and chat
 * entries after them. update() refreshes the adapter and shows either the list or the empty-state
 * text. Both the success and the error path end the pull-to-refresh spinner.
 */
package com.zenvetia.patient.ui.fragment.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenvetia.patient.R;
import com.zenvetia.patient.api.NewestMessagesApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.bean.ChatMessageListBean;
import com.zenvetia.patient.ui.adapter.ChatMessageAdapter;
import com.zenvetia.patient.ui.fragment.base.BaseFragment;
import com.zenvetia.patient.utils.StatusBarUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息
 */

public class ChatMessageFragment extends BaseFragment {

    private View mRootView;
    private View mTopStatusBar;
    private PtrClassicFrameLayout mPtrFrame;
    private View mRlRoot;
    private ListView mLv;
    private TextView mTvNoData;
    private ChatMessageAdapter mAdapter;
    /**
     * The adapter holds this same instance, passed at construction, so the list is only cleared
     * and refilled, never replaced; otherwise notifyDataSetChanged would not see the new items.
     */
    private ArrayList<ChatMessageListBean.DataBean.ChatMessage> mChatMessageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_chat_message,null);
        mTopStatusBar = mRootView.findViewById(R.id.fg_c_bar);
        // The cast requires the status-bar placeholder's parent to be a LinearLayout. The
        // placeholder's height is set to the system status bar height, so the content starts below
        // it.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTopStatusBar.getLayoutParams();
        layoutParams.height = StatusBarUtils.getStatusBarHeight(mActivity);
        mTopStatusBar.setLayoutParams(layoutParams);
        mPtrFrame = (PtrClassicFrameLayout)mRootView.findViewById(R.id.ptr_frame);
        mRlRoot = mRootView.findViewById(R.id.rl_root);
        mLv = (ListView)mRootView.findViewById(R.id.lv);
        mTvNoData = (TextView)mRootView.findViewById(R.id.tv_no_data);
        mChatMessageList = new ArrayList<>();
        mAdapter = new ChatMessageAdapter(mActivity,mChatMessageList);
        mLv.setAdapter(mAdapter);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests mRlRoot rather than the content view passed in, so a pull only starts when
                // that container is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mRlRoot, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Posting runs getData after the current pull callback returns instead of inside
                // it.
                frame.post(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                });
            }
        });
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here means each return to this fragment reloads the list, not only the first
        // display.
        getData();
    }

    private void getData(){
        NewestMessagesApi.listPatientNewestMessages(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String result) {
                // Called before parsing so the spinner stops even when parsing throws.
                mPtrFrame.refreshComplete();
                try {
                    // If getData() is null or the JSON does not match, the exception is caught
                    // below before clear() runs, so the previously shown list stays as it was.
                    ChatMessageListBean chatMessageListBean = new Gson().fromJson(result, ChatMessageListBean.class);
                    List<ChatMessageListBean.DataBean.ChatMessage> msgInfoList = chatMessageListBean.getData().getMsgInfoList();
                    List<ChatMessageListBean.DataBean.ChatMessage> lastChatMessageList = chatMessageListBean.getData().getLastChatMessageList();
                    mChatMessageList.clear();
                    if (msgInfoList != null){
                        for (int i = 0; i < msgInfoList.size(); i++) {
                            // The type is chosen from the message code: APPOINTMENT_REMIND gives
                            // 1, ORDER_FEE gives 2, and any other code keeps whatever type was
                            // parsed. Example: codes [APPOINTMENT_REMIND, ORDER_FEE] followed by
                            // two chat entries give types 1, 2, 3, 3 in that order.
                            if ("APPOINTMENT_REMIND".equals(msgInfoList.get(i).getMsgCode())){
                                msgInfoList.get(i).setType(1);
                            } else if ("ORDER_FEE".equals(msgInfoList.get(i).getMsgCode())){
                                msgInfoList.get(i).setType(2);
                            }
                            mChatMessageList.add(msgInfoList.get(i));
                        }
                    }

                    // Every chat entry is tagged 3 and appended after all notices, so notices
                    // always come first.
                    if (lastChatMessageList != null){
                        for (int i = 0; i < lastChatMessageList.size(); i++) {
                            lastChatMessageList.get(i).setType(3);
                            mChatMessageList.add(lastChatMessageList.get(i));
                        }
                    }
                    update();
                } catch (Exception e){
                    // On failure update() is not called, so the list and empty-text visibility
                    // stay unchanged.
                    Log.e("ChatMessage: ", "解析消息列表失败：", e);
                }
            }

            @Override
            public void onError(VolleyError e) {
                mPtrFrame.refreshComplete();
            }
        });
    }

    /**
     * Exactly one of the list and the "no data" text is visible: the list when it has at least one
     * item, the text when it is empty.
     */
    private void update(){
        mAdapter.notifyDataSetChanged();
        mLv.setVisibility(mChatMessageList.size() > 0 ? View.VISIBLE : View.GONE);
        mTvNoData.setVisibility(mChatMessageList.size() > 0 ? View.GONE : View.VISIBLE);
    }

}
