// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), written from the project's callers
// (BaseWebViewActivity, CommonWebViewFragment: new PayTask(activity).pay(orderInfo, true) on a worker
// thread). The registry's SDK (alipaysdk-android 15.8.40) loads under Robolectric, but with no Alipay
// wallet it reports the device to Alipay's gateway (mobilegw.alipay.com) over the network, which is
// not to be reached from here; cut off from it, it answers 4000 after its retries.
// There is neither a wallet nor Alipay's server here, so pay() gives that same answer at once: the
// order is not paid. It never reports paid (9000).
// Test hook: orders holds every order string pay() was handed, in order.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayTask {

    /** Every order string pay() was handed (for tests). */
    public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays the signed order string; blocks until the payment ends and answers its result. */
    public synchronized String pay(String orderInfo, boolean isShowPayLoading) {
        orders.add(orderInfo);
        return "resultStatus={4000};memo={系统繁忙，请稍后再试};result={}";
    }
}
