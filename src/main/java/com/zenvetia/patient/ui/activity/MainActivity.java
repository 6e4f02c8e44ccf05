/*
 * Hosts the app's four-tab main screen: a ViewPager of home, message, chat-message and more
 * fragments kept in step with a bottom CommonTabLayout, where every tab but the first needs a
 * login check. On create it starts a version check and sets up JPush. For a stored login it also
 * restores the account, binds the JPush registration id on the server and queues an AgoraEngine
 * login after two seconds. It registers three broadcast receivers and a proximity-sensor listener
 * in onCreate and removes them in onDestroy, so the two must stay paired. onResume refetches user
 * info, shows the disease selection dialog and retries the AgoraEngine login as needed, while the
 * back key walks fragment history before falling back to the first tab and then to a double-press
 * exit.
 */
package com.zenvetia.patient.ui.activity;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.umeng.socialize.UMShareAPI;
import com.zenvetia.patient.R;
import com.zenvetia.patient.api.AppUpdateApi;
import com.zenvetia.patient.api.LoginApi;
import com.zenvetia.patient.api.SymptomLabelApi;
import com.zenvetia.patient.api.UserApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.ActivityStack;
import com.zenvetia.patient.app.AccountManager;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.app.AppUpdateDialog;
import com.zenvetia.patient.bean.BottomBarTabBean;
import com.zenvetia.patient.bean.DiseaseBean;
import com.zenvetia.patient.bean.GetDiseaseInfoBean;
import com.zenvetia.patient.bean.ServiceVersionInfoBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.receiver.AgoraStatusReceiver;
import com.zenvetia.patient.receiver.ImageUploadReceiver;
import com.zenvetia.patient.receiver.NetBroadcastReceiver;
import com.zenvetia.patient.ui.activity.base.BaseActivity;
import com.zenvetia.patient.ui.activity.user.LoginActivity;
import com.zenvetia.patient.ui.adapter.BaseFragmentAdapter;
import com.zenvetia.patient.ui.fragment.home.ChatMessageFragment;
import com.zenvetia.patient.ui.fragment.home.HomeFragment;
import com.zenvetia.patient.ui.fragment.home.MessageFragment;
import com.zenvetia.patient.ui.fragment.home.MoreFragment;
import com.zenvetia.patient.ui.widget.DiseaseSelectDialog;
import com.zenvetia.patient.ui.widget.ProximityDialog;
import com.zenvetia.patient.utils.NetworkUtil;
import com.zenvetia.patient.utils.PrefsUtil;
import com.zenvetia.patient.utils.WebViewLauncher;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements NetBroadcastReceiver.NetChangeListener {

    /**
     *
     * Fields
     *
     */

    public static final int MSG_CODE_SHOW_TOAST = 20001;
    /**
     * Static reference to the running activity, set at the end of onCreate and read by
     * getInstance; it is null until the first onCreate has finished.
     */
    private static MainActivity instance;

    //region [Property]

    public CommonTabLayout mBottomBar;
    private ViewPager mViewPager;
    public HomeFragment mHomefragment;
    public MessageFragment mMessageFragment;
    public ChatMessageFragment mChatMessageFragment;
    public MoreFragment mMoreFragment;
    private ArrayList<Fragment> mFragments;
    private ArrayList<CustomTabEntity> mTabEntities;
    /**
     * Tab titles; each index lines up with the two icon arrays below and with the fragment order
     * in onCreate, so all four must keep the same length and order.
     */
    private String[] mTitles = {"网上医院", "诊断", "消息", "我的"};
    private int[] mIconUnselectIds = {R.mipmap.icon_tab_home_unselect,R.mipmap.icon_tab_speech_unselect,
            R.mipmap.icon_tab_chat_unselect,R.mipmap.icon_tab_more_unselect};
    private int[] mIconSelectIds = {R.mipmap.icon_tab_home_select,R.mipmap.icon_tab_speech_select,
            R.mipmap.icon_tab_chat_select,R.mipmap.icon_tab_more_select};
    /**
     * Time in milliseconds of the last first back press on the home tab; it starts at zero, so the
     * first press always shows the exit toast.
     */
    private long mExitTime;
    /**
     * Created lazily on the first near reading and reused by the sensor listener after that.
     */
    private ProximityDialog mFullScreenDialog;

    private SensorManager mSensorManager; // 系统传感器管理器
    /**
     * Rebuilt from the server response on each successful getDiseaseList call.
     */
    private ArrayList<DiseaseBean> mDiseaseList;

    //监听网络状态变化
    public static NetBroadcastReceiver.NetChangeListener mNetEvent;

    /**
     * Whether the network is currently connected.
     */
    private boolean mNetIsConnected;

    /**
     * Handles the three AgoraEngine login and logout actions added in registerReceiver; it is
     * released by unRegisterReceiver.
     */
    private AgoraStatusReceiver receiver;

    /**
     * Handler that shows toast messages.
     */
    public Handler mHandler;

    //endregion

    //region [Property<state>]

    private NetBroadcastReceiver mNetBroadcastReceiver;
    private ImageUploadReceiver mImageUploadReceiver;
    /**
     * Set true once the disease dialog has been shown, so onResume does not fetch and show it
     * again; nothing here sets it back to false.
     */
    private boolean mIsShowSelectDiseaseDialog = false;
    // JPush 设备Id, "0" 表示未获取或已绑定
    private String mRegistrationId = "0";

    //endregion


    /**
     *
     * Construction
     *
     */

    //region [Construction]

    /**
     * 静态 getInstance 方法
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Static setter written as an instance method; onCreate calls it with this as its last step.
     */
    public void setInstance(MainActivity activity) {
        instance = activity;
    }

    /**
     * Holds the signed-in user's info in AppContext.userInfo and keeps it as JSON under
     * XZ_USER_INFO in the preferences.
     */
    public static void saveLocalUserInfo(Context context, UserInfoBean userInfo) {
        // AppContext.userInfo is what onResume checks for null when deciding whether to fetch user
        // info from the server.
        AppContext.userInfo = userInfo;
        PrefsUtil.putString(context, "XZ_USER_INFO", new Gson().toJson(userInfo));
    }

    //endregion


    /**
     *
     * Methods <lifecycle>
     *
     */

    //region [Methods<lifecycle/>]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The version check is asynchronous; its callback may open the update dialog whenever the
        // server answers, apart from the rest of onCreate.
        getServiceVersionInfo();
        UMShareAPI.get(this);

        JPushInterface.setDebugMode(false);
        // JPush is initialised before setPushNotifiyBar registers its notification builder and
        // before bindLoginInfo asks for the registration id.
        JPushInterface.init(this);


        //设置通知栏样式
        setPushNotifiyBar();

        //判断是否登录,获取登录信息
        if (PrefsUtil.getBoolean(mActivity, "XZ_IS_LOGIN")) {
            // Restores the stored account before the JPush binding and the delayed AgoraEngine
            // login below.
            AccountManager.loadLoginInfo(mActivity);
            //绑定用户的JPuish账号
            bindLoginInfo();
            // 延时登录
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This first attempt passes false, while onResume passes true when the signal
                    // status is OFF_LINE; loginAgora skips the call while another attempt is
                    // marked as connecting.
                    loginAgora(false);
                }
            }, 2000);
        }

        mViewPager = (ViewPager) findViewById(R.id.vp_content);
        mBottomBar = (CommonTabLayout) findViewById(R.id.bottom_bar);
        // Add the fragment to viewpager
        mHomefragment = new HomeFragment();
        mMessageFragment = new MessageFragment();
        mChatMessageFragment = new ChatMessageFragment();
        mMoreFragment = new MoreFragment();

        mFragments = new ArrayList<>();
        mFragments.add(mHomefragment);
        mFragments.add(mMessageFragment);
        mFragments.add(mChatMessageFragment);
        mFragments.add(mMoreFragment);
        // The adapter gets fragments and titles in the same order as the tab arrays, so pager page
        // n is bottom-bar tab n.
        mViewPager.setAdapter(new BaseFragmentAdapter(this.getSupportFragmentManager(), mFragments, mTitles));

        //Bind the data to bottom tabs
        mTabEntities = new ArrayList<>();
        // Builds one tab entity per title, pairing icons by index; for example i = 2 pairs the
        // third title with icon_tab_chat_select and icon_tab_chat_unselect.
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new BottomBarTabBean(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
        }

        // With the limit equal to the fragment count, four, every page stays alive while the user
        // switches tabs.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mBottomBar.setTabData(mTabEntities);

        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {

                // Tab 0 is open to everyone; any other tab first runs ActivityStack.checkLogin,
                // and when that returns false the bar and pager are both reset to tab 0. The
                // condition short-circuits, so checkLogin is never called for tab 0.
                if (position == 0 || !ActivityStack.checkLogin(mActivity)) {
                    mBottomBar.setCurrentTab(0);
                    mViewPager.setCurrentItem(0);
                    return;
                }

                mViewPager.setCurrentItem(position);
                // Tab 1 holds mMessageFragment, whose web view is reloaded each time the tab is
                // selected or reselected.
                if(position == 1) {
                    mMessageFragment.mWv.reload();
                }

            }

            @Override
            public void onTabReselect(int position) {
                if(position == 1) {
                    mMessageFragment.mWv.reload();
                }
                Log.i("xzAgoraEngine",position+"");
            }
        });


        // Created on the UI thread with no explicit looper, so it is bound to the main looper and
        // its messages and posts run on the UI thread; onNetChange also uses it to delay a UI
        // update.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    case MSG_CODE_SHOW_TOAST:
                        // msg.obj goes through String.valueOf, so a null obj shows the text "null"
                        // instead of throwing.
                        Toast.makeText(mActivity, String.valueOf(msg.obj), Toast
                                .LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Registers the AgoraEngine status, connectivity and image upload receivers; onDestroy
        // unregisters the same three.
        registerReceiver();
        registerNetReceiver();
        registerImageUploadReceiver();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Registered for the default proximity sensor at the normal rate, and it stays registered
        // until onDestroy, not just while the activity is in front.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);

        // Set only after all views, receivers and the handler exist, so getInstance returns null
        // until this point.
        setInstance(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases everything onCreate registered; Android throws when unregistering a receiver
        // that was never registered, so these calls depend on onCreate having run to the end.
        unRegisterReceiver();
        unregisterReceiver(mNetBroadcastReceiver);
        unregisterReceiver(mImageUploadReceiver);
        mSensorManager.unregisterListener(mSensorListener);
    }

    //endregion


    /**
     *
     * Methods <Agora/>
     *
     */

    //region [Methods<Agora/>]

    public void loginAgora(boolean afreshLogin) {
        //login agora
        if(!AppContext.isAgoraConnecting && AppContext.isLogin && AgoraEngine.signalStatus != AgoraStatusEnum.ON_LINE) {
            //连接状态标志
            AppContext.isAgoraConnecting = true;
            // The connecting flag is raised before the call, so a second loginAgora, for example
            // from onResume while this attempt is pending, finds it true and does nothing. The
            // guard also skips the call when logged out or already ON_LINE, and afreshLogin is
            // passed to AgoraEngine unchanged.
            AgoraEngine.getInstance().login(mActivity,afreshLogin);
        }
    }

    //endregion


    /**
     *
     * Methods <Net/>
     *
     */

    //region [Methods<Net/>]

    @Override
    public void onNetChange(final int netType) {
        Log.i("net", String.valueOf(netType));
        // The connected flag is updated at once and read through getNetIsConnected, while the home
        // fragment's UI update waits one second on mHandler.
        mNetIsConnected = NetworkUtil.isKnownNetworkType(netType);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // netType is final, so the delayed runnable sees the value from this call; the
                // check is redone here instead of reading mNetIsConnected, so a later change to
                // that field does not alter this update.
                mHomefragment.updateNetUIState(NetworkUtil.isKnownNetworkType(netType));
            }
        }, 1000);
    }

    public void registerNetReceiver() {
        // Puts this activity in the static slot before the receiver is created and registered.
        MainActivity.mNetEvent = this;
        mNetBroadcastReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //连接状态改变接收器
        registerReceiver(mNetBroadcastReceiver, filter);
    }

    public void registerReceiver() {
        // The receiver is given this activity and listens for the three action strings added
        // below.
        receiver = new AgoraStatusReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.agora_login_success");
        filter.addAction("action.agora_login_fail");
        filter.addAction("action.agora_logout");
        registerReceiver(receiver, filter);
    }

    public void unRegisterReceiver() {
        unregisterReceiver(receiver);
    }

    public void registerImageUploadReceiver() {
        mImageUploadReceiver = new ImageUploadReceiver();
        // Listens for the single custom action string given to the filter; unlike the status
        // receiver, it is built without a reference to this activity.
        IntentFilter filter = new IntentFilter("com.zenvetia.doctor.message.BROADCAST");
        registerReceiver(mImageUploadReceiver,filter);
    }

    //endregion


    /**
     *
     * Methods <AppContext/>
     *
     */

    //region [Methods<AppContext/>]

    public boolean getNetIsConnected() {
        return mNetIsConnected;
    }

    public void setBottomBarVisiable(boolean visiable){
        // Uses GONE rather than INVISIBLE, so a hidden bar gives its space back to the layout.
        mBottomBar.setVisibility(visiable? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All three checks below run only for a logged-in user, and each one runs again on every
        // resume.
        if(AppContext.isLogin) {
            if(AppContext.userInfo == null) {
                getCurrentUserInfo();
            }

            // The list is fetched while no disease is selected and the dialog has not yet been
            // shown in this activity's life.
            if(!AppContext.isDiseaseSelected && !mIsShowSelectDiseaseDialog){
                getDiseaseList(false);
            }

            // Only OFF_LINE triggers a retry; it passes true after two seconds, and loginAgora
            // still drops it if an attempt is already marked as connecting.
            if(AgoraEngine.signalStatus == AgoraStatusEnum.OFF_LINE) {
                /* 登录可能已经失效, 再次登录 */
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginAgora(true);
                    }
                }, 2000);
            }
        }
    }

    private void getCurrentUserInfo() {
        UserApi.getCurrentUserInfo(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String jsonContent) {
                try {
                    Gson gson = new Gson();
                    // A parse failure is only logged, so userInfo stays null and the next onResume
                    // tries again.
                    AppContext.userInfo = gson.fromJson(jsonContent, UserInfoBean.class);
                } catch (Exception ex) {
                    Log.e("xzAgoraEngine", ex.getMessage());
                }

            }

            @Override
            public void onError(VolleyError volleyError) {
                // Only a 403 response counts as an expired session: the account is logged out and
                // the login screen opened. Other errors, including ones with no network response,
                // are ignored.
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 403) {
                    Log.i("xzAgoraEngine","Session 失效");
                    AccountManager.logout(mActivity);
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    public void getDiseaseList(final boolean showLoadingDialog){
        // With true the loading dialog is shown here and hidden in both callbacks, so every path
        // that shows it also hides it; onResume passes false.
        if(showLoadingDialog){
            showLoadingDialog();
        }
        SymptomLabelApi.listSymptomLabels(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String jsonContent) {
                if(showLoadingDialog){
                    hideLoadingDialog();
                }
                Log.i("xzAgoraEngine",jsonContent);
                try {
                    Gson gson = new Gson();
                    GetDiseaseInfoBean getDiseaseInfoBean = gson.fromJson(jsonContent, GetDiseaseInfoBean.class);
                    // Each label string becomes one DiseaseBean with only its name set; for
                    // example labels [a, b] give a two-item list in the same order.
                    mDiseaseList = new ArrayList<>();
                    List<String> labels = getDiseaseInfoBean.getData().getLabels();
                    for(int i=0;i<labels.size();i++){
                        DiseaseBean diseaseBean = new DiseaseBean().setName(labels.get(i));
                        mDiseaseList.add(diseaseBean);
                    }
                    // The flag is set only after a successful parse, so a failed request or a bad
                    // response lets the next onResume fetch again.
                    mIsShowSelectDiseaseDialog = true;
                    new DiseaseSelectDialog(mActivity,mDiseaseList).show();
                } catch (Exception exception) {
                    Log.e("xzAgoraEngine", "listSymptomLabels", exception);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                if(showLoadingDialog){
                    hideLoadingDialog();
                }
                Log.i("xzAgoraEngine","error");
            }
        });
    }

    /**
     * 获取服务端版本信息, 有新版本时提示更新
     */
    private void getServiceVersionInfo() {
        AppUpdateApi.checkAppUpdate(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String jsonContent) {
                try {
                    Gson gson = new Gson();
                    ServiceVersionInfoBean bean = gson.fromJson(jsonContent, ServiceVersionInfoBean.class);
                    ServiceVersionInfoBean.VersionInfo info = bean.getData();

                    // Compares the installed versionCode with the server's; for example local 12
                    // and server 13 open the update dialog, while an equal or lower server code
                    // does nothing.
                    int localVersionCode = getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
                    int serverVersionCode = info.getServerVersion();

                    if (serverVersionCode > localVersionCode) {
                        updateApp(info);

                    }

                } catch (Exception ex) {
                    // Any parse error, missing data or package lookup failure ends here and is
                    // only logged.
                    Log.i("tt", "更新失败");
                }

            }

            @Override
            public void onError(VolleyError volleyError) {
                Log.i("tt", "获取版本信息失败");
            }

        });
    }


    /**
     * 调用更新dialog
     */
    private void updateApp(ServiceVersionInfoBean.VersionInfo info) {

        AppUpdateDialog dialog = new AppUpdateDialog(mActivity, info.getUpdateUrl());

        // Whatever getLastForce returns is turned into a string, and the update is forced only
        // when that string is exactly "1".
        dialog.setVersionName(info.getVersionName())
                .setAppSize(info.getAppSize())
                .setUpgradeInfo(info.getUpgradeInfo())
                .setForceUpdate("1".equals(String.valueOf(info.getLastForce())));

        dialog.show();

    }

    //endregion


    /**
     *
     * Methods <Sensor/>
     *
     */

    //region [Methods<Sensor>]

    private SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {

            float[] its = event.values;

            // Ignores events that have no values or come from any sensor other than proximity.
            if (its == null || event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                return;
            }

            // Only a reading of exactly 0.0 counts as near; any other distance counts as far. A
            // near reading shows the full-screen ProximityDialog only while AgoraEngine's media
            // status is anything but OFF_LINE.
            if (its[0] == 0.0) {
                // 贴近手机
                if (AgoraEngine.getInstance().mediaStatus != AgoraStatusEnum.OFF_LINE) {
                    if(mFullScreenDialog == null){
                        mFullScreenDialog = new ProximityDialog(mActivity);
                    }
                    mFullScreenDialog.show();
                }
            } else {
                // 远离手机
                if (mFullScreenDialog != null) {
                    // A far reading dismisses the dialog whenever one was created, whatever the
                    // media status.
                    mFullScreenDialog.dismiss();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };


    //endregion


    /**
     *
     * Methods <Overwrite/>
     *
     */

    //region [Methods<Overwrite/>]

    /**
     * 覆写返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses are always consumed here; other keys go to the default handling.
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //获取当前点击页
            int currentTab = mBottomBar.getCurrentTab();
            if(currentTab==0){
                // Double-press exit: the first back on tab 0 shows a toast and stores the time,
                // and a second press within 2000 ms exits through ActivityStack. For example
                // presses at 10000 and 11500 exit, while presses at 10000 and 12500 show the toast
                // again.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_LONG).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    ActivityStack.getInstance().exit(mActivity);
                }
            }else if (currentTab==1){
                // On tabs 1 and 3, back steps inside the fragment until isBaseUrl reports its
                // start page, then switches to tab 0; tab 2 goes straight to tab 0.
                if(mMessageFragment.isBaseUrl()){
                    mBottomBar.setCurrentTab(0);
                    mViewPager.setCurrentItem(0);
                }else {
                    mMessageFragment.back();
                }
            }else if (currentTab==2){
                mBottomBar.setCurrentTab(0);
                mViewPager.setCurrentItem(0);
            }
            else if (currentTab==3){
                if(mMoreFragment.isBaseUrl()){
                    mBottomBar.setCurrentTab(0);
                    mViewPager.setCurrentItem(0);
                }else {
                    mMoreFragment.back();
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //二维码返回.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A cancelled scan gives null contents and a toast; a scanned value is handed to
            // WebViewLauncher.openScanResult.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                if (scanResult.getContents() == null) {
                    Toast.makeText(this, "退出二维码扫描", Toast.LENGTH_LONG).show();
                } else {
                    WebViewLauncher.openScanResult(this, scanResult.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Every result, scan or not, is also passed to the fragment found under the pager's id,
        // and the super call then runs too, a second time when parseActivityResult returned null.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vp_content);
        fragment.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion


    /**
     *
     * Methods <Get JPush RegistrationId after delay/>
     *
     */

    //region [Methods<Get JPush RegistrationId after delay/>]

    /**
     * 获取登录信息后绑定用户设备Id.
     */
    private void bindLoginInfo() {
        // When the lookup throws, a retry of the whole method is posted and mRegistrationId keeps
        // its earlier value for the check below.
        try {
            // 获取当前设备的RegistrationId
            mRegistrationId = JPushInterface.getRegistrationID(this);
        }catch(Exception e){
            //如果获取失败，5分钟后重新获取
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindLoginInfo();
                }
            }, 300000);
            Log.e("JPush","Get RegistrationId Fail",e);
        }
        if(mRegistrationId!="0") {
            Log.i("JPush RegistrationId:", mRegistrationId);
            // The version label sent with the id is " V" plus the installed versionName, or "
            // UnKnown" when the package lookup fails.
            String versionName = " UnKnown";
            try {
                versionName = " V" + mActivity.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            } catch (Exception e) {
                Log.i("tt", "获取版本信息失败");
            }
            LoginApi.bindLoginInfo(mActivity, mRegistrationId, versionName, new ApiCallback(mActivity) {
                @Override
                public void onSuccess(String jsonContent) {
                    Log.i("JPush", jsonContent);
                    // After a successful bind the id goes back to "0"; on error it keeps the id.
                    mRegistrationId = "0";
                }

                @Override
                public void onError(VolleyError volleyError) {
                    Log.i("JPush", "error");
                }
            });
        }
    }

    //设置通知栏样式 - 定义通知栏Layout
    private void setPushNotifiyBar(){
        // The layout's icon, title and text view ids tell JPush where to put each part of a
        // notification.
        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(this,
                R.layout.customer_notitfication_layout,
                R.id.icon,
                R.id.title,
                R.id.text);
        // 指定通知栏的小图标
        builder.statusBarDrawable = R.drawable.jpush_notification_icon;
        // 指定最前面的Notification图标。
        builder.layoutIconDrawable = R.mipmap.ic_launcher;
        /*
        通知栏方式提示
         */
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
        builder.notificationDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;  // 声音、振动和指示灯

        // The builder is registered under id 1, and setLatestNotificationNumber with 1 keeps only
        // the newest notification in the bar.
        JPushInterface.setPushNotificationBuilder(1, builder);
        JPushInterface.setLatestNotificationNumber(this, 1);
    }

    //endregion

}
