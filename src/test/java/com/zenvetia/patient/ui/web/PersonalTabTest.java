/*
 * Exercises the personal tab's web view from the native side. It covers the page's file input
 * through the photo sheet, camera, gallery and crop screens, the bridge calls for head image,
 * network test and my-attention page, and the hidden nine-tap data wipe. Activity results are fed
 * back with receiveResult, and real JPEGs are written wherever the camera or crop intent points.
 */
package com.zenvetia.patient.ui.web;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.fragment.home.MoreFragment;
import com.zenvetia.patient.utils.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Bitmap.compress write real JPEG data and let BitmapFactory read back real
 * sizes, which the photo test measures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalTabTest extends WebTestBase {

    /** The page's file input: what the app hands it (null releases it). */
    static class Chooser implements ValueCallback<Uri[]> {
        int calls;
        Uri[] value;
        public void onReceiveValue(Uri[] v) { calls++; value = v; }
    }

    /** The gallery as a device shows it to this app (target SDK 28, storage permission): it takes rows by
     *  _data path, which Robolectric's own fake refuses as it would for a newer target. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * This list is static, so rows from one test stay until they are cleared. Insert answers
         * with an id equal to the new row count, so the first row gets id 1.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void tapSheetRow(String text) {
        ArrayList<View> rows = new ArrayList<>();
        // Needs a dialog on screen. It clicks the first view whose text contains TEXT and fails
        // with an index error when none does.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
    }

    /** The file behind a file: URI or one of the app's FileProvider URIs (res/xml/file_paths.xml). */
    private static File fileOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // A FileProvider URI's first segment names the root. For /cache/photos/x.jpg the root is
        // cache and rest is /photos/x.jpg, which new File still resolves under the cache dir; any
        // other root maps to external storage.
        String root = uri.getPathSegments().get(0), rest = uri.getPath().substring(root.length() + 1);
        return new File("cache".equals(root) ? RuntimeEnvironment.getApplication().getCacheDir()
                : Environment.getExternalStorageDirectory(), rest);
    }

    /** Writes a picture to URI as the camera or the crop screen does. */
    private static void writePhoto(Uri uri, int side) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // One solid color fills the square, because only its side matters to the tests: 2000 for
        // the camera and 1600 for the crop.
        bitmap.eraseColor(0xFF4A90D9);
        try (FileOutputStream out = new FileOutputStream(fileOf(uri))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void photoIsCroppedCompressedAndHandedToThePage() throws Exception {
        WebView[] wv = new WebView[1];
        MainActivity main = openTab(3, wv);
        // Granted before the sheet is shown, so the app's permission checks pass when the camera
        // row is tapped.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Chooser page = new Chooser();
        // Plays the page's file input asking for a file, with no chooser params.
        shadowOf(wv[0]).getWebChromeClient().onShowFileChooser(wv[0], page, null);
        tapSheetRow("手机拍照");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app expects the photo at the URI it passed as EXTRA_OUTPUT.
        writePhoto(photo, 2000);
        LegacyMediaStore.rows.clear();
        // Registered before the camera result arrives, so the app's gallery insert lands in
        // LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(fileOf(photo).getPath(), LegacyMediaStore.rows.get(0).getAsString(MediaStore.Images.Media.DATA));

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        writePhoto(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1600);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The page may be answered after receiveResult returns, so the test waits for the first
        // call.
        waitUntil(() -> page.calls > 0);
        assertEquals(1, page.value.length);
        BitmapFactory.Options picture = new BitmapFactory.Options();
        picture.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileOf(page.value[0]).getPath(), picture);
        // Only the bounds are decoded. The handed-over file must be narrower than the 1600 px
        // crop, which shows the app shrank it.
        assertTrue(picture.outWidth + " px", picture.outWidth > 0 && picture.outWidth < 1600);
    }

    @Test
    public void aPickedPictureGoesToCropAndEachCancelReleasesThePagesChooser() throws Exception {
        WebView[] wv = new WebView[1];
        MainActivity main = openTab(3, wv);
        WebChromeClient chrome = shadowOf(wv[0]).getWebChromeClient();
        Chooser page = new Chooser();
        chrome.onShowFileChooser(wv[0], page, null);
        tapSheetRow("取消");
        // Cancelling the sheet answers the page once, releasing its input.
        assertEquals(1, page.calls);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same Chooser is reused, so its count carries on from 1.
        chrome.onShowFileChooser(wv[0], page, null);
        tapSheetRow("手机相册");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The picked content URI goes to the crop screen as its data.
        assertEquals(picture, crop.intent.getData());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, page.calls);
        // A cancelled crop also releases the page's input, with a null value, which makes the
        // second call.
        assertNull(page.value);
    }

    @Test
    public void headImageUpdateThenBackReloadsThePage() throws Exception {
        WebView[] wv = new WebView[1];
        MainActivity main = openTab(3, wv);
        MoreFragment b = (MoreFragment) bridge(wv[0]);
        shadowOf(wv[0]).pushEntryToHistory(ApiConfig.baseUrl + "#/p-information");
        // Two entries give the web view a history to step back through.
        shadowOf(wv[0]).pushEntryToHistory(ApiConfig.baseUrl + "#/p-edit-information");
        fromPage(b::updateHeadImage);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(wv[0]).getGoBackInvocations());
        // Going back does not reload at once; the reload comes only after the main looper has run
        // for 500 ms.
        assertEquals(0, shadowOf(wv[0]).getReloadInvocations());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, shadowOf(wv[0]).getReloadInvocations());
    }

    @Test
    public void networkTestRunsTheEchoTestAndMyAttentionOpensItsPage() throws Exception {
        WebView[] wv = new WebView[1];
        MainActivity main = openTab(3, wv);
        MoreFragment b = (MoreFragment) bridge(wv[0]);
        // Lets two seconds of posted main-looper work run before waiting for the signal status to
        // reach ON_LINE.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitUntil(() -> AgoraEngine.signalStatus == AgoraStatusEnum.ON_LINE);
        fromPage(b::testNetwork);
        assertTrue(AgoraEngine.getInstance().getRtcEngine().echoTesting);
        fromPage(b::cancelNetworkTest);
        assertFalse(AgoraEngine.getInstance().getRtcEngine().echoTesting);

        fromPage(b::jumpToMyAttention);
        // The new activity carries the page URL in its url extra.
        assertEquals(ApiConfig.baseUrl + "#/p-my-attention", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void nineQuickTapsOnTheTitleWipeTheDataAndExit() throws Exception {
        WebView[] wv = new WebView[1];
        MainActivity main = openTab(3, wv);
        View title = main.mMoreFragment.getView().findViewById(R.id.tv_top_bar_title);
        for (int i = 0; i < 9; i++) {
            title.performClick();
        }
        assertEquals("2s后清除数据退出app", ShadowToast.getTextOfLatestToast());
        // Just after the taps the sign-in is still stored, because the wipe waits for the
        // two-second delay the toast names.
        assertTrue(PrefsUtil.getBoolean(main, "XZ_IS_LOGIN"));
        // System.exit would end the test JVM: refuse it, and look at what the app did before it
        SecurityException exit = refusingExit(() -> ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS));
        assertEquals("exit 0", exit.getMessage());
        // By the time exit is called, the stored and in-memory login, the session cookie and the
        // activity have each been cleared or finished.
        assertFalse(PrefsUtil.getBoolean(main, "XZ_IS_LOGIN"));
        assertFalse(AppContext.isLogin);
        assertNull(CookieManager.getInstance().getCookie(ApiConfig.baseUrl));
        assertTrue(main.isFinishing());
    }
}
