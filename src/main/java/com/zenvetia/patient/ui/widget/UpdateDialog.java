/*
 * Shows a wrap-sized update prompt that cannot be cancelled, with version, size and release-notes
 * text, a close icon, and a confirm action that closes the dialog and then runs an optional
 * listener. The views are looked up in onCreate, so hideCloseIcon and the text setters need the
 * dialog to have been created first (for example after show()); otherwise their fields are still
 * null. Values that TimeUtils.isBlank reports as blank leave the layout's existing text in place.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.utils.TimeUtils;

public class UpdateDialog extends Dialog {

    private Context context;
    private TextView versionText;
    private TextView sizeText;
    private TextView contentText;
    private TextView positiveButton;
    private ImageView closeIcon;
    private View.OnClickListener updateListener;

    /**
     * The context must be an Activity, because the cast for setOwnerActivity throws otherwise.
     */
    public UpdateDialog(Context context) {
        super(context, R.style.Transparent_Dialog);
        this.context = context;
        this.setOwnerActivity((Activity) context);
        // Back presses and outside taps do not dismiss, so the user must use the close icon or the
        // confirm action.
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_update);
        this.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeIcon = (ImageView) findViewById(R.id.iv_cancel);
        versionText = (TextView) findViewById(R.id.tv_version);
        sizeText = (TextView) findViewById(R.id.tv_size);
        contentText = (TextView) findViewById(R.id.tv_content);
        positiveButton = (TextView) findViewById(R.id.tv_positive);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateDialog.this.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before running the listener, which is the reverse of ShareDialog's
                // order, so the listener runs while the dialog is already closing.
                UpdateDialog.this.dismiss();
                if (updateListener != null) {
                    updateListener.onClick(v);
                }
            }
        });
    }

    public void setUpdateListener(View.OnClickListener updateListener) {
        if (updateListener != null) {
            this.updateListener = updateListener;
        }
    }
    /**
     * Only hides the icon; passing false leaves its current visibility unchanged, so this method
     * cannot bring back a hidden icon.
     */
    public void hideCloseIcon(boolean close) {
        if (close) {
            closeIcon.setVisibility(View.GONE);
        }
    }
    public void setContent(String content) {
        if (!TimeUtils.isBlank(content)) {
            contentText.setText(content);
        }
    }
    public void setVersion(String version) {
        if (!TimeUtils.isBlank(version)) {
            versionText.setText(version);
        }
    }
    public void setSize(String size) {
        if (!TimeUtils.isBlank(size)) {
            sizeText.setText(size);
        }
    }
}
