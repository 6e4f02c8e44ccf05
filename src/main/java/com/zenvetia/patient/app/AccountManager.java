/*
 * Moves the login state between the preferences (through PrefsUtil) and the static fields of
 * AppContext. saveAccount writes both after a login, and loadLoginInfo refills AppContext from the
 * preferences. logout clears the session and destroys the Agora engine, and clearUserData runs
 * logout before it wipes the preferences, cookies and image caches. Every method is static, and
 * they share nothing but AppContext and the preference keys.
 */
package com.zenvetia.patient.app;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import com.zenvetia.patient.utils.PrefsUtil;

/**
 * Keeps the signed-in account in memory (AppContext) and in the preferences.
 */
public class AccountManager {

    /**
     * 登录成功后保存账号, 并标记为已登录
     */
    public static void saveAccount(Context context, String userName, String password, long loginTime) {
        // These keys are the same ones that loadLoginInfo and logout read or reset, so renaming a
        // key means changing it in every method that uses it.
        PrefsUtil.putString(context, "XZ_USER_NAME", userName);
        PrefsUtil.putLong(context, "XZ_LOGIN_TIME", loginTime);
        PrefsUtil.putBoolean(context, "XZ_IS_LOGIN", true);
        AppContext.userName = userName;
        AppContext.isLogin = true;
    }

    /**
     * 读取已保存的登录信息
     */
    public static void loadLoginInfo(Context context) {
        AppContext.userName = PrefsUtil.getString(context, "XZ_USER_NAME");
        // the symptoms are kept under XZ_SELECT_DISEASE once chosen
        AppContext.isDiseaseSelected = PrefsUtil.getString(context, "XZ_SELECT_DISEASE") != null;
        AppContext.isLogin = true;
    }

    /**
     * 退出登录: 清除会话及登录状态, 断开信令
     */
    public static void logout(Context context) {
        PrefsUtil.putBoolean(context, "XZ_IS_LOGIN", false);
        // These are the session and symptom keys that AppContext.onCreate and loadLoginInfo read
        // back.
        PrefsUtil.putObject(context, "XZ_SESSION_ID", null);
        PrefsUtil.putObject(context, "XZ_SELECT_DISEASE", null);
        AppContext.isLogin = false;
        AppContext.sessionId = null;
        AppContext.cookieDomain = "";
        AppContext.userInfo = null;
        AppContext.isDiseaseSelected = false;
        // Ends the signalling session the same way onLastActivityRemoved does: destroy the engine
        // first, then clear isAgoraConnecting so the flag matches the destroyed engine.
        AgoraEngine.getInstance().destroy();
        AppContext.isAgoraConnecting = false;
    }

    /**
     * 清除全部用户数据: 登录信息, 本地存储(含聊天记录), 网页 Cookie 及图片缓存
     */
    public static void clearUserData(Context context) {
        // logout has to run first, because it resets the AppContext fields and the Agora engine,
        // and PrefsUtil.clear touches neither of them.
        logout(context);
        PrefsUtil.clear(context);
        // A null callback removes every cookie without any notice. flush then writes the emptied
        // cookie store to persistent storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        AppContext.imageLoader.clearMemoryCache();
        AppContext.imageLoader.clearDiskCache();
    }

    /**
     * 最后一个界面关闭: 信令会话绑定在该界面上, 随之结束, 下次启动重新登录
     */
    public static void onLastActivityRemoved(Activity activity) {
        AgoraEngine.getInstance().destroy();
        AppContext.isAgoraConnecting = false;
    }
}
