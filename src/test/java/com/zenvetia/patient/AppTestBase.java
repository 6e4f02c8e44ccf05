package com.zenvetia.patient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.user.LoginActivity;
import com.zenvetia.patient.utils.OssUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.Callable;

import io.agora.AgoraAPIOnlySignal;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-in server once, sets it back to its seed and points the app at it before each test (AppContext.onCreate has
 * just reset the address from the preferences) and starts each test signed out, as after a fresh
 * install: the app keeps its state in static fields, which outlive one test.
 */
public abstract class AppTestBase {
    public static final String PATIENT = "13800000001";
    public static final String PASSWORD = "patient123";

    protected static StubServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = new StubServer().start();
        }
        // an answer to the last test's request must not reach this one
        AppContext.ensureRequestQueue();
        AppContext.requestQueue.cancelAll(request -> true);
        server.reset();
        // FileProvider caches its roots statically; each test has new storage folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ApiConfig.baseUrl = server.baseUrl();
        OssUtil.ossEndpoint = server.ossEndpoint();
        OssUtil.endpoint = server.ossPublicUrl();
        AgoraEngine.getInstance().destroy();
        AgoraEngine.getInstance().chatActivity = null;
        AppContext.isLogin = false;
        AppContext.userName = null;
        AppContext.sessionId = null;
        AppContext.userInfo = null;
        AppContext.currentDoctor = null;
        AppContext.doctorCache.clear();
        AppContext.isDiseaseSelected = false;
        AppContext.isAgoraConnecting = false;
        AgoraAPIOnlySignal.sent.clear();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Runs the step with System.exit refused (it would end the test JVM) and gives back the refusal,
     * or null when the app did not try to exit.
     */
    public static SecurityException refusingExit(Runnable step) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkPermission(Permission p, Object context) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            step.run();
            return null;
        } catch (SecurityException e) {
            return e;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Signs in through the program's own login screen with the seed's patient. */
    protected void signIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(PATIENT);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Draws the activity's window on white into target/NAME.png (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
