/*
 * Concrete web screen driven by its Intent: "url" is the page to open with cookie sync on, "COLOR"
 * is an optional top-bar background resource, and "right_content" is an optional label for the
 * right button. onPageFinish hides the right area on the test summary page once history allows
 * going back.
 */
package com.zenvetia.patient.ui.activity.base;

import android.os.Bundle;

import com.zenvetia.patient.config.ApiConfig;

public class CommonWebViewActivity extends BaseWebViewActivity {
    private String murl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before load(), which calls getUrl() to sync the cookie and load the page.
        murl = getIntent().getStringExtra("url");
        load();
        setColor();
        setRight();
    }

    private void setColor() {
        // -1 marks a missing extra; setColor also skips any other negative value.
        final int color = getIntent().getIntExtra("COLOR", -1);
        if (color != -1) {
            setColor(color);
        }
    }

    private void setRight() {
        setRightButton(getIntent().getStringExtra("right_content"));
    }

    @Override
    public void onPageFinish() {
        super.onPageFinish();
        if (murl.equals(ApiConfig.baseUrl + "#/m-test-all-title")) {
            //说明已经进入了测验总结页面，右边的测验总结不显示
            setRightLayoutVisiable(mWv.canGoBack() ? false : true);
        }
    }

    @Override
    public String getUrl() {
        return murl;
    }

    @Override
    public boolean isSyncCookie() {
        return true;
    }
}
