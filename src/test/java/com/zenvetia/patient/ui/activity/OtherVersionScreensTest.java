/*
 * Drives the login, message-list and personal-page screens under Robolectric against the test
 * server from AppTestBase, which also supplies signIn, waitUntil and the PATIENT and PASSWORD
 * credentials. Each test builds its activity with setup(), acts through views or shadows, then
 * waits with waitUntil because replies and compression finish off the main thread. Tests that need
 * a session call signIn first, and the personal-page tests build their URL from ApiConfig.baseUrl,
 * which the logo-tap test rewrites. clickText taps a view found by its text, and writePicture
 * writes a JPEG where a camera or crop app would.
 */
package com.zenvetia.patient.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.ChatMessageListBean;
import com.zenvetia.patient.config.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three screens from other versions, each through its own job against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionScreensTest extends AppTestBase {

    @Test
    public void loginShowsTheServersRefusalThenLogsInAndOpensMain() throws Exception {
        // setup() runs create, start and resume, so the form's views exist and are attached before
        // the test types into them.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(PATIENT);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The login reply arrives asynchronously, so the test waits for the refusal toast instead
        // of asserting at once.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "账号或密码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused login must leave the screen open and AppContext.isLogin false.
        assertTrue(!login.isFinishing() && !AppContext.isLogin);

        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // On success the screen finishes itself, so isFinishing is the signal that the second
        // reply was handled.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // getNextStartedActivity takes the intent the screen started, which must name
        // MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Both the client-side flag and a session on the server must exist after the login.
        assertTrue(AppContext.isLogin && server.hasSession(PATIENT));
    }

    @Test
    public void nineLogoTapsSwitchToTheAddressTheAppRestores() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int i = 0; i < 9; i++) {
            login.findViewById(R.id.iv_logo).performClick();
        }
        // The address is read after the taps and before the restart, so the assert checks that
        // Application.onCreate brings back the address the taps chose.
        String switched = ApiConfig.baseUrl;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(switched, ApiConfig.baseUrl);
    }

    @Test
    public void messageListShowsNoticesAndChatsAndRefreshesOnPull() throws Exception {
        signIn();
        ChatMessageActivity screen = Robolectric.buildActivity(ChatMessageActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv);
        // the seed's appointment and fee notices, then the conversation with its doctor
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // rows writes each type followed by a space, so "1 2 3" at the start means the
                // first three rows are a type-1 notice, a type-2 notice and a type-3 chat, in that
                // order.
                return rows(list).startsWith("1 2 3");
            }
        });
        assertEquals("消息", ((TextView) screen.findViewById(R.id.tv_top_bar_title)).getText().toString());

        // nanoTime makes the text unique, so the later contains check cannot match a message left
        // by an earlier run.
        final String text = "下周复诊 " + System.nanoTime();
        server.addDoctorMessage(PATIENT, "20002", text);
        PtrClassicFrameLayout ptr = (PtrClassicFrameLayout) screen.findViewById(R.id.ptr_frame);
        // a pull's release runs the same performRefresh; no scroll animation, as the test clock stands still
        ptr.setDurationToCloseHeader(0);
        ptr.autoRefresh(true, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The new message can only appear if the refresh fetched the list again.
                return rows(list).contains(text);
            }
        });
    }

    /** Each row's type, and a chat row's last message. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast assumes every adapter item is a ChatMessage; a type-3 row also appends its
            // content and a newline, for example "3 text\n".
            ChatMessageListBean.DataBean.ChatMessage m = (ChatMessageListBean.DataBean.ChatMessage) list.getAdapter().getItem(i);
            out.append(m.getType()).append(m.getType() == 3 ? " " + m.getContent() + "\n" : " ");
        }
        return out.toString();
    }

    @Test
    public void personalPageLoadsAndItsChooserTakesAPhotoThroughCropAndCompression() throws Exception {
        signIn();
        // The same string is passed as the "url" extra and compared with the WebView's last loaded
        // URL, so the screen must load it unchanged.
        String url = ApiConfig.baseUrl + "#/p-personal";
        UserInfoSettingActivity screen = Robolectric.buildActivity(UserInfoSettingActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView wv = (WebView) screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());

        // A one-element array lets the anonymous callback store the result; chosen[0] stays null
        // until the screen answers the chooser.
        final Uri[][] chosen = new Uri[1][];
        // The chrome client's chooser is called directly, as a page's file input would call it,
        // with null chooser parameters.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the sheet's camera row, as the screen writes it
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "\u624b\u673a\u62cd\u7167"));

        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes the photo where the screen's provider address points
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name is the last segment of the output Uri, and the file goes under external
        // storage at zenvetia/temp, where the test expects the screen's provider Uri to point.
        File photoFile = new File(Environment.getExternalStorageDirectory(), "zenvetia/temp/" + photo.getLastPathSegment());
        writePicture(photoFile);
        // The screen adds the photo to the gallery by _data, which a target-28 app may do on a device;
        // Robolectric's stand-in media store refuses it as for later targets: record the insert instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // A RESULT_OK for the camera request makes the screen record the gallery insert and start
        // the crop.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The first recorded insert must carry the photo's absolute path in its DATA column.
        assertEquals(photoFile.getAbsolutePath(), shadowOf(screen.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request names its target in the "output" extra, and the test writes a picture
        // there as a crop app would.
        Uri output = crop.intent.getParcelableExtra("output");
        writePicture(new File(output.getPath()));
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The crop result leads to compression that finishes asynchronously before the chooser
        // callback fires.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chosen[0] != null;
            }
        });
        // The Uri handed to the page comes from the app's provider authority and lies in
        // luban_disk_cache, so the page gets the compressed file, not the crop output.
        assertEquals("com.zenvetia.patient.provider", chosen[0][0].getAuthority());
        assertTrue(chosen[0][0].getPath().contains("luban_disk_cache"));
    }

    @Test
    public void personalScreensNetworkTestStartsTheEchoTest() throws Exception {
        signIn();
        // the launcher screen logs in to signalling, which gives the app its RTC app id
        Robolectric.buildActivity(MainActivity.class).setup();
        // Moving the clock two seconds runs the delayed signalling login, and the wait then holds
        // until signalling is online.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        waitUntil(() -> AgoraEngine.signalStatus == AgoraStatusEnum.ON_LINE);
        String url = ApiConfig.baseUrl + "#/p-personal";
        UserInfoSettingActivity screen = Robolectric.buildActivity(UserInfoSettingActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        // Robolectric's WebView loads nothing, so the test fires onPageStarted itself before
        // calling testNetwork.
        shadowOf(screen.mWv).getWebViewClient().onPageStarted(screen.mWv, url, null);
        screen.testNetwork();
        assertTrue(AgoraEngine.getInstance().getRtcEngine().echoTesting);
    }

    /**
     * Searches depth-first in child order. A matching view whose performClick returns false does
     * not end the search, which goes on to its siblings. Returns false when no view both matches
     * and handles the click.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 400x300 bitmap with a single fill colour, compressed at JPEG quality 90;
        // try-with-resources closes the stream even if compression throws.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4A90D9);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
