/*
 * Hosts the personal-information web page and handles its image upload. When the page opens a file
 * chooser, an action sheet offers camera or gallery. The chosen image is cropped to 200x200 and
 * compressed with Luban, and its URI is handed to the pending uploadMessageAboveL callback.
 * Control moves through onActivityResult by request code: REQUEST_SELECT_FILE or
 * REQUEST_TAKE_PHOTO leads to CROP_IMG, which leads to compressImg. imageUri holds first the
 * camera target and then the crop output. Every cancel, permission miss or compression failure
 * sends null to the callback. JavaScript bridge methods, each gated by mAppPage, flag a head-image
 * reload, run an RTC echo test, or open the attention page.
 */
package com.zenvetia.patient.ui.fragment.home;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.UriUtils;
import com.zenvetia.patient.permission.PermissionUtils;
import com.zenvetia.patient.ui.fragment.base.CommonWebViewFragment;
import com.zenvetia.patient.ui.widget.ActionSheetDialog;
import com.zenvetia.patient.utils.WebViewLauncher;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 需要处理返回按钮事件
 */

public class MoreFragment extends CommonWebViewFragment {
    /**
     * What codes for mHanler, sent from the Luban callbacks in compressImg and handled in init.
     */
    private static final int COMPRESS_FAIL = 0;
    private static final int COMPRESS_SUCCESS = 1;

    /**
     * Request code for the crop activity started in cropPhoto and handled in onActivityResult.
     */
    private static final int CROP_IMG = 3;
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int REQUEST_TAKE_PHOTO = 101;
    public static final int REQUEST_PERMISSION_CAMERA = 1000;
    public static final int REQUEST_PERMISSION_EXTERNAL_STORAGE = 1001;
    /**
     * Pending callback from onShowFileChooser. It is nulled right after receiving a value, so a
     * later cleanMessage cannot deliver a second value.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Holds the camera output URI after goToTackPhoto; cropPhoto then overwrites it with the crop
     * output URI, which the CROP_IMG branch reads.
     */
    private Uri imageUri;
    /**
     * File path of the camera photo, written in goToTackPhoto and read when REQUEST_TAKE_PHOTO
     * returns.
     */
    private String imagePaths;
    private Handler mHanler;

    private ValueCallback<Uri> uploadMessage;
    /**
     * The header's right button navigates the same WebView to the edit-information route.
     */
    private View.OnClickListener mRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mWv.loadUrl(ApiConfig.baseUrl + "#/p-edit-information");
        }
    };
    private Uri compressImgUri;

    @Override
    public void init() {
        super.init();
        // A Handler built with no Looper binds to the thread that calls init, so cleanMessage and
        // the toast run on that thread.
        mHanler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == COMPRESS_FAIL) {
                    Toast.makeText(mActivity, "图片压缩失败，请重试", Toast.LENGTH_SHORT).show();
                    // Sends null so the page's pending chooser request is closed after a failure.
                    cleanMessage();
                } else if (msg.what == COMPRESS_SUCCESS) {
                    // On success onSuccess has already delivered and nulled uploadMessageAboveL,
                    // so this clears only what is left.
                    cleanMessage();
                }
            }
        };
    }

    @Override
    public void initWebView() {
        super.initWebView();
        assert mWv != null;
        WebSettings setting = mWv.getSettings();
        setting.setUseWideViewPort(true);//设置自适应屏幕，两者合用
        setting.setLoadWithOverviewMode(true);//屏幕缩放到手机屏幕大小
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccess(true);

        // Only onShowFileChooser is overridden; its callback is stored for the crop-and-compress
        // chain to answer later.
        mWv.setWebChromeClient(new WebChromeClient() {
            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this code will answer filePathCallback, which
                // every path later does with a URI or null.
                popupDialog();
                uploadMessageAboveL = filePathCallback;
                return true;
            }
        });
        setRightOnClickListener(mRightClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from any of the three activities, crop included, resets the callbacks and skips
        // both the switch and super.
        if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelled: send null to the pending upload callbacks.
            cleanMessage();
        } else {
            switch (requestCode) {
                case REQUEST_SELECT_FILE: {

                    // The picked image goes to crop first and is not sent straight to the page.
                    if (uploadMessageAboveL != null && resultCode == Activity.RESULT_OK && data != null) {
                        Uri uri = data.getData();
                        cropPhoto(uri);
                    }
                    break;
                }

                case REQUEST_TAKE_PHOTO: {
                    if (uploadMessageAboveL != null && resultCode == Activity.RESULT_OK) {
                        // Registers the new photo in the media store before cropping.
                        afterOpenCamera();
                        File f = new File(imagePaths);
                        // This local shadows the field, so the field still holds the camera URI
                        // until cropPhoto replaces it.
                        Uri imageUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", f);
                        } else {
                            imageUri = Uri.fromFile(f);
                        }
                        if (imageUri != null) {
                            cropPhoto(imageUri);
                        }
                    }
                    break;

                }
                case CROP_IMG: {
                    // The crop screen writes to imageUri and may return no intent.
                    if (resultCode == Activity.RESULT_OK) {
                        String path = UriUtils.getPath(mActivity, imageUri);
                        File cropFile = new File(path);
                        compressImg(cropFile);
                    }
                    break;

                }


            }
            // Runs for every result that was not a cancel, after this fragment's own handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Delivers null to each pending callback and nulls it, so a second call does nothing.
     */
    private void cleanMessage() {
        if (uploadMessage != null) {
            Log.d("W_img", "Reset img chooser");
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (uploadMessageAboveL != null) {
            Log.d("W_img", "Reset img chooser");
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    @Override
    public String getUrl() {
        return ApiConfig.baseUrl + "#/p-information";
    }

    public void popupDialog() {
        final ActionSheetDialog dialog = new ActionSheetDialog(getActivity()).init();
        dialog.setCancelable(false).setCanceledOnTouchOutside(false).setTitle("上传方式")
                .addSheetItem("手机拍照", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                // Both permissions are needed because the photo is written to
                                // external storage before cropping.
                                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (PermissionUtils.hasPermissions(getContext(), perms)) {
                                    goToTackPhoto();
                                } else {
                                    // The callback is answered with null at once, so after
                                    // granting the user must start the upload from the page again.
                                    PermissionUtils.requestPermissions(getActivity(), "需要相机和存储卡写入权限", 4, perms);
                                    cleanMessage();
                                }

                            }
                        })
                .addSheetItem("手机相册", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                if (PermissionUtils.hasPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                                    goToSelectFile();
                                } else {
                                    PermissionUtils.requestPermissions(getActivity(), "需要读取存储卡权限", 3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                                    cleanMessage();
                                }
                            }
                        });
        dialog.show();

        // The cancel button does the same reset as cleanMessage and then dismisses the
        // non-cancelable sheet.
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadMessage != null) {
                    Log.d("W_img", "Reset img chooser");
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                if (uploadMessageAboveL != null) {
                    Log.d("W_img", "Reset img chooser");
                    uploadMessageAboveL.onReceiveValue(null);//释放资源
                    uploadMessageAboveL = null;
                }
                dialog.dismiss();
            }
        });
    }

    public void goToTackPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Timestamped name, unique per millisecond, under zenvetia/temp on external storage.
        imagePaths = Environment.getExternalStorageDirectory().getPath() + "/zenvetia/temp/" + System.currentTimeMillis() + ".jpg";
        File f = new File(imagePaths);
        // A new path gets its parent folders created; a file already at that path is deleted
        // before the camera writes there.
        if (!f.exists()) {
            f.getParentFile().mkdirs();
        } else {
            if (f.exists()) {
                f.delete();
            }
        }
        //兼容7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", f);
        } else {
            imageUri = Uri.fromFile(f);
        }
        // The camera writes the full-size image to imageUri instead of returning a thumbnail; the
        // flag lets it read a content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Started on the host activity with REQUEST_TAKE_PHOTO, which onActivityResult here
        // handles.
        getActivity().startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void goToSelectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The result arrives with REQUEST_SELECT_FILE and carries the picked image URI in
        // data.getData().
        getActivity().startActivityForResult(Intent.createChooser(intent, "选取图片"), REQUEST_SELECT_FILE);
        Log.d("W_img", "open img chooser success");
    }


    private void afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
    }

    /**
     * Inserts a media-store row keyed by the file's absolute path with a JPEG MIME type.
     */
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    private void compressImg(File file) {
        // Compresses the cropped file; success sends the result URI to the page, and failure shows
        // a toast and leaves the reset to mHanler.
        Luban.with(mActivity).load(file).setCompressListener(new OnCompressListener() {

            @Override
            public void onStart() {
                Log.i("W_img", "compress start");
            }

            @Override
            public void onSuccess(File file) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The compressed file gets the same API 24 FileProvider handling as the camera
                    // file.
                    compressImgUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);

                } else {
                    compressImgUri = Uri.fromFile(file);
                }
                // Wraps the single URI in a one-element array because the chooser callback takes
                // Uri[].
                if (uploadMessageAboveL != null) {
                    Uri[] temp = new Uri[1];
                    temp[0] = compressImgUri;
                    Log.i("W_img", "compress success" + temp.toString());
                    uploadMessageAboveL.onReceiveValue(temp);
                    uploadMessageAboveL = null;
                }
                // The handler then clears any callback still pending.
                mHanler.sendEmptyMessage(COMPRESS_SUCCESS);
            }

            @Override
            public void onError(Throwable e) {
                Log.e("W_img", "compress error", e);
                Toast.makeText(mActivity, "上传图片失败，请重试", Toast.LENGTH_SHORT).show();
                mHanler.sendEmptyMessage(COMPRESS_FAIL);
            }
        }).launch();

    }

    /*
    截取头像图片的方法
     */
    public void cropPhoto(Uri uri) {
        // The crop extras ask for a 1:1 aspect at 200x200 pixels. Setting return-data to false
        // writes the result to EXTRA_OUTPUT instead of returning a bitmap in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", false);
        // The crop output always goes to small.jpg at the external storage root, so each crop
        // overwrites the last. The URI is kept in imageUri for the CROP_IMG branch.
        imageUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        getActivity().startActivityForResult(intent, CROP_IMG);

    }

    /**
     * Static, so the flag is shared by all instances. updateHeadImage sets it, and back() reads
     * and clears it.
     */
    public static boolean isUpdateHeadImage = false;

    @Override
    public void back() {
        // After the base back handling, a set flag makes the page reload after 500 ms and then
        // clears the flag.
        super.back();
        //如果更新头像 这里重新加载界面
        if (isUpdateHeadImage) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWv.reload();
                    isUpdateHeadImage = false;
                }
            }, 500);
        }
    }

    @JavascriptInterface
    public void updateHeadImage() {
        // Calls are ignored unless mAppPage is true; the later bridge methods use the same gate.
        if (!mAppPage) {
            return;
        }
        isUpdateHeadImage = true;
    }

    /**
     * Starts the RTC engine's echo test (the engine is made here when no call has made it yet).
     * cancelNetworkTest stops it.
     */
    @JavascriptInterface
    public void testNetwork() {
        if (!mAppPage) {
            return;
        }
        AgoraEngine.getInstance().createRtcEngine();
        // The echo test runs until cancelNetworkTest stops it.
        AgoraEngine.getInstance().getRtcEngine().startEchoTest();
    }

    @JavascriptInterface
    public void cancelNetworkTest() {
        if (!mAppPage) {
            return;
        }
        // Uses the engine instance that testNetwork created.
        AgoraEngine.getInstance().getRtcEngine().stopEchoTest();
    }

    @JavascriptInterface
    public void jumpToMyAttention() {
        if (!mAppPage) {
            return;
        }
        // Opens the my-attention route in a separate web view screen instead of this fragment's
        // WebView.
        WebViewLauncher.openWebView(mActivity, ApiConfig.baseUrl + "#/p-my-attention");
    }
}
