/*
 * Hosts a two-page ViewPager, with a call page and a chat page, set up from intent extras for the
 * doctor's name, avatar and mode. MODE_ALL opens the call page and plays the ring tone, while any
 * other mode opens the chat page. Other code steers the screen by posting the INTENT_ codes to the
 * Handler from getHandlerInstance. A result for request code 1001 displays and uploads the chat
 * fragment's pending image paths.
 */
package com.zenvetia.patient.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.ui.activity.base.BaseActivity;
import com.zenvetia.patient.ui.adapter.BaseFragmentAdapter;
import com.zenvetia.patient.ui.fragment.chat.CallFragment;
import com.zenvetia.patient.ui.fragment.chat.ChatFragment;

import java.util.ArrayList;

public class ChatActivity extends BaseActivity {

    /**
     * Handler message codes: senders get the Handler via getHandlerInstance and put one of these
     * in msg.what.
     */
    public final static int INTENT_FINISH_CALL_PAGE = 1001;
    public final static int INTENT_FINISH_CHAT_PAGE = 1002;
    public final static int INTENT_SHOW_CALL_PAGE = 1003;
    public final static int INTENT_SHOW_CHAT_PAGE = 1004;

    /**
     * Values of the mode extra; only MODE_ALL is tested, so anything else, including the -1
     * default, behaves as single chat.
     */
    public final static int MODE_SINGLE_CHAT = 1;
    public final static int MODE_ALL = 2;

    private Handler mHandler;

    // ViewPager
    private ViewPager mViewPager;
    private String[] mTitles = {"通话", "图文咨询"};
    private ArrayList<Fragment> mFragments;

    // CallFragment
    private CallFragment mCallFragment;

    // ChatFragment
    private ChatFragment mChatFragment;

    // 医生信息
    private String mName;
    private String mAvatarUrl;
    private int mMode; //MODE_SINGLE_CHAT MODE_ALL

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Must run before the mode check below, which reads mMode.
        initIntentData();

        // Must come before the mode branch, because playRingTone and setCurrentItem need the
        // fragments and pager built here.
        initViewPager();

        if (mMode == MODE_ALL) {
            mCallFragment.playRingTone();
            mViewPager.setCurrentItem(0);
        } else {
            mViewPager.setCurrentItem(1);
        }

        // Built on the main thread, so the default Handler uses its looper and messages are
        // handled on the UI thread, after every field they touch is set.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    // Ends a call: hides the chat page's call button, tears down the call fragment
                    // and moves to the chat page.
                    case INTENT_FINISH_CALL_PAGE:
                        mChatFragment.showCallBtn(false);
                        mCallFragment.destory(false);
                        mViewPager.setCurrentItem(1);
                        break;

                    case INTENT_FINISH_CHAT_PAGE:
                        ChatActivity.this.finish();
                        break;

                    case INTENT_SHOW_CALL_PAGE:
                        mViewPager.setCurrentItem(0);
                        break;
                    case INTENT_SHOW_CHAT_PAGE:
                        mViewPager.setCurrentItem(1);
                        break;
                }
            }
        };

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same timestamp goes to display and upload so the shown picture and
        // its upload share one id.
        if(resultCode == RESULT_OK && requestCode == 1001) {
            // The pending paths are read through the chat activity registered in AgoraEngine, not
            // through this instance's own fragment field.
            if(AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().imagePaths != null){
                String timeStamp = String.valueOf(System.currentTimeMillis());
                AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().displayPic(AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().imagePaths,timeStamp);
                AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().uploadPic(AgoraEngine.getInstance().chatActivity.getChatFragmentInstance().imagePaths,timeStamp);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed on this page
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the event, so the back key never finishes the activity;
            // leaving relies on INTENT_FINISH_CHAT_PAGE.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initIntentData() {
        Intent intent = getIntent();
        mName = intent.getStringExtra("name");
        mAvatarUrl = intent.getStringExtra("avatar");
        mMode = intent.getIntExtra("mode",-1);
    }

    public void initViewPager(){
        mViewPager = (ViewPager) findViewById(R.id.vp_content);
        mFragments = new ArrayList<>();
        mCallFragment = new CallFragment();
        mChatFragment = new ChatFragment();
        mFragments.add(mCallFragment);
        mFragments.add(mChatFragment);
        mViewPager.setAdapter(new BaseFragmentAdapter(getSupportFragmentManager(), mFragments, mTitles));
        // A limit of 2 keeps both pages alive off screen, so the call fragment keeps its state
        // when the user switches to the chat page and back.
        mViewPager.setOffscreenPageLimit(2);
    }

    //get
    public String getName() {
        return mName;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * Boxes the int mode, so it is never null; it is -1 when the extra was absent.
     */
    public Integer getMode() {
        return mMode;
    }

    public Handler getHandlerInstance() {
        return mHandler;
    }

    public CallFragment getCallFragmentInstance() {
        return mCallFragment;
    }

    public ChatFragment getChatFragmentInstance() {
        return mChatFragment;
    }
}
