/*
 * Builds a bottom-aligned dialog entirely in code. init() creates the views and the Dialog,
 * addSheetItem only records items, and show() turns the recorded items into rows. titleView,
 * itemLayout, cancelView and dialog are all created in init(), so init() must run before setTitle,
 * setCancelable, setCanceledOnTouchOutside, setCancelListener, show or dismiss, or those calls
 * throw NullPointerException.
 */
package com.zenvetia.patient.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet: an optional title, one row per sheet item and a cancel row below them. The setters
 * return the sheet, so calls chain after init(). A row dismisses the sheet and then runs its
 * listener; cancel only dismisses unless setCancelListener replaces it.
 */
public class ActionSheetDialog {

    /**
     * Each row takes its text color from getColor(), and the cancel row always uses Blue.
     */
    public enum SheetItemColor {
        Blue(0xFF037BFF);

        private int color;

        SheetItemColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public interface OnSheetItemClickListener {
        void onItemClick(int which);
    }

    /**
     * Items are kept so that rows can be rebuilt on each show. The listener may be null, and such
     * a row only dismisses the sheet.
     */
    private static class SheetItem {
        String text;
        SheetItemColor color;
        OnSheetItemClickListener listener;

        SheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private LinearLayout itemLayout;
    private TextView cancelView;
    /**
     * Grows with each addSheetItem call and is never cleared, so items added between two shows
     * appear as extra rows on the next show.
     */
    private List<SheetItem> sheetItems = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog init() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 8 dp converted to pixels. It is used both as the root padding and as the gap above the
        // cancel row.
        int margin = DensityUtils.dp2px(context, 8);
        root.setPadding(margin, margin, margin, margin);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(roundedBackground());
        titleView = newRow(Color.GRAY, 13);
        // Stays hidden until setTitle is called. show() reads this visibility to decide whether
        // the first row needs a divider above it.
        titleView.setVisibility(View.GONE);
        panel.addView(titleView);
        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        panel.addView(itemLayout);
        root.addView(panel);

        cancelView = newRow(SheetItemColor.Blue.getColor(), 17);
        cancelView.setText("取消");
        cancelView.setBackground(roundedBackground());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = margin;
        root.addView(cancelView, cancelParams);
        // setCancelListener replaces this listener, so a replacement must dismiss the dialog
        // itself if the sheet should close.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Created after the view tree so that setContentView receives the finished root.
        dialog = new Dialog(context, R.style.Transparent_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // Bottom gravity together with full width and wrapped height makes the sheet sit along the
        // bottom edge of the screen.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
        sheetItems.add(new SheetItem(text, color, listener));
        return this;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    /**
     * Rows are rebuilt from the items on every show, so a sheet can be shown again.
     */
    public void show() {
        itemLayout.removeAllViews();
        for (int i = 0; i < sheetItems.size(); i++) {
            final int which = i;
            final SheetItem item = sheetItems.get(i);
            // Example: with a title and two items, a divider goes above both rows. Without a
            // title, only the second row gets one.
            if (i > 0 || titleView.getVisibility() == View.VISIBLE) {
                View divider = new View(context);
                divider.setBackgroundColor(0xFFDDDDDD);
                itemLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView row = newRow(item.color.getColor(), 17);
            row.setText(item.text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listener runs, so it is already closing
                    // when the listener starts.
                    dialog.dismiss();
                    if (item.listener != null) {
                        item.listener.onItemClick(which);
                    }
                }
            });
            itemLayout.addView(row);
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Shared by the title, cancel and item rows: centered text with its size in sp, at least 48 dp
     * tall, with 10 dp padding.
     */
    private TextView newRow(int textColor, int textSizeSp) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        row.setTextColor(textColor);
        row.setTextSize(textSizeSp);
        row.setMinHeight(DensityUtils.dp2px(context, 48));
        int padding = DensityUtils.dp2px(context, 10);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

    /**
     * Returns a new drawable on every call, so the panel and the cancel row each get their own
     * instance.
     */
    private GradientDrawable roundedBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(DensityUtils.dp2px(context, 8));
        return background;
    }
}
