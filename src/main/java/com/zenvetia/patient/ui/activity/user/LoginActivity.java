/*
 * Signs a patient in with a username and password and, on success, stores the session and account
 * and closes the screen. The login button validates the input, reads the app version and hands the
 * request to LoginApi with mCallback. That callback takes the session from the Set-Cookie headers
 * and posts a result code to mHanler, which shows a toast and finishes the activity on success.
 * After a successful login, bindLoginInfo sends the JPush registration id to the server and
 * retries after five minutes whenever the id cannot be read. Quick taps on the logo switch the
 * shared ApiConfig.baseUrl between two hosts, and the register and forgot-password pages then open
 * on that host.
 */
package com.zenvetia.patient.ui.activity.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zenvetia.patient.R;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.LoginApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AccountManager;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.LoginBean;
import com.zenvetia.patient.ui.activity.base.BaseActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.utils.PrefsUtil;
import com.zenvetia.patient.utils.SessionUtils;
import com.zenvetia.patient.utils.TimeUtils;

import java.io.IOException;
import java.util.List;

public class LoginActivity extends BaseActivity{

    private ImageView mIvLogo;
    private EditText mEtUsername;
    private EditText mEtPassword;
    private TextView mTvForgetPassword;
    private Button mBtnLogin;
    /**
     * Created in onCreate, so it handles its messages on the main thread, and code running on
     * another thread can post result codes to it.
     */
    private Handler mHanler;
    private TextView mTvRegist;

    /**
     * Message codes for mHanler; handleMessage acts only on these two values.
     */
    private final int LOGIN_SUCCESS = 1;
    private final int LOGIN_FAIL = 0;

    /**
     * Starts as "0" and is passed as is to LoginApi.login. bindLoginInfo overwrites it with the
     * JPush id and sets it back to "0" once the id has been bound.
     */
    private String mRegistrationId = "0";
    /**
     * Time of the previous logo tap in milliseconds, used with mClickTime to count a run of quick
     * taps.
     */
    private long mLogoClickTime;
    /**
     * Count of taps in the current run; it stays -1 only until the first tap sets it to 1.
     */
    private int mClickTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mIvLogo = (ImageView) findViewById(R.id.iv_logo);
        mEtUsername = (EditText) findViewById(R.id.et_username);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mTvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        mBtnLogin = (Button)findViewById(R.id.btn_login);
        mTvRegist = (TextView)findViewById(R.id.tv_regist);
        mTvRegist.setOnClickListener(mTvRegistListener);

        mBtnLogin.setClickable(false);

        mHanler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what== LOGIN_FAIL){
                    Toast.makeText(mActivity,"登录失败",Toast.LENGTH_SHORT).show();
                }else if (msg.what== LOGIN_SUCCESS){
                    Toast.makeText(mActivity,"登录成功",Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        };

        // 连续点击Logo切换测试/正式环境
        mIvLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // A tap more than 5000 ms after the previous one starts a new run at 1. With taps
                // under 5 s apart, taps 2 to 8 raise the count to 8, and the ninth flips the
                // environment and resets the count to 0, so each further nine quick taps flip it
                // again.
                if (now - mLogoClickTime > 5000) {
                    mClickTime = 1;
                } else {
                    if (mClickTime < 8) {
                        mClickTime++;
                    } else {
                        mClickTime = 0;
                        // The switch reads the stored flag, not the current baseUrl, so it relies
                        // on "XZ_IS_TEST" and ApiConfig.baseUrl staying in step; setBaseUrl writes
                        // both together.
                        boolean isTest = PrefsUtil.getBoolean(mActivity, "XZ_IS_TEST");
                        setBaseUrl(!isTest);
                    }
                }
                mLogoClickTime = now;
            }
        });

        mEtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the username sets the button's clickable flag; the password is checked in
                // checkInput when the button is pressed.
                String username = s.toString();
                if (username.length()>0){
                    mBtnLogin.setClickable(true);
                }else {
                    mBtnLogin.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The page is a route appended to whichever base URL is current, so after an
                // environment switch it opens on the selected host.
                intent.putExtra("url", ApiConfig.baseUrl + "#/findPassword/");
                intent.setClass(mActivity, CommonWebViewActivity.class);
                mActivity.startActivity(intent);
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mEtUsername.getText().toString();
                String password = mEtPassword.getText().toString();
                if (checkInput(username,password)){
                    showLoadingDialog();
                    // Fallback sent when the package info cannot be read. Otherwise the version
                    // gets a leading space and a V, e.g. versionName 2.3.1 becomes " V2.3.1".
                    String versionName = " UnKnown";
                    try {
                        PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionName = " V" + pInfo.versionName;
                    } catch (Exception e) {
                        Log.i("tt", "获取版本信息失败");
                    }
                    // The result arrives later in mCallback, which also hides the loading dialog
                    // shown above.
                    LoginApi.login(username, password, mRegistrationId, versionName, mCallback);
                }
            }
        });
    }

    /**
     * 设置Api的Url
     *
     * @param isTest 是否切换到测试环境
     */
    private void setBaseUrl(boolean isTest) {
        // Persists the choice first so the next logo switch reads the new value, then points every
        // later use of ApiConfig.baseUrl at the chosen host.
        PrefsUtil.putBoolean(mActivity, "XZ_IS_TEST", isTest);
        ApiConfig.baseUrl = isTest ? "https://hospital.sandbox.clinic.example/" : "https://hospital.clinic.example/";
        String msg = isTest ? "已切换测试环境" : "已切换正式环境";
        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks the username before the password and stops at the first blank field, as judged by
     * TimeUtils.isBlank, so each press shows at most one toast.
     */
    private boolean checkInput(String username,String password){
        if (TimeUtils.isBlank(username)){
            Toast.makeText(mActivity,"请输入账号",Toast.LENGTH_LONG).show();
            return false;
        }
        if (TimeUtils.isBlank(password)){
            Toast.makeText(mActivity,"请输入密码",Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private View.OnClickListener mTvRegistListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("url", ApiConfig.baseUrl+"#/register/");
            intent.setClass(mActivity, CommonWebViewActivity.class);
            mActivity.startActivity(intent);
        }
    };

    /**
     * Called after a successful login. If the JPush SDK throws while returning the id, the method
     * reschedules itself on mHanler after 300000 ms, which is five minutes, and each later failure
     * schedules another attempt.
     */
    private void bindLoginInfo() {
        try {
            mRegistrationId = JPushInterface.getRegistrationID(this);
        } catch (Exception e) {
            mHanler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindLoginInfo();
                }
            }, 300000L);
            Log.e("JPush", "Get RegistrationId Fail", e);
        }

        // Compares against the "0" string the field holds when no id is pending; a successful bind
        // sets the field back to that same string.
        if (mRegistrationId!="0") {
            Log.i("JPush RegistrationId:", mRegistrationId);
            String versionName = " UnKnown";
            try {
                PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = " V" + pInfo.versionName;
            } catch (Exception e) {
                Log.i("tt", "获取版本信息失败");
            }
            // The error branch only logs, so a failed bind is not retried from here.
            LoginApi.bindLoginInfo(mActivity, mRegistrationId, versionName, new ApiCallback(mActivity) {
                @Override
                public void onSuccess(String response) {
                    Log.i("JPush", response);
                    mRegistrationId="0";
                }

                @Override
                public void onError(VolleyError volleyError) {
                    Log.i("JPush", "error");
                }
            });
        }
    }

    /**
     * Handles the response of LoginApi.login. Both paths hide the loading dialog first and report
     * the outcome only through mHanler messages.
     */
    private Callback mCallback = new Callback(){

        @Override
        public void onFailure(Request request, IOException e) {
            hideLoadingDialog();
            mHanler.sendEmptyMessage(LOGIN_FAIL);
            Log.i("xzAgoraEngine","error:"+request.url() );
        }

        @Override
        public void onResponse(Response response) throws IOException {
            hideLoadingDialog();
            // Any status other than 200 counts as failure, and the unread body is closed.
            if (response.code()!=200) {
                mHanler.sendEmptyMessage(LOGIN_FAIL);
                response.body().close();
            }else {
                List<String> headers = response.headers("Set-Cookie");
                // A 200 response without cookies also fails, because the session id comes only
                // from Set-Cookie.
                if (headers.isEmpty()){
                    mHanler.sendEmptyMessage(LOGIN_FAIL);
                    response.body().close();
                }else {
                    // Joins all Set-Cookie values into one string with no separator before
                    // SessionUtils.parseSessionCookie extracts the session.
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < headers.size(); i++) {
                        sb.append(headers.get(i));
                    }
                    String session = SessionUtils.parseSessionCookie(sb.toString());
                    SessionUtils.saveSessionId(mActivity,session);
                    // Saves the credentials as they stand in the fields when the response arrives,
                    // together with the current time in milliseconds.
                    AccountManager.saveAccount(mActivity, mEtUsername.getText().toString(), mEtPassword.getText().toString(), System.currentTimeMillis());
                    // Success is reported before the body is parsed, so a body that fails to parse
                    // does not undo the login.
                    mHanler.sendEmptyMessage(LOGIN_SUCCESS);
                    bindLoginInfo();

                    // Any parse error, including a missing data object, is swallowed. The symptoms
                    // are stored and the disease flag is set only when the server reports the
                    // condition as already checked.
                    try {
                        String result = response.body().string();
                        LoginBean bean = new Gson().fromJson(result, LoginBean.class);
                        if (bean.getData().isHasCheckedCondition()){
                            PrefsUtil.putString(mActivity,"XZ_SELECT_DISEASE",bean.getData().getSymptoms());
                            AppContext.isDiseaseSelected = true;
                        }
                    } catch (Exception e) {
                    }

                }
            }
        }
    };
}
