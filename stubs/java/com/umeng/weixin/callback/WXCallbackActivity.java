// Stand-in for Umeng share's WXCallbackActivity (com.umeng.weixin.callback), written from its one
// caller (wxapi/WXEntryActivity, which extends it and handles WeChat's intents itself): the plain
// Activity that WeChat's callback screen is built on.
package com.umeng.weixin.callback;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
