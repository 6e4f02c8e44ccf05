/*
 * Places a shared top bar (title, a left back area, and a right area with an icon and text) above
 * a content frame. onCreate inflates activity_base_topbar, looks up its views and inflates the
 * subclass's getLayout() into frame_root; by default the left area finishes the activity.
 * Subclasses and page scripts then change the bar through the setters. setTranslucentTitle
 * switches between an overlay mode, where content fills the screen under a transparent bar, and
 * the normal stacked mode, and mFlashLayout records which mode is active.
 */
package com.zenvetia.patient.ui.activity.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.utils.StatusBarUtils;
import com.zenvetia.patient.utils.TimeUtils;

public class BaseTopbarActivity extends BaseActivity {

    private RelativeLayout mTopbar;
    private TextView mTvTitle;

    private FrameLayout mLayoutLeft;

    private FrameLayout mLayoutRight;
    private ImageView mIvLeft;
    private ImageView mIvRight;
    private TextView mTvRight;


    private FrameLayout mFrameRoot;

    /**
     * True while overlay mode is active, so repeated calls with the same value do nothing; it
     * starts false, so setTranslucentTitle(false) is ignored until overlay mode has been turned on
     * once.
     */
    private boolean mFlashLayout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_topbar);
        mTopbar = (RelativeLayout) findViewById(R.id.topbar);
        mTvTitle = (TextView) findViewById(R.id.tv_top_bar_title);
        mLayoutLeft = (FrameLayout) findViewById(R.id.layout_left);
        mLayoutRight = (FrameLayout) findViewById(R.id.layout_right);
        mIvLeft = (ImageView) findViewById(R.id.iv_left);
        mIvRight = (ImageView) findViewById(R.id.iv_right);
        mTvRight = (TextView) findViewById(R.id.tv_right);

        mFrameRoot = (FrameLayout) findViewById(R.id.frame_root);
        // -1 means no content view; the base getLayout returns -1, so a plain instance shows only
        // the bar. The view is inflated without a parent, so its size comes from the MATCH_PARENT
        // params given here.
        if (getLayout() != -1) {
            View inflate = LayoutInflater.from(mActivity).inflate(getLayout(), null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mFrameRoot.addView(inflate, lp);
        }

        //左上角返回键
        mLayoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mActivity was set by BaseActivity.onCreate during the super call above.
                mActivity.finish();
            }
        });

    }

    /**
     * Subclasses override this to return the layout resource that fills frame_root.
     */
    public int getLayout() {
        return -1;
    }

    public void setTranslucentTitle(final boolean on) {
        // Posted to the UI thread because callers such as the web bridge run on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    if (mFlashLayout) {
                        return;
                    }
                    mFlashLayout = true;
                    //主要是topbar顶上去，下面整个相对布局拓展，全屏实现
                    mTopbar.setBackgroundColor(Color.TRANSPARENT);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopbar.getLayoutParams();
                    // The bar keeps a status-bar-height top margin in both modes, so it stays
                    // below the status bar while the content slides under it.
                    layoutParams.setMargins(0, StatusBarUtils.getStatusBarHeight(mActivity), 0, 0);
                    mTopbar.setLayoutParams(layoutParams);

                    //下面是关键的实现代码
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFrameRoot.getLayoutParams();
                    // A zero margin lets the content start at the top of the screen, behind both
                    // the status bar and the transparent top bar.
                    params.setMargins(0, 0, 0, 0);
                    mFrameRoot.setLayoutParams(params);

                    // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen decorations,
                    // which the overlay mode needs.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                } else {
                    if (!mFlashLayout) {
                        return;
                    }
                    mFlashLayout = false;
                    mTopbar.setBackgroundColor(getResources().getColor(R.color.common_blue));
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTopbar.getLayoutParams();
                    layoutParams.setMargins(0, StatusBarUtils.getStatusBarHeight(mActivity), 0, 0);
                    mTopbar.setLayoutParams(layoutParams);

                    //下面是关键的实现代码
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFrameRoot.getLayoutParams();
                    // The content sits below both bars, for example a 72px status bar plus a 144px
                    // top_bar_height gives a 216px top margin.
                    params.setMargins(0, StatusBarUtils.getStatusBarHeight(mActivity) + (int) getResources().getDimension(R.dimen.top_bar_height), 0, 0);
                    mFrameRoot.setLayoutParams(params);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }

            }
        });
    }

    public void setColor(int resId) {
        // Any negative value, such as a -1 "no colour" extra, leaves the current background in
        // place.
        if (resId >= 0) {
            mTopbar.setBackgroundResource(resId);
        }
    }


    public void setLeftOnClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so an existing listener cannot be cleared through this
        // setter.
        if (listener != null) {
            mLayoutLeft.setOnClickListener(listener);
        }
    }

    public void setRightOnClickListener(View.OnClickListener listener) {
        if (listener != null) {
            mLayoutRight.setOnClickListener(listener);
        }
    }

    /**
     * GONE also removes the space the area takes in the bar.
     */
    public void setLeftLayoutVisiable(boolean show) {
        mLayoutLeft.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightLayoutVisiable(boolean show) {
        mLayoutRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLeftIcon(int resId) {
        if (resId >= 0) {
            mIvLeft.setImageResource(resId);
        }
    }

    public void setRightIcon(int resId) {
        if (resId >= 0) {
            mIvRight.setImageResource(resId);
        }
    }

    public void setRightContent(String content) {
        // Text that TimeUtils.isBlank reports as blank leaves the previous text in place.
        if (!TimeUtils.isBlank(content)) {
            mTvRight.setText(content);
        }
    }

    public void setTitle(String title) {
        if (!TimeUtils.isBlank(title)) {
            // Because blank titles are ignored, "EMPTY" in any letter case is the way to clear the
            // title.
            if (title.equalsIgnoreCase("EMPTY")) {
                title = "";
            }
            final String finalTitle = title;
            // Posted to the UI thread because the web bridge calls this from its own thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvTitle.setText(finalTitle);
                }
            });
        }
    }
}
