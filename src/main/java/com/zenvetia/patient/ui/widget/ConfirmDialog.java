/*
 * Builds its whole layout in onCreate from the strings given to the constructor, so the texts are
 * fixed once the dialog is first created. The layout is a white rounded column: the title, the
 * optional message, a hairline divider, then a row holding the cancel and ok buttons split by a
 * vertical divider. The ok listener receives the ok button view itself, and it runs only after
 * dismiss has been called.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.utils.DensityUtils;
import com.zenvetia.patient.utils.TimeUtils;

/**
 * Centered confirmation: title, an optional message (blank content hides it) and two buttons. Both
 * buttons dismiss; the ok button then runs okListener with the clicked view.
 */
public class ConfirmDialog extends Dialog {

    private Context context;
    private String title;
    private String content;
    private String okText;
    private String cancelText;
    /**
     * May be null; the ok button then only dismisses.
     */
    private View.OnClickListener okListener;

    public ConfirmDialog(Context context, String title, String content, String okText, String cancelText,
                         View.OnClickListener okListener) {
        super(context, R.style.Transparent_Dialog);
        this.context = context;
        this.title = title;
        this.content = content;
        this.okText = okText;
        this.cancelText = cancelText;
        this.okListener = okListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android requires window features to be
        // requested before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Half of this value is used for the smaller gaps, using integer division. For example, 42
        // px gives 21 px, and an odd 33 px rounds down to 16 px.
        int padding = DensityUtils.dp2px(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtils.dp2px(context, 8));
        root.setBackground(background);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(17);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding / 2);
        root.addView(titleView);

        // When TimeUtils.isBlank(content) is true, no message view is added at all. The title's
        // bottom padding and the divider's top margin then form the gap.
        if (!TimeUtils.isBlank(content)) {
            TextView contentView = new TextView(context);
            contentView.setText(content);
            contentView.setTextSize(14);
            contentView.setTextColor(Color.DKGRAY);
            contentView.setGravity(Gravity.CENTER);
            contentView.setPadding(padding, 0, padding, padding / 2);
            root.addView(contentView);
        }

        View divider = new View(context);
        divider.setBackgroundColor(0xFFDDDDDD);
        // A height of 1 is in pixels, not dp, so the line is one physical pixel thick on every
        // screen.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.topMargin = padding / 2;
        root.addView(divider, dividerParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancelButton = newButton(cancelText, Color.GRAY);
        TextView okButton = newButton(okText, 0xFF037BFF);
        // Width 0 with weight 1 on both buttons splits the row's remaining width evenly on either
        // side of the 1-pixel vertical divider.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, DensityUtils.dp2px(context, 48), 1));
        View buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(0xFFDDDDDD);
        buttons.addView(buttonDivider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, DensityUtils.dp2px(context, 48), 1));
        root.addView(buttons);

        this.setContentView(root);
        // The window is fixed at 280 dp wide, and its height grows to fit the content.
        this.getWindow().setLayout(DensityUtils.dp2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog.this.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes first, so the dialog has already been dismissed even if okListener
                // throws.
                ConfirmDialog.this.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
    }

    /**
     * Buttons get no padding of their own; their 48 dp height comes from the layout params set in
     * onCreate.
     */
    private TextView newButton(String text, int textColor) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        return button;
    }
}
