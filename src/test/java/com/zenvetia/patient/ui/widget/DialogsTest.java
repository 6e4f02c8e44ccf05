package com.zenvetia.patient.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AppUpdateDialog;
import com.zenvetia.patient.app.UriUtils;
import com.zenvetia.patient.permission.PermissionUtils;
import com.zenvetia.patient.permission.RequestCode;
import com.zenvetia.patient.receiver.NetBroadcastReceiver;
import com.zenvetia.patient.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs' own rules, and the permission, network and path helpers the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest extends AppTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sheetListsItemsInOrderAndRunsTheClickedOne() {
        final List<String> clicked = new ArrayList<>();
        ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
            public void onItemClick(int which) {
                clicked.add("item" + which);
            }
        };
        ActionSheetDialog sheet = new ActionSheetDialog(activity).init().setTitle("上传方式")
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, listener)
                .addSheetItem("相册", ActionSheetDialog.SheetItemColor.Red, listener);
        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("上传方式", "拍照", "相册", "取消"), texts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
        click(dialog.getWindow().getDecorView(), "相册");
        assertEquals(Arrays.asList("item1"), clicked);
        assertFalse(dialog.isShowing());
        // shown again, the rows are rebuilt, not doubled; cancel only closes
        sheet.show();
        assertEquals(4, texts(dialog.getWindow().getDecorView(), new ArrayList<String>()).size());
        click(dialog.getWindow().getDecorView(), "取消");
        assertFalse(dialog.isShowing());
        assertEquals(1, clicked.size());
    }

    @Test
    public void updateHidesItsCloseIconOnlyWhenForcedAndItsButtonOpensTheAddress() {
        new AppUpdateDialog(activity, "http://update.example/app.apk").setVersionName("2.0").setAppSize("18.6M")
                .setUpgradeInfo("修复已知问题").setForceUpdate(true).show();
        Dialog forced = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.iv_cancel).getVisibility());
        assertTrue(texts(forced.getWindow().getDecorView(), new ArrayList<String>()).containsAll(Arrays.asList("2.0", "18.6M", "修复已知问题")));
        forced.findViewById(R.id.tv_positive).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://update.example/app.apk", open.getDataString());

        new AppUpdateDialog(activity, "http://update.example/app.apk").setForceUpdate(false).show();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).getVisibility());
    }

    @Test
    public void previewShowsAFileOrAnAddressByItsFlag() throws Exception {
        File file = new File(activity.getCacheDir(), "preview.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new ImagePreviewDialog(activity, file.getPath(), true).show();
        assertEquals(64, ((BitmapDrawable) previewImage().getDrawable()).getBitmap().getWidth());

        // an address is fetched: the seed's doctor avatar is 120 pixels wide
        new ImagePreviewDialog(activity, server.ossPublicUrl() + "avatar/doctor-20001.png", false).show();
        final ImageView remote = previewImage();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return remote.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertEquals(120, ((BitmapDrawable) remote.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void smallDialogsShowTheirContentAndKeepTheirCancelRules() {
        final List<View> ok = new ArrayList<>();
        new ConfirmDialog(activity, "结束问诊", " ", "确定", "取消", new View.OnClickListener() {
            public void onClick(View v) {
                ok.add(v);
            }
        }).show();
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // blank content shows no message row
        assertEquals(Arrays.asList("结束问诊", "取消", "确定"), texts(confirm, new ArrayList<String>()));
        click(confirm, "取消");
        assertTrue(ok.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());

        new LoadingDialog(activity).show();
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());

        new ProximityDialog(activity).show();
        Dialog blank = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(blank).isCancelable());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, blank.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void wordWrapStartsANewRowWhenTheNextTagDoesNotFit() {
        WordWrapViewGroup group = new WordWrapViewGroup(activity);
        for (int i = 0; i < 5; i++) {
            View tag = new View(activity);
            tag.setLayoutParams(new ViewGroup.LayoutParams(100, 40));
            group.addView(tag);
        }
        int spacing = Math.round(10 * activity.getResources().getDisplayMetrics().density);
        // two tags and their spacing fit a row, a third does not
        int width = 2 * 100 + spacing + 50;
        group.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, width, group.getMeasuredHeight());
        assertEquals(3 * 40 + 2 * spacing, group.getMeasuredHeight());
        int[] lefts = {0, 100 + spacing, 0, 100 + spacing, 0};
        for (int i = 0; i < 5; i++) {
            assertEquals(lefts[i], group.getChildAt(i).getLeft());
            assertEquals(i / 2 * (40 + spacing), group.getChildAt(i).getTop());
        }
    }

    /** A screen or fragment that asked for permissions with request code 7. */
    public static class Receiver implements PermissionUtils.PermissionCallbacks {
        final List<String> calls = new ArrayList<>();

        @RequestCode(7)
        private void openCamera() {
            calls.add("camera");
        }

        @RequestCode(8)
        void other() {
            calls.add("other");
        }

        public void onPermissionGranted(int requestCode, List<String> perms) {
            calls.add("granted " + requestCode + " " + perms);
        }

        public void onPermissionDenied(int requestCode, List<String> perms) {
            calls.add("denied " + requestCode + " " + perms);
        }
    }

    @Test
    public void permissionResultRunsTheRequestCodesMethodsOnlyWhenAllAreGranted() {
        String[] perms = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        Receiver receiver = new Receiver();
        PermissionUtils.onRequestPermissionsResult(7, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, receiver);
        assertEquals(Arrays.asList("granted 7 [android.permission.CAMERA, android.permission.RECORD_AUDIO]", "camera"), receiver.calls);

        receiver.calls.clear();
        PermissionUtils.onRequestPermissionsResult(7, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, receiver);
        assertEquals(Arrays.asList("granted 7 [android.permission.CAMERA]", "denied 7 [android.permission.RECORD_AUDIO]"), receiver.calls);
    }

    @Test
    public void networkChangeReachesMainActivitysListenerAndUrisGiveTheirFilePaths() {
        final List<Integer> types = new ArrayList<>();
        MainActivity.mNetEvent = new NetBroadcastReceiver.NetChangeListener() {
            public void onNetChange(int netType) {
                types.add(netType);
            }
        };
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NetBroadcastReceiver().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setActiveNetworkInfo(null);
        new NetBroadcastReceiver().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList(ConnectivityManager.TYPE_WIFI, -1), types);

        assertEquals("/sdcard/small.jpg", UriUtils.getPath(activity, Uri.parse("file:///sdcard/small.jpg")));
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri inGallery = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        assertTrue(UriUtils.getPath(activity, inGallery).endsWith(".jpg"));
        assertNull(UriUtils.getPath(activity, Uri.parse("http://127.0.0.1/a.jpg")));
    }

    private static ImageView previewImage() {
        return (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            click(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
