package com.zenvetia.patient.app;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenvetia.patient.bean.HomePageBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.utils.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The Application: holds the shared request queue, image loader and the app-wide state.
 */
public class AppContext extends Application {

    private static AppContext instance;

    public static RequestQueue requestQueue;

    public static ImageLoader imageLoader;

    public static boolean isLogin = false;

    /**
     * The signed-in account; also the Agora account and channel.
     */
    public static String userName;

    /**
     * Agora uid.
     */
    public static int uid;

    /**
     * Session cookie sent as the "cookie" header.
     */
    public static String sessionId;

    /**
     * Session cookie string (with its Domain) synced into the web views.
     */
    public static String cookieDomain;

    /**
     * Doctors by doctor id.
     */
    public static Map<String, HomePageBean.HomePage.DoctorBean> doctorCache = new HashMap<>();

    public static HomePageBean.HomePage.DoctorBean currentDoctor;

    /**
     * The signed-in user's info.
     */
    public static UserInfoBean userInfo;

    /**
     * The patient has chosen symptoms.
     */
    public static boolean isDiseaseSelected = false;

    public static boolean isAgoraConnecting = false;

    public static boolean hasLogo = false;

    /**
     * Version label that prefixes error reports.
     */
    public static String logo;

    public static AppContext getInstance() {
        return instance;
    }

    public static void ensureRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(instance);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ensureRequestQueue();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // 恢复测试/正式环境及会话
        boolean isTest = PrefsUtil.getBoolean(this, "XZ_IS_TEST");
        ApiConfig.baseUrl = isTest ? "https://hospital.sandbox.clinic.example/" : "https://hospital.clinic.example/";
        sessionId = PrefsUtil.getString(this, "XZ_SESSION_ID");
        // no session: an empty cookie string, which the web views' cookie store takes as no cookie
        cookieDomain = PrefsUtil.getStringOrDefault(this, "XZ_SESSION_ID", "");

        try {
            logo = " V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            hasLogo = true;
        } catch (Exception e) {
            hasLogo = false;
        }
    }
}
