/*
 * Places the visible children in rows from left to right and starts a new row when the next child
 * would pass the inner width. onMeasure runs the wrap rule once to find the size. onLayout runs
 * the same rule again with the final width to place each child, so the two loops must stay in
 * step. GONE children take no room. Each row is as tall as its tallest child, children sit at the
 * top of their row, and the spacing goes between children and between rows.
 */
package com.zenvetia.patient.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.patient.utils.DensityUtils;

/**
 * Lays its children out left to right and starts a new row when the next child doesn't fit the
 * width, like words in a paragraph. Children are spaced by SPACING_DP in both directions.
 */
public class WordWrapViewGroup extends ViewGroup {

    private static final int SPACING_DP = 10;

    private int spacing;

    public WordWrapViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WordWrapViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The gap is kept in pixels. For example, at density 2.0 it is (int)(10 * 2.0 + 0.5) = 20
        // px.
        spacing = DensityUtils.dp2px(context, SPACING_DP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under UNSPECIFIED no width limit applies, so every child stays on one row. Otherwise the
        // limit is the spec size minus the horizontal padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // The x > 0 test stops a child wider than the limit from wrapping at the start of a
            // row; it gets a row of its own. Example with limit 300 and spacing 20, for widths
            // 100, 100, 100: x goes 0, then 120, then 240, and 240 + 100 = 340 > 300, so the third
            // child wraps.
            if (x > 0 && x + childWidth > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            // This is taken before the spacing is added, so the trailing gap of a row does not
            // count toward the width.
            usedWidth = Math.max(usedWidth, x + childWidth);
            x += childWidth + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row adds its height with no gap after it. resolveSize lets an EXACTLY spec win
        // and caps the size at an AT_MOST spec.
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > 0 && x + childWidth > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            // Offsets are measured from the padded corner, so a wrapped child starts at
            // getPaddingLeft().
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + childWidth, top + childHeight);
            x += childWidth + spacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
