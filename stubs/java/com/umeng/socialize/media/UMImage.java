// Stand-in for Umeng share's UMImage (com.umeng.socialize.media), written from the project's callers
// (BaseWebViewActivity, CommonWebViewFragment): a picture given as a drawable resource, used as the
// thumbnail of a shared web page.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final Context context;
    private final int resId;

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }
}
