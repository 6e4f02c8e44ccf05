/*
 * Deprecated WebView subclass whose three constructors pass their arguments straight to WebView,
 * covering creation from code and from XML.
 */
package com.zenvetia.patient.ui.activity.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 没有实质的作用
 */
@Deprecated
public class WebViewExt extends WebView {
    public WebViewExt(Context context) {
        super(context);
    }

    public WebViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
