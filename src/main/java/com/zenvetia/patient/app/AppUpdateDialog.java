package com.zenvetia.patient.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenvetia.patient.ui.widget.UpdateDialog;

/**
 * 版本更新提示: shows UpdateDialog with the new version's name, size and notes; its button opens
 * the update address. A forced update hides the close icon.
 */
public class AppUpdateDialog {

    private Context context;
    private String updateUrl;
    private String versionName;
    private String appSize;
    private String upgradeInfo;
    private boolean forceUpdate;

    public AppUpdateDialog(Context context, String updateUrl) {
        this.context = context;
        this.updateUrl = updateUrl;
    }

    public AppUpdateDialog setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public AppUpdateDialog setAppSize(String appSize) {
        this.appSize = appSize;
        return this;
    }

    public AppUpdateDialog setUpgradeInfo(String upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
        return this;
    }

    public AppUpdateDialog setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    public void show() {
        UpdateDialog dialog = new UpdateDialog(context);
        dialog.setUpdateListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
            }
        });
        // UpdateDialog finds its views in onCreate, so the texts are set after show.
        dialog.show();
        dialog.setVersion(versionName);
        dialog.setSize(appSize);
        dialog.setContent(upgradeInfo);
        dialog.hideCloseIcon(forceUpdate);
    }
}
