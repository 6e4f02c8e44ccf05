/*
 * Presents a full-screen share sheet with three share targets and a cancel action; each target
 * runs an optional caller-set listener and then closes the dialog. Callers may register listeners
 * through the setters at any point before a tap, because the click handlers read the fields at
 * click time rather than when onCreate builds them. Tapping the empty area or the cancel text, or
 * pressing back (the dialog is cancelable), only dismisses it.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;

public class ShareDialog extends Dialog {

    private Context context;
    private TextView wechatButton;
    private TextView wechatMomentButton;
    private TextView qqButton;
    private TextView cancelButton;
    private View.OnClickListener wechatListener;
    private View.OnClickListener wechatMomentListener;
    private View.OnClickListener qqListener;

    /**
     * The context must be an Activity, because the cast for setOwnerActivity throws otherwise.
     */
    public ShareDialog(Context context) {
        super(context, R.style.Transparent_Dialog);
        this.context = context;
        this.setOwnerActivity((Activity) context);
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_share);
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wechatButton = (TextView) findViewById(R.id.tv_wechat);
        wechatMomentButton = (TextView) findViewById(R.id.tv_wechat_moment);
        qqButton = (TextView) findViewById(R.id.tv_qq);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        // The empty area around the sheet acts as an outside tap that closes the dialog.
        findViewById(R.id.view_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.this.dismiss();
            }
        });
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it sees the dialog still showing. With no
                // listener set, the tap only closes the sheet.
                if (wechatListener != null) {
                    wechatListener.onClick(v);
                }
                ShareDialog.this.dismiss();
            }
        });
        wechatMomentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wechatMomentListener != null) {
                    wechatMomentListener.onClick(v);
                }
                ShareDialog.this.dismiss();
            }
        });
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qqListener != null) {
                    qqListener.onClick(v);
                }
                ShareDialog.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.this.dismiss();
            }
        });
    }

    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared through this
     * setter.
     */
    public void setWechatListener(View.OnClickListener wechatListener) {
        if (wechatListener != null) {
            this.wechatListener = wechatListener;
        }
    }

    /**
     * Follows the same null rule as setWechatListener.
     */
    public void setWechatMomentListener(View.OnClickListener wechatMomentListener) {
        if (wechatMomentListener != null) {
            this.wechatMomentListener = wechatMomentListener;
        }
    }

    /**
     * Follows the same null rule as setWechatListener.
     */
    public void setQQListener(View.OnClickListener qqListener) {
        if (qqListener != null) {
            this.qqListener = qqListener;
        }
    }
}
