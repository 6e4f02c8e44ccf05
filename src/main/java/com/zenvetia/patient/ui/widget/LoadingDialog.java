/*
 * Shows an indeterminate ProgressBar inside a dark rounded frame sized to its content. The whole
 * layout is built in code in onCreate.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenvetia.patient.R;
import com.zenvetia.patient.utils.DensityUtils;

/**
 * Spinner on a dark rounded square while a request runs. Outside touches don't close it; back does.
 */
public class LoadingDialog extends Dialog {

    private Context context;

    public LoadingDialog(Context context) {
        super(context, R.style.Transparent_Dialog);
        this.context = context;
        // Set in the constructor so the rule holds from the first show. Cancelable keeps the
        // Dialog default of true, which is why back still closes the dialog.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(context);
        int padding = DensityUtils.dp2px(context, 20);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(DensityUtils.dp2px(context, 8));
        root.setBackground(background);
        root.addView(new ProgressBar(context));
        this.setContentView(root);
        // Wrapping content on both axes keeps the window only as large as the spinner plus its 20
        // dp padding on each side.
        this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
