/*
 * Base activity for the app's screens. onCreate makes the status bar translucent and registers the
 * instance with ActivityStack, and onDestroy dismisses any loading dialog and removes the instance
 * again. Permission results are passed through PermissionUtils to the activity and its fragments.
 * As a PermissionUtils callback, onPermissionDenied picks a rationale by request code and shows a
 * settings dialog when a permission was denied for good. showLoadingDialog and hideLoadingDialog
 * share one lazily created LoadingDialog.
 */
package com.zenvetia.patient.ui.activity.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.ActivityStack;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.permission.PermissionUtils;
import com.zenvetia.patient.ui.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity implements PermissionUtils.PermissionCallbacks{
    private static final String TAG = BaseActivity.class.getCanonicalName();
    /**
     * Set to this in onCreate, so it is null before then; subclasses and anonymous listeners use
     * it as their Context.
     */
    public BaseActivity mActivity;

    /**
     * Created on the first showLoadingDialog and set back to null by hideLoadingDialog, so the
     * next show builds a new dialog.
     */
    private LoadingDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatus(true);
        mActivity = this;
        // Paired with popActivity in onDestroy, so the stack holds an activity only while it is
        // alive.
        ActivityStack.getInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity
        // window it is attached to.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
        ActivityStack.getInstance().popActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragments are receivers too: their @RequestCode methods asked for the permissions.
        List<Object> receivers = new ArrayList<Object>(getSupportFragmentManager().getFragments());
        // Index 0 puts the activity ahead of its fragments in the receiver array.
        receivers.add(0, this);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, receivers.toArray());

    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        Log.d(TAG, perms.size() + " permissions granted.");
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {

        String rationale = getString(R.string.rationale);

        /**
         * Rationale message choosing according to the function.
         */
        switch (requestCode) {
            // Codes 1 and 2 also refuse the pending voice or video call through AgoraEngine's
            // chatActivity, so that activity must be set when these codes are requested.
            case 1:
                AgoraEngine.getInstance().chatActivity.getCallFragmentInstance().doRefuseCall();
                rationale = getString(R.string.rationale_for_agora);
                break;
            case 2:
                AgoraEngine.getInstance().chatActivity.getCallFragmentInstance().doRefuseVideoCall();
                rationale = getString(R.string.rationale_for_agora);
                break;
            // Codes 3 to 6 use fixed messages, with 4 and 6 sharing the same text; any other code
            // keeps the generic R.string.rationale.
            case 3:
                rationale = "此功能需要存储卡读取权限，请在设置界面勾选";
                break;
            case 4:
                rationale = "此功能必须要摄像头权限，请在设置界面勾选";
                break;
            case 5:
                rationale = "此功能需要定位权限，请在设置界面勾选";
                break;
            case 6:
                rationale = "此功能必须要摄像头权限，请在设置界面勾选";
                break;
            default:
                break;
        }

        /**
         * Means user refuse to permission with choosing never ask again(for Android M)
         */
        if (PermissionUtils.somePermissionPermanentlyDenied(this, perms)) {
            // The dialog appears only for a permanent denial; after an ordinary denial only the
            // call refusal for codes 1 and 2 takes effect.
            PermissionUtils.showRationaleDialog(this, rationale, getString(R.string.rationale_title),
                    getString(android.R.string.ok), getString(android.R.string.cancel), 0);
        }

    }

    public void showLoadingDialog() {
        if (mDialog == null) {
            mDialog = new LoadingDialog(mActivity);
        }
        mDialog.show();
    }

    public void hideLoadingDialog() {
        // Skipped while the activity is finishing; the dialog then stays referenced and onDestroy
        // dismisses it.
        if (mDialog != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS in the window attributes; below KitKat it does
     * nothing.
     */
    public void setTranslucentStatus(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        }
    }
}
