/*
 * Shows the patient's message list with pull-to-refresh. onCreate attaches the list view to an
 * adapter backed by mChatMessageList. The first load and every pull both call getData, which
 * fetches the newest messages and rebuilds that shared list in place, giving each entry a display
 * type. update then refreshes the adapter and switches between the list and the empty-text view.
 */
package com.zenvetia.patient.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenvetia.patient.R;
import com.zenvetia.patient.api.NewestMessagesApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.bean.ChatMessageListBean;
import com.zenvetia.patient.ui.activity.base.BaseTopbarActivity;
import com.zenvetia.patient.ui.adapter.ChatMessageAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：消息列表
 */
public class ChatMessageActivity extends BaseTopbarActivity {
    private PtrClassicFrameLayout mPtrFrame;
    private View mRlRoot;
    private ListView mLv;
    private TextView mTvNoData;
    /**
     * Backing list is handed to the adapter once. getData clears and refills this same instance,
     * so the adapter has to be notified of changes rather than given a new list.
     */
    private ArrayList<ChatMessageListBean.DataBean.ChatMessage> mChatMessageList;
    private ChatMessageAdapter mAdapter;

    @Override
    public int getLayout() {
        return R.layout.activity_chat_message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("消息");
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        mRlRoot = findViewById(R.id.rl_root);
        mLv = (ListView) findViewById(R.id.lv);
        mTvNoData = (TextView) findViewById(R.id.tv_no_data);

        mChatMessageList = new ArrayList<>();
        mAdapter = new ChatMessageAdapter(mActivity, mChatMessageList);
        mLv.setAdapter(mAdapter);

        // Pull-down is allowed only when mRlRoot can't scroll further up; the content view passed
        // in by the frame is not checked.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mRlRoot, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Posting to the frame defers the request until the current refresh callback has
                // returned.
                frame.post(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                });
            }
        });
        getData();
    }

    private void getData() {
        NewestMessagesApi.listPatientNewestMessages(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String jsonStr) {
                // The refresh ends before parsing, so the pull header closes even when parsing
                // throws; onError ends it the same way.
                mPtrFrame.refreshComplete();
                try {
                    Gson gson = new Gson();
                    ChatMessageListBean bean = gson.fromJson(jsonStr, ChatMessageListBean.class);
                    // A missing data object throws here, before the list is cleared, so the catch
                    // below leaves the previous messages on screen.
                    List<ChatMessageListBean.DataBean.ChatMessage> msgInfoList = bean.getData().getMsgInfoList();
                    List<ChatMessageListBean.DataBean.ChatMessage> lastChatMessageList = bean.getData().getLastChatMessageList();

                    // Each entry gets a type the adapter can key on. Appointment reminders get 1,
                    // order fees 2, and other system messages keep their parsed type. Every
                    // last-chat entry gets 3 and is appended after the system messages. For
                    // example, two reminders, one other message and two chats give types 1, 1,
                    // unchanged, 3, 3.
                    mChatMessageList.clear();
                    if (msgInfoList != null) {
                        for (int i = 0; i < msgInfoList.size(); i++) {
                            if ("APPOINTMENT_REMIND".equals(msgInfoList.get(i).getMsgCode())) {
                                msgInfoList.get(i).setType(1);
                            } else if ("ORDER_FEE".equals(msgInfoList.get(i).getMsgCode())) {
                                msgInfoList.get(i).setType(2);
                            }
                            mChatMessageList.add(msgInfoList.get(i));
                        }
                    }
                    if (lastChatMessageList != null) {
                        for (int i = 0; i < lastChatMessageList.size(); i++) {
                            lastChatMessageList.get(i).setType(3);
                            mChatMessageList.add(lastChatMessageList.get(i));
                        }
                    }
                    update();
                } catch (Exception e) {
                    Log.e("ChatMessage: ", "解析消息列表失败：", e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mPtrFrame.refreshComplete();
            }
        });
    }

    private void update() {
        // An empty list hides the ListView and shows the no-data text; any entry does the reverse.
        mAdapter.notifyDataSetChanged();
        mLv.setVisibility(mChatMessageList.size() > 0 ? View.VISIBLE : View.GONE);
        mTvNoData.setVisibility(mChatMessageList.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
