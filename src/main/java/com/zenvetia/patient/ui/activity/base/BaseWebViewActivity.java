/*
 * Abstract web screen that hosts a WebView inside the top-bar layout and exposes this activity to
 * page scripts as the _myAppBridge object. Subclasses supply the URL and say whether a cookie is
 * copied first. load() syncs that cookie, installs a WebViewClient that records in mAppPage
 * whether the page comes from ApiConfig.baseUrl's origin, and starts loading. Most bridge methods
 * return at once unless mAppPage is set; they change the title bar, prepare a share sheet, or
 * fetch an order from the server and hand it to the WeChat or Alipay SDK. Back navigation steps
 * through page history before finishing.
 */
package com.zenvetia.patient.ui.activity.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.zenvetia.patient.R;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.AlipayOrderApi;
import com.zenvetia.patient.api.UserApi;
import com.zenvetia.patient.api.WxOrderApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.AliPayBillBean;
import com.zenvetia.patient.bean.HomePageInfoBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.bean.WXPayBillBean;
import com.zenvetia.patient.ui.fragment.base.CommonWebViewFragment;
import com.zenvetia.patient.utils.ConsultOpener;
import com.zenvetia.patient.utils.ShareHelper;
import com.zenvetia.patient.utils.TimeUtils;
import com.zenvetia.patient.utils.WebViewLauncher;
import com.zenvetia.patient.wxapi.WXEntryActivity;

import java.net.URLDecoder;

public abstract class BaseWebViewActivity extends BaseTopbarActivity {
    /**
     * Looked up in onCreate from the activity_base_webview layout that getLayout puts into the
     * content frame.
     */
    public WebView mWv;
    /**
     * Volatile: onPageStarted writes it on the UI thread, the bridge methods read it on the
     * JavaScript bridge thread.
     */
    protected volatile boolean mAppPage = false;//当前页面是否来自应用自身站点

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWv = (WebView) findViewById(R.id.webview);
        //设置支持javascript脚本
        WebSettings setting = mWv.getSettings();
        // JavaScript is required for the pages to call the _myAppBridge methods.
        setting.setJavaScriptEnabled(true);
        mWv.setHorizontalScrollBarEnabled(false);//水平不显示
        mWv.setVerticalScrollBarEnabled(false); //垂直不显示

        // LOAD_NO_CACHE makes every load fetch from the network instead of the WebView cache.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //在UA后追加应用标识
        {
            String ua;
            // getDefaultUserAgent exists from API 17; older devices start from the settings'
            // current string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ua = WebSettings.getDefaultUserAgent(getApplicationContext());
            } else {
                ua = setting.getUserAgentString();
            }
            String addTag = "healthportal.example";
            // Appended after a space so a page can recognise the app from the end of the user
            // agent string.
            setting.setUserAgentString(ua + " " + addTag);
        }

        // The whole activity is registered; on API 17 and later, only methods marked
        // @JavascriptInterface can be called from the page.
        mWv.addJavascriptInterface(this, "_myAppBridge");
        /**
         * 多的左键涵盖对WebView的返回处理
         */
        setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the finish-only listener set by BaseTopbarActivity, so the top-left
                // area steps back through page history first.
                back();
            }
        });
    }

    private void back() {
        //网页返回的优先级要比Activity高
        if (mWv.canGoBack()) {
            mWv.goBack();
        } else {
            mActivity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key down and returning true stops the default finish, so history is
        // walked first.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Needs mWv from onCreate and a ready getUrl(); CommonWebViewActivity reads its URL extra
     * before calling this.
     */
    public void load() {
        if (isSyncCookie()) {
            // AppContext.cookieDomain is passed as the cookie string for the page URL.
            syncCookie(mActivity, getUrl(), AppContext.cookieDomain);
        }
        mWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only a page from baseUrl's origin may use the bridge: a scanned code or a link
                // can open any page here.
                mAppPage = url != null && CommonWebViewFragment.sameOrigin(Uri.parse(url), ApiConfig.baseUrl);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The subclass hook runs after the base handling of each finished page.
                onPageFinish();
            }
        });
        mWv.loadUrl(getUrl());
    }

    @Override
    public int getLayout() {
        return R.layout.activity_base_webview;
    }

    public abstract String getUrl();

    public abstract boolean isSyncCookie();

    public void onPageFinish() {

    }

    /**
     * Sets the cookie string for the URL and reports success when reading it back gives a
     * non-blank value; load ignores the result. Below Lollipop, CookieSyncManager must be created
     * before CookieManager is used.
     */
    public static boolean syncCookie(Context context, String url, String cookies) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            CookieSyncManager.createInstance(context);
        }

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setCookie(url, cookies);

        String newCookies = cookieManager.getCookie(url);

        return !TimeUtils.isBlank(newCookies);
    }


    //////////////////////////////////////////
    ////h5交换数据部分
    ////////////////////////////////////////////

    /**
     * 当前h5页面\路由的地址以及标题
     *
     * @param routeName
     * @param pageTitle
     */
    @JavascriptInterface
    public void reportRouteInfo(String routeName, String pageTitle) {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "In RouteInfo:" + routeName + "/" + pageTitle);
        // setTitle posts to the UI thread and treats "EMPTY" as a request to clear the title.
        setTitle(pageTitle);
    }

    /**
     * 标题是否透明化
     *
     * @param yon
     */
    @JavascriptInterface
    public void isTranslucentTitle(String yon) {
        if (!mAppPage) {
            return;
        }
        // Only the exact string "1" selects overlay mode; any other value restores the normal
        // layout.
        if (yon.equals("1")) {
            setTranslucentTitle(true);

        } else {
            setTranslucentTitle(false);
        }

    }

    /**
     * 隐藏分享按钮
     */
    @JavascriptInterface
    public void displayShare() {
        if (!mAppPage) {
            return;
        }
        // canShare false hides the right area, so the other arguments are unused.
        displayShare(false, "", "", "");
    }

    /**
     * 设置右边的按钮
     *
     * @param rightText
     */
    @JavascriptInterface
    public void setRightButton(final String rightText) {
        if (!TimeUtils.isBlank(rightText)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRightLayoutVisiable(true);
                    setRightContent(rightText);
                    View.OnClickListener rightClickListener = null;
                    // Only this exact label gets an action, which opens the results page under
                    // baseUrl in a new web view; for any other label the listener stays null.
                    if ("测验结果".equals(rightText)) {
                        rightClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WebViewLauncher.openWebView(mActivity, ApiConfig.baseUrl + "#/m-result-all");
                            }
                        };
                    }
                    // on the view itself: the base setter ignores null, which clears a share action
                    findViewById(R.id.layout_right).setOnClickListener(rightClickListener);
                }
            });
        }
    }

    /**
     * 显示分享图板
     */
    @JavascriptInterface
    public void showShare(String urlEncode, String title, String desc, String doctorId) {
        if (!mAppPage) {
            return;
        }
        ///urlEncode本地解码
        String url = "";
        try {
            // If decoding fails, url stays empty and the share button is still set up with that
            // empty URL.
            url = URLDecoder.decode(urlEncode, "utf-8");
        } catch (Exception e) {
            Log.e("Share:", "Url decode fail", e);
        }

        final String shareUrl = url;
        final String shareTitle = title;
        final String shareDesc = desc;

        // The doctor lookup only supplies a name for the share title; on failure the plain title
        // is used instead.
        UserApi.getUserSimpleInfo(mActivity, 1, doctorId, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String json) {
                UserInfoBean userInfo = new Gson().fromJson(json, UserInfoBean.class);
                HomePageInfoBean.DataBean.RecommendDoctorsBean doctorsBean = new HomePageInfoBean.DataBean.RecommendDoctorsBean();
                doctorsBean.setDoctorId(String.valueOf(userInfo.getData().getId()));
                doctorsBean.setDoctorName(userInfo.getData().getName());
                doctorsBean.setHeadImage(userInfo.getData().getHeadImage());

                // A title T and a doctor name N give the share title "T—N".
                String finalShareTitle = shareTitle + "—" + doctorsBean.getDoctorName();
                displayShare(true, shareUrl, finalShareTitle, shareDesc);
            }

            @Override
            public void onError(VolleyError error) {
                displayShare(true, shareUrl, shareTitle, shareDesc);
            }
        });
    }

    /**
     * 关闭当前Webview
     */
    @JavascriptInterface
    public void closeWebView() {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "closeWebView Call");
        finish();
    }

    @JavascriptInterface
    public void openConsult(String doctorId) {
        if (!mAppPage) {
            return;
        }
        // The web screen finishes after opening the consultation, so back does not return to it.
        ConsultOpener.openConsult(mActivity, doctorId);
        finish();
    }

    @JavascriptInterface
    public void getOrderForWx(String orderId) {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "received pay req from Js:" + orderId);
        // orderId must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException before any request is sent.
        WxOrderApi.getOrderForWx(mActivity, Integer.valueOf(orderId), new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String json) {
                try {
                    // The WeChat install check runs only after the order has arrived; parse errors
                    // in this block show the retry toast.
                    if (isWXAppInstall()) {
                        Log.i("xzAgoraEngine", json);
                        WXPayBillBean bill = new Gson().fromJson(json, WXPayBillBean.class);
                        weChatPay(bill.getData());
                    } else {
                        Toast.makeText(mActivity, "未安装微信客户端", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Log.e("xzAgoraEngine", "getOrder deserialization entity Fail", ex);
                    Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                }
                Log.i("xzAgoraEngine", json);
            }

            @Override
            public void onError(VolleyError error) {
                // A network failure is only logged; the page gets no reply.
                Log.i("xzAgoraEngine", "error");
            }
        });

    }

    /**
     * Posted to the UI thread because it is called from the bridge thread and from network
     * callbacks. With canShare, the right area shows the share icon, and a click builds a UMWeb
     * from the captured URL, title and description with a fixed thumbnail and opens ShareHelper;
     * otherwise the area is hidden.
     */
    public void displayShare(final boolean canShare, final String shareUrl, final String shareTitle, final String desc) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (canShare) {
                    setRightLayoutVisiable(true);
                    setRightIcon(R.mipmap.icon_share);
                    setRightOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UMImage thumb = new UMImage(mActivity, R.mipmap.share_thumb);
                            UMWeb web = new UMWeb(shareUrl);
                            web.setTitle(shareTitle);
                            web.setThumb(thumb);
                            web.setDescription(desc);
                            ShareHelper shareHelper = new ShareHelper(mActivity);
                            shareHelper.setMedia(web);
                            shareHelper.show();
                        }
                    });
                } else {
                    setRightLayoutVisiable(false);
                }
            }
        });

    }

    /**
     * Builds a WeChat PayReq from the server-signed bill; packageValue is the fixed "Sign=WXPay"
     * the WeChat pay SDK expects, and the numeric timestamp is turned into a string.
     */
    public void weChatPay(WXPayBillBean.DataBean dataBean) {

        // The API object is created and registered again on each payment.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(mActivity, WXEntryActivity.APP_ID);
        msgApi.registerApp(WXEntryActivity.APP_ID);

        PayReq request = new PayReq();
        request.appId = WXEntryActivity.APP_ID;
        request.partnerId = dataBean.getPartnerid();
        request.prepayId = dataBean.getPrepayid();
        request.packageValue = "Sign=WXPay";
        request.nonceStr = dataBean.getNoncestr();
        request.timeStamp = dataBean.getTimestamp() + "";
        request.sign = dataBean.getSign();
        msgApi.sendReq(request);
    }

    private boolean isWXAppInstall() {

        // Uses the same registration as weChatPay before asking whether WeChat is installed.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(mActivity, WXEntryActivity.APP_ID);
        msgApi.registerApp(WXEntryActivity.APP_ID);
        boolean isInstalled = msgApi.isWXAppInstalled();
        return isInstalled;
    }

    @JavascriptInterface
    public void getOrderForAliPay(String billId) {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "received pay req from Js:" + billId);
        // Follows the same path as the WeChat order, but without an install check; billId must
        // also be an integer string.
        AlipayOrderApi.getOrderForAlipay(mActivity, Integer.valueOf(billId), new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String json) {
                try {
                    Log.i("xzAgoraEngine", json);
                    AliPayBillBean bill = new Gson().fromJson(json, AliPayBillBean.class);
                    alipay(bill.getData());

                } catch (Exception ex) {
                    Log.e("xzAgoraEngine", "getOrder deserialization entity Fail", ex);
                    Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                }
                Log.i("xzAgoraEngine", json);
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("xzAgoraEngine", "error");
            }
        });

    }

    /**
     * PayTask.pay blocks until the payment flow ends, and its result string is dropped here; true
     * asks the SDK to show its own loading indicator.
     */
    protected void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                alipay.pay(orderInfo, true);
            }
        };

        // 在子线程中调用支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
