/*
 * Lets a web page pick an avatar image through the WebView's file input. The chrome client's file
 * chooser hook stores the page's callback and shows a sheet offering camera or gallery, each
 * started for a result. Either image goes to the system crop screen, its output file is compressed
 * with Luban, and the compressed file's URI is handed back to the stored callback. A cancelled
 * result, a cancelled sheet, a denied permission or a failed compression answers the callback with
 * null instead. JavaScript bridge methods let the page flag an avatar refresh, run or stop a
 * network echo test, and open a followed-items page.
 */
package com.zenvetia.patient.ui.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.zenvetia.patient.app.UriUtils;
import com.zenvetia.patient.permission.PermissionUtils;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.ui.widget.ActionSheetDialog;
import com.zenvetia.patient.utils.WebViewLauncher;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 图片选择，拍照，和裁剪
 */
public class UserInfoSettingActivity extends CommonWebViewActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * COMPRESS_FAIL and COMPRESS_SUCCESS are Handler message kinds, not request codes.
     */
    public static final int REQUEST_TAKE_PHOTO = 101;
    public static final int REQUEST_SELECT_FILE = 100;
    private static final int COMPRESS_FAIL = 0;
    private static final int COMPRESS_SUCCESS = 1;
    private static final int CROP_IMG = 3;

    /**
     * Pending WebView file chooser callbacks; uploadMessageAboveL is stored by onShowFileChooser,
     * and each callback is set to null after it has been answered once.
     */
    private ValueCallback<Uri>      uploadMessage;
    private ValueCallback<Uri[]>    uploadMessageAboveL;
    /**
     * imageUri first holds the camera output, then cropPhoto overwrites it with the crop output
     * that the CROP_IMG branch reads back; compressImgUri is the URI finally given to the page.
     */
    private Uri                     imageUri;
    private Uri                     compressImgUri;
    /**
     * Path of the pending camera photo, set in goToTackPhoto and read again when
     * REQUEST_TAKE_PHOTO returns.
     */
    private String                  imagePaths;
    /**
     * Static, so the flag set by updateHeadImage is still seen by onResume, which clears it.
     */
    public static boolean           isUpdateHeadImage = false;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before any compression finishes, because the compressImg listener posts
        // its outcome to mHandler.
        init();
        initWebView();

        // The page to show comes from the launching intent's url extra.
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        mWv.loadUrl(url);
    }

    public void init() {
        // Both compression outcomes end by clearing any pending callback. On success
        // uploadMessageAboveL has already been answered and nulled, so cleanMessage then has
        // nothing left to answer for it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == COMPRESS_FAIL) {
                    Toast.makeText(mActivity, "\u56fe\u7247\u538b\u7f29\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                    cleanMessage();
                } else if (msg.what == COMPRESS_SUCCESS) {
                    cleanMessage();
                }
            }
        };
    }


    public void initWebView() {
        assert mWv != null;

        WebSettings settings = mWv.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        mWv.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Callback used to set file choosing results into WebView.
                popupDialog();
                // The sheet only reacts to a tap, which comes after this assignment, so the
                // callback is stored in time. Returning true tells WebView that the app will
                // answer the callback itself.
                uploadMessageAboveL = filePathCallback;
                return true;
            }

        });
        // The title bar's right button loads the edit-information page in this same WebView.
        setRightOnClickListener(mRightClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery or crop screen answers the page with null and returns before
        // the super call.
        if (resultCode == RESULT_CANCELED) {
            cleanMessage();
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_FILE:
                // The gallery returns a content URI in data, which goes straight to cropping.
                if (uploadMessageAboveL != null && resultCode == RESULT_OK) {
                    if (data != null) {
                        cropPhoto(data.getData());
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO:
                if(uploadMessageAboveL != null && resultCode == RESULT_OK) {
                    // The photo is added to the media store before cropping, so it is registered
                    // even if the crop is later cancelled.
                    afterOpenCamera();
                    Uri uri = null;
                    File file = new File(imagePaths);

                    // From Android 7 a file URI cannot be shared with another app, so a
                    // FileProvider content URI under the package's .provider authority is used
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file);
                    } else{
                        uri = Uri.fromFile(file);
                    }
                    if (uri != null) {
                        cropPhoto(uri);
                    }
                }
                break;
            case CROP_IMG:
                // the crop screen writes to imageUri and may return no intent
                if (resultCode == RESULT_OK) {
                    // Turns the crop output back into a file path for Luban; uploadMessageAboveL
                    // is still pending here and is answered inside compressImg.
                    String filePath = UriUtils.getPath(mActivity, imageUri);
                    File imgFile = new File(filePath);
                    compressImg(imgFile);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers each pending callback with null and drops it, so calling this again does nothing.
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

    public void popupDialog() {
        // Not cancelable by back or outside taps, so the sheet ends only through one of its items
        // or its cancel button.
        final ActionSheetDialog dialog = new ActionSheetDialog(mActivity).init()
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setTitle("\u4e0a\u4f20\u65b9\u5f0f")
                .addSheetItem("\u624b\u673a\u62cd\u7167", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                // The camera path needs both permissions because the photo is
                                // written to external storage. If either is missing, both are
                                // requested under code 4 and the current chooser is answered with
                                // null, so the user must tap the file input again.
                                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if(PermissionUtils.hasPermissions(mActivity, perms)){
                                    goToTackPhoto();
                                } else {
                                    PermissionUtils.requestPermissions(mActivity, "\u9700\u8981\u76f8\u673a\u548c\u5b58\u50a8\u5361\u5199\u5165\u6743\u9650", 4, perms);
                                    cleanMessage();
                                }
                            }
                        })
                .addSheetItem("\u624b\u673a\u76f8\u518c", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                if (PermissionUtils.hasPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                                    goToSelectFile();
                                } else {
                                    // Same pattern for the gallery, under request code 3.
                                    PermissionUtils.requestPermissions(mActivity, "\u9700\u8981\u8bfb\u53d6\u5b58\u50a8\u5361\u6743\u9650", 3,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                                    cleanMessage();
                                }
                            }
                        });
        dialog.show();
        // The cancel listener repeats cleanMessage's steps and then dismisses the sheet.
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
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
                dialog.dismiss();
            }
        });
    }


    /**
     * 拍照
     */
    public void goToTackPhoto() {
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Example: a time of 12345 ms gives the external storage path followed by
        // /zenvetia/temp/12345.jpg, so each shot gets its own file name.
        imagePaths = Environment.getExternalStorageDirectory().getPath()
                + "/zenvetia/temp/"
                + System.currentTimeMillis() + ".jpg";

        File file = new File(imagePaths);
        // Creates the temp folder for a new file; a file already present under the same name is
        // deleted so the camera writes a fresh one.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        } else if (file.exists()) {
            file.delete();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        } else{
            imageUri = Uri.fromFile(file);
        }
        // The camera writes the full-size photo to imageUri, and the intent carries a read grant
        // on that URI.
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        takeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takeIntent, REQUEST_TAKE_PHOTO);
    }

    /**
     * 去选择图片
     */
    public void goToSelectFile() {
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream; the type
        // limits it to images.
        Intent getCOntentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getCOntentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getCOntentIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(getCOntentIntent, "\u9009\u53d6\u56fe\u7247"), REQUEST_SELECT_FILE);

        Log.d("W_img", "open img chooser success");
    }

    /**
     * 把拍摄的照片加入相册
     */
    private void afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
    }
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        // Registers the file by its absolute path with a JPEG MIME type in the external images
        // table.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * 鲁班压缩照片
     */
    private void compressImg(final File file) {
        // launch starts the compression of the cropped file; the outcome reaches the listener
        // below.
        Luban.with(mActivity)
                .load(file)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.i("W_img", "compress start");
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The compressed file gets the same URI choice as the camera photo before
                        // it goes to the page as a one-element array.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            compressImgUri = FileProvider.getUriForFile(mActivity, getApplicationContext().getPackageName() + ".provider", file);
                        } else{
                            compressImgUri = Uri.fromFile(file);
                        }

                        if (uploadMessageAboveL != null) {
                            Uri[] uris = new Uri[]{compressImgUri};
                            Log.i("W_img", "compress success" + uris.toString());
                            uploadMessageAboveL.onReceiveValue(uris);
                            uploadMessageAboveL = null;
                        }
                        mHandler.sendEmptyMessage(COMPRESS_SUCCESS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("W_img", "compress error", e);

                        Toast.makeText(mActivity, "\u4e0a\u4f20\u56fe\u7247\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                        // This path leaves uploadMessageAboveL set; the COMPRESS_FAIL message
                        // makes the handler answer it with null.
                        mHandler.sendEmptyMessage(COMPRESS_FAIL);
                    }
                }).launch();
    }

    /**
     * 裁剪
     */
    public void cropPhoto(Uri uri) {
        // Asks a crop activity for a 1:1 region scaled to 200 by 200 pixels. With return-data
        // false, the result is written as JPEG to the output URI and not returned in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        //宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //裁剪输出的宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        intent.putExtra("return-data", false);
        // A fixed file name is used, so each crop replaces the previous small.jpg; the CROP_IMG
        // branch reads from this URI.
        imageUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra("output", imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CROP_IMG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads 500 ms after the screen returns to the foreground, then clears the flag so later
        // resumes do not reload again.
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

    /**
     * 刷新头像
     */
    @JavascriptInterface
    public void updateHeadImage() {
        // Each bridge method returns early unless mAppPage is true.
        if (!mAppPage) {
            return;
        }
        // Only sets the flag; the reload happens on the next onResume.
        isUpdateHeadImage = true;
    }

    /**
     * 网络测试
     */
    @JavascriptInterface
    public void testNetwork() {
        if (!mAppPage) {
            return;
        }
        // Creates the engine before starting the echo test; cancelNetworkTest only stops the test
        // on the engine already held by the singleton.
        com.zenvetia.patient.app.AgoraEngine.getInstance().createRtcEngine();
        com.zenvetia.patient.app.AgoraEngine.getInstance().getRtcEngine().startEchoTest();
    }

    @JavascriptInterface
    public void cancelNetworkTest() {
        if (!mAppPage) {
            return;
        }
        com.zenvetia.patient.app.AgoraEngine.getInstance().getRtcEngine().stopEchoTest();
    }

    /**
     * 跳转到个人关注
     */
    @JavascriptInterface
    public void jumpToMyAttention() {
        if (!mAppPage) {
            return;
        }
        // Opens the followed-items route under the base URL through WebViewLauncher.
        WebViewLauncher.openWebView(mActivity, ApiConfig.baseUrl + "#/p-my-attention");
    }

    private View.OnClickListener mRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mWv.loadUrl(ApiConfig.baseUrl + "#/p-edit-information");
        }
    };
}
