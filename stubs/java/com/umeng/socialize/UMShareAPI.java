// Stand-in for Umeng share's UMShareAPI (com.umeng.socialize), written from the project's callers
// (MainActivity: UMShareAPI.get(this)): the one share API object of the application. There is no
// share service here.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {

    private static UMShareAPI instance;

    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }
}
