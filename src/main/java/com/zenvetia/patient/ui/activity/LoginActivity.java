/*
 * Logs a patient in and sets up the session afterward. The login button checks both fields, then
 * passes the username, password, push registration id and a version label to LoginApi.login with
 * mCallback. mCallback treats a response carrying Set-Cookie headers as success: it stores the
 * session cookie, user profile and account, then calls bindLoginInfo to register the push id with
 * the server. Without those headers it reads the server's error message. Results go through
 * mHanler, which shows toasts and opens MainActivity. Tapping the logo repeatedly flips the stored
 * flag that picks between two server base URLs.
 */
package com.zenvetia.patient.ui.activity;

import android.content.Intent;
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
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.app.AccountManager;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.api.LoginApi;
import com.zenvetia.patient.bean.BaseBean;
import com.zenvetia.patient.bean.LoginBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.ui.activity.base.BaseActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.utils.PrefsUtil;
import com.zenvetia.patient.utils.SessionUtils;
import com.zenvetia.patient.utils.TimeUtils;

import java.io.IOException;
import java.util.List;

/**
 * 描述：登录页面
 */
public class LoginActivity extends BaseActivity {
    private ImageView mIvLogo;
    private EditText mEtUsername;
    private EditText mEtPassword;
    private TextView mTvForgetPassword;
    private Button mBtnLogin;
    private TextView mTvRegist;
    /**
     * What codes for mHanler messages: mCallback sends them and handleMessage branches on them.
     */
    private final int LOGIN_SUCCESS = 1;
    private final int LOGIN_FAIL = 0;
    /**
     * "0" marks that no registration id is held. login sends whatever is stored here,
     * bindLoginInfo fills it from JPush, and a successful bind sets it back to "0".
     */
    private String mRegistrationId = "0";
    /**
     * Count of quick logo taps; together with mLogoClickTime it decides when the environment
     * switch fires.
     */
    private int mClickTime = -1;
    private long mLogoClickTime;
    private Handler mHanler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mIvLogo = (ImageView) findViewById(R.id.iv_logo);
        mEtUsername = (EditText) findViewById(R.id.et_username);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mTvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mTvRegist = (TextView) findViewById(R.id.tv_regist);

        mTvRegist.setOnClickListener(mTvRegistListener);
        mBtnLogin.setClickable(false);

        // The Handler is created in onCreate, so handleMessage runs on the thread that built it
        // and can show toasts and start activities whatever thread mCallback reports from.
        mHanler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == LOGIN_FAIL) {
                    String result = "登录失败";
                    // A non-blank server message replaces the default failure text. The
                    // network-failure path sends no text, so the default is shown there.
                    if (!TimeUtils.isBlank((String) msg.obj)) {
                        result = (String) msg.obj;
                    }
                    Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                } else if (msg.what == LOGIN_SUCCESS) {
                    Toast.makeText(mActivity, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    mActivity.startActivity(intent);
                    // Finishing takes the login screen off the back stack, so going back from
                    // MainActivity does not return here.
                    finish();
                }
            }
        };

        mIvLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap more than 5 s after the previous one restarts the count at 1. Quicker taps
                // count up to 8, and the next quick tap resets the count to 0 and toggles the
                // environment. So nine taps, each within 5 s of the last, make one switch. The
                // very first tap always starts at 1 because mLogoClickTime begins at 0.
                long lastClickTime = mLogoClickTime;
                mLogoClickTime = System.currentTimeMillis();
                if (mLogoClickTime - lastClickTime > 5 * 1000) {
                    mClickTime = 1;
                } else {
                    if (mClickTime < 8) {
                        mClickTime++;
                    } else {
                        mClickTime = 0;
                        setBaseUrl(!PrefsUtil.getBoolean(mActivity, "XZ_IS_TEST"));
                    }
                }
            }
        });
        mEtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clickability follows whether the username field has any text.
                if (charSequence.toString().length() > 0) {
                    mBtnLogin.setClickable(true);
                } else {
                    mBtnLogin.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mTvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Password recovery and registration are web pages under the current base URL, so
                // they follow the environment switch.
                intent.putExtra("url", ApiConfig.baseUrl + "#/findPassword/");
                intent.setClass(mActivity, CommonWebViewActivity.class);
                mActivity.startActivity(intent);
            }
        });
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = mEtUsername.getText().toString();
                String password = mEtPassword.getText().toString();
                if (checkInput(username, password)) {
                    showLoadingDialog();
                    // The label keeps a leading space: versionName "2.1.0" becomes " V2.1.0", and
                    // a failed lookup sends " UnKnown".
                    String versionName = " UnKnown";
                    try {
                        versionName = " V" + mActivity.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        Log.i("net", "获取版本信息失败");
                    }
                    LoginApi.login(username, password, mRegistrationId, versionName, mCallback);
                }
            }
        });
    }

    /**
     * 设置baseurl
     *
     * @param isTest 测试服：true 正式服：false
     */
    private void setBaseUrl(boolean isTest) {
        // The persisted flag and the static ApiConfig.baseUrl change together, so later requests
        // and the next logo toggle both see the new environment.
        PrefsUtil.putBoolean(mActivity, "XZ_IS_TEST", isTest);
        ApiConfig.baseUrl = isTest ? "https://hospital.sandbox.clinic.example/" : "https://hospital.clinic.example/";
        Toast.makeText(mActivity, isTest ? "已切换测试环境" : "已切换正式环境", Toast.LENGTH_LONG).show();
    }

    private boolean checkInput(String username, String password) {
        boolean res = false;
        if (TimeUtils.isBlank(username)) {
            Toast.makeText(mActivity, "请输入账号", Toast.LENGTH_LONG).show();
        } else if (TimeUtils.isBlank(password)) {
            Toast.makeText(mActivity, "请输入密码", Toast.LENGTH_LONG).show();
        } else {
            res = true;
        }
        return res;
    }

    /**
     * 绑定用户推送信息（极光推送Id与登录用户绑定）
     */
    private void bindLoginInfo() {
        // Five minutes in milliseconds (300000): the wait before retrying when JPush throws.
        final int delayTime = 5 * 60 * 1000;
        try {
            mRegistrationId = JPushInterface.getRegistrationID(LoginActivity.this);
        } catch (Exception e) {
            // The retry is posted on mHanler, and the method then carries on with whatever
            // mRegistrationId already held.
            mHanler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindLoginInfo();
                }
            }, delayTime);
            Log.e("JPush", "Get RegistrationId Fail", e);
        }
        if (mRegistrationId != "0") {
            Log.i("JPush RegistrationId:", mRegistrationId);
            String versionName = " UnKnown";
            try {
                versionName = " V" + mActivity.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                Log.i("net", "获取版本信息失败");
            }
            LoginApi.bindLoginInfo(mActivity, mRegistrationId, versionName, new ApiCallback(mActivity) {
                @Override
                public void onSuccess(String jsonStr) {
                    Log.i("JPush", jsonStr);
                    // Returns to the "0" marker once the server accepts the binding.
                    mRegistrationId = "0";
                }

                @Override
                public void onError(VolleyError error) {
                    Log.i("JPush", "error");
                }
            });
        }
    }

    private Callback mCallback = new Callback() {
        @Override
        public void onResponse(Response response) throws IOException {
            hideLoadingDialog();
            String responseBody = response.body().string();
            List<String> cookies = response.headers("Set-Cookie");
            // No Set-Cookie header means no session was opened, so the body is parsed only for its
            // error message.
            if (cookies.isEmpty()) {
                Gson gson = new Gson();
                BaseBean baseBean = gson.fromJson(responseBody, BaseBean.class);

                Message msg = Message.obtain();
                msg.what = LOGIN_FAIL;
                msg.obj = baseBean.getMessage();
                mHanler.sendMessage(msg);
            } else {
                // All Set-Cookie values are joined with no separator before SessionUtils extracts
                // the session part and saves it.
                StringBuffer strBuffer = new StringBuffer();
                for (int i = 0; i < cookies.size(); i++) {
                    strBuffer.append(cookies.get(i));
                }

                String cookieStr = SessionUtils.parseSessionCookie(strBuffer.toString());
                SessionUtils.saveSessionId(mActivity, cookieStr);

                Gson gson = new Gson();
                LoginBean loginBean = gson.fromJson(responseBody, LoginBean.class);
                // Only the head image, name and phone are copied from the login data into a fresh
                // user info. That object becomes the global AppContext.userInfo and is also saved
                // locally through MainActivity.
                UserInfoBean.DataBean userInfoBean = new UserInfoBean.DataBean();
                userInfoBean.setHeadImage(loginBean.getData().getHeadImage());
                userInfoBean.setName(loginBean.getData().getName());
                userInfoBean.setPhone(loginBean.getData().getPhone());
                AppContext.userInfo = new UserInfoBean();
                AppContext.userInfo.setData(userInfoBean);
                MainActivity.saveLocalUserInfo(mActivity, AppContext.userInfo);

                // The username and password as currently typed are saved along with the login time
                // in milliseconds.
                AccountManager.saveAccount(mActivity, mEtUsername.getText().toString(), mEtPassword.getText().toString(), System.currentTimeMillis());
                // Success is handed to the handler before bindLoginInfo runs, so the push binding
                // starts while the switch to MainActivity is queued.
                mHanler.sendEmptyMessage(LOGIN_SUCCESS);

                //绑定信息
                bindLoginInfo();
            }
        }

        @Override
        public void onFailure(Request request, IOException e) {
            hideLoadingDialog();
            // The empty message carries no text, so the toast falls back to the default failure
            // text.
            mHanler.sendEmptyMessage(LOGIN_FAIL);
            Log.i("xzAgoraEngine", "error:" + request.url());
        }
    };

    /**
     * Opens registration as a web page under the current base URL, like password recovery does.
     */
    private View.OnClickListener mTvRegistListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.putExtra("url", ApiConfig.baseUrl + "#/register/");
            intent.setClass(mActivity, CommonWebViewActivity.class);
            mActivity.startActivity(intent);
        }
    };
}
