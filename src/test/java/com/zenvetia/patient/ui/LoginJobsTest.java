/*
 * Builds LoginActivity with Robolectric, types into its fields and presses login. The outcome is
 * read from toasts, the loading dialog, preferences, static AppContext fields, the server's
 * request log and started intents.
 */
package com.zenvetia.patient.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.ui.activity.user.LoginActivity;
import com.zenvetia.patient.ui.widget.LoadingDialog;
import com.zenvetia.patient.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen (user/LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTestBase {

    /**
     * A new screen is built for each call, so earlier text never carries over.
     */
    private LoginActivity typeIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * Counts login requests in the server's log; comparing counts before and after shows whether a
     * login was sent.
     */
    private int logins() {
        int n = 0;
        for (String r : server.requestLog()) {
            n += r.endsWith("/passport/login.html") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void goodCredentialsSaveSessionAndAccountCloseAndBindPush() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The push id is read before sign-in so it can be matched with what the server records for
        // the patient.
        final String pushId = JPushInterface.getRegistrationID(main);
        signIn();
        assertTrue(AppContext.isLogin);
        assertTrue(PrefsUtil.getBoolean(main, "XZ_IS_LOGIN"));
        assertEquals(PATIENT, PrefsUtil.getString(main, "XZ_USER_NAME"));
        // The session is stored as a cookie pair that starts with JSESSIONID=.
        assertTrue(PrefsUtil.getString(main, "XZ_SESSION_ID").startsWith("JSESSIONID="));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Push binding finishes after the login, so it is awaited; the first element of the
        // registration is the push id.
        waitUntil(() -> server.registration(PATIENT) != null && pushId.equals(server.registration(PATIENT)[0]));
    }

    @Test
    public void emptyFieldToastsAndSendsNothing() throws Exception {
        int before = logins();
        LoginActivity login = typeIn("", PASSWORD);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        // A password of one space is rejected like an empty one.
        typeIn(PATIENT, " ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // The pause gives any request that was sent time to reach the server's log before
        // counting.
        Thread.sleep(300);
        assertEquals(before, logins());
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordFailsWithAToast() throws Exception {
        final LoginActivity login = typeIn(PATIENT, "wrong");
        // a spinner that a touch outside does not close stands while the login runs
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertFalse(shadowOf(loading).isCancelableOnTouchOutside());
        waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        assertFalse(login.isFinishing());
        assertFalse(AppContext.isLogin);
        // No session is saved after the failure, so the key is absent and getString gives null.
        assertNull(PrefsUtil.getString(login, "XZ_SESSION_ID"));
    }

    @Test
    public void nineQuickLogoTapsSwitchEnvironmentAndItHoldsAfterRestart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View logo = login.findViewById(R.id.iv_logo);
        // Nine quick taps switch environment and store the choice in the XZ_IS_TEST preference.
        for (int i = 0; i < 9; i++) {
            logo.performClick();
        }
        assertEquals("https://hospital.sandbox.clinic.example/", ApiConfig.baseUrl);
        assertTrue(PrefsUtil.getBoolean(login, "XZ_IS_TEST"));
        // The field is cleared before onCreate runs again, which shows the address comes back from
        // the preferences and not from the field.
        ApiConfig.baseUrl = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("https://hospital.sandbox.clinic.example/", ApiConfig.baseUrl);
        // Nine more taps switch back, and the next onCreate restores the production address.
        for (int i = 0; i < 9; i++) {
            logo.performClick();
        }
        assertEquals("已切换正式环境", ShadowToast.getTextOfLatestToast());
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("https://hospital.clinic.example/", ApiConfig.baseUrl);
    }

    @Test
    public void registerAndFindPasswordOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_regist).performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiConfig.baseUrl + "#/register/", page.getStringExtra("url"));
        // a signed-out user's page opens too
        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class, page).setup().get();
        assertEquals(ApiConfig.baseUrl + "#/register/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // The find-password link opens the web page in the same way, with its own path.
        login.findViewById(R.id.tv_forget_password).performClick();
        assertEquals(ApiConfig.baseUrl + "#/findPassword/", shadowOf(login).getNextStartedActivity().getStringExtra("url"));
    }
}
