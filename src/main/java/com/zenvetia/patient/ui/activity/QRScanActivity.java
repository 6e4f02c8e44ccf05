/*
 * Full-screen QR scanning screen built on ZXing's CaptureManager and DecoratedBarcodeView.
 * onCreate wires the top bar, whose left area finishes the activity, then starts a decode set up
 * from the launching intent. The lifecycle, state-saving, key and permission callbacks are passed
 * on to the CaptureManager or the barcode view, so the camera follows the activity's lifecycle.
 */
package com.zenvetia.patient.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenvetia.patient.R;

/**
 * 二维码扫描Actiivty
 */
public class QRScanActivity extends Activity {
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private ImageView leftIcon;
    private RelativeLayout topBar;
    private TextView titleView;
    private FrameLayout leftLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan);

        //设置为状态栏沉浸式
        initWindow();
        //初始化组件
        topBar = (RelativeLayout) findViewById(R.id.topbar);
        titleView = (TextView) findViewById(R.id.tv_top_bar_title);
        leftLayout = (FrameLayout) findViewById(R.id.layout_left);
        leftIcon = (ImageView) findViewById(R.id.iv_left);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // decode runs after initializeFromIntent, so the scan uses the intent's settings and any
        // saved state.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    //沉浸式
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams attr=getWindow().getAttributes();
            // On KitKat and later the translucent status flag is ORed into the current window
            // attributes; the fullscreen flag below is set on every version.
            attr.flags|= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees each key first, and only keys it does not consume reach the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
