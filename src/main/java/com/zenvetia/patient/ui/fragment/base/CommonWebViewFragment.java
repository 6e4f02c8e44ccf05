/*
 * Shows a web page in a fragment with its own top bar and exposes the fragment to page scripts as
 * _myAppBridge. A subclass supplies getUrl() and may override init and initWebView, which run in
 * onCreateView. The page is set up and loaded in setUserVisibleHint the first time the fragment is
 * visible with its view built. Each navigation sets mAppPage from the page's origin, and every
 * bridge method that acts checks it. Bridge calls arrive off the UI thread, so view changes are
 * posted through runOnUiThread, and several casts need the host to be MainActivity.
 */
package com.zenvetia.patient.ui.fragment.base;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.zenvetia.patient.app.AccountManager;
import com.zenvetia.patient.app.ActivityStack;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.AliPayBillBean;
import com.zenvetia.patient.bean.HomePageInfoBean;
import com.zenvetia.patient.bean.UserInfoBean;
import com.zenvetia.patient.bean.WXPayBillBean;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.base.BaseWebViewActivity;
import com.zenvetia.patient.utils.ConsultOpener;
import com.zenvetia.patient.utils.ShareHelper;
import com.zenvetia.patient.utils.StatusBarUtils;
import com.zenvetia.patient.utils.TimeUtils;
import com.zenvetia.patient.utils.WebViewLauncher;
import com.zenvetia.patient.wxapi.WXEntryActivity;

import java.net.URLDecoder;

public abstract class CommonWebViewFragment extends BaseFragment {
    private View mRootView;
    private View mLeftLayout;
    private View mRightLayout;
    private ImageView mIvRight;
    private TextView mTvTitle;
    private View mTopStatusBar;

    public WebView mWv;
    /**
     * Set true by setRightOnClickListener and never reset; reportRouteInfo and setRightButton show
     * or hide the right button only once it is true.
     */
    public boolean mOnRightClick = false;
    public boolean isLoadSuccess = false;//wv是否初始化加载完成
    /**
     * Written on the UI thread in onPageStarted and read by bridge methods on the script thread,
     * hence volatile.
     */
    protected volatile boolean mAppPage = false;//当前页面是否来自应用自身站点
    /**
     * Count of quick title taps; -1 until the first tap.
     */
    private int mClickTime = -1;
    /**
     * Time of the previous title tap in milliseconds; starts at 0, so the first tap always
     * restarts the count.
     */
    private long mTvTitleClickTime;
    private View.OnClickListener mTvTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            // A gap of more than 5000 ms restarts the count, and each gap is measured from the
            // previous tap, not from the first.
            if (now - mTvTitleClickTime > 5000) {
                mClickTime = 1;
            } else {
                // Trace: tap 1 sets 1, taps 2 to 8 raise it to 8, and tap 9 schedules the clear;
                // every further quick tap schedules it again.
                if (mClickTime < 8) {
                    mClickTime++;
                } else {//连续点击标题后清除数据并退出app
                    Toast.makeText(mActivity, "2s后清除数据退出app", Toast.LENGTH_LONG).show();
                    // The Handler is made on the UI thread here, so clearing data and exiting run
                    // there 2000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager.clearUserData(mActivity);
                            ActivityStack.getInstance().exit(mActivity);
                        }
                    }, 2000);
                }
            }
            mTvTitleClickTime = now;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_common_webview, null);
        mTopStatusBar = mRootView.findViewById(R.id.fg_w_bar);
        // The bar takes the status bar's height so the content starts below it; the cast needs the
        // bar's parent to be a LinearLayout.
        LinearLayout.LayoutParams fgWBarParams = (LinearLayout.LayoutParams) mTopStatusBar.getLayoutParams();
        fgWBarParams.height = StatusBarUtils.getStatusBarHeight(mActivity);
        mTopStatusBar.setLayoutParams(fgWBarParams);

        mLeftLayout = mRootView.findViewById(R.id.layout_left);
        mRightLayout = mRootView.findViewById(R.id.layout_right);
        mIvRight = (ImageView) mRootView.findViewById(R.id.iv_right);
        mTvTitle = (TextView) mRootView.findViewById(R.id.tv_top_bar_title);

        mTvTitle.setOnClickListener(mTvTitleClickListener);

        mWv = (WebView) mRootView.findViewById(R.id.webview);

        // The subclass hooks run after the views are found, so they may use them, and before the
        // visibility check below can load the page.
        init();
        initWebView();
        // A pager may mark this tab visible before its view exists; the page then loads here.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return mRootView;
    }

    //供子类覆盖
    public void initWebView() {

    }

    public void init() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The page is set up and loaded once. isLoadSuccess turns true only in onPageFinished, so
        // becoming visible again before the first load finishes repeats the setup and the load.
        // Before onCreateView there is no web view yet: onCreateView comes back here.
        if (!isVisibleToUser || isLoadSuccess || mWv == null) {
            return;
        }

        // Cookies are copied into the web view's store before the first load, so the first request
        // already carries them.
        BaseWebViewActivity.syncCookie(getContext(), getUrl(), AppContext.cookieDomain);

        WebSettings webSettings = mWv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWv.setHorizontalScrollBarEnabled(false);
        mWv.setVerticalScrollBarEnabled(false);
        // With LOAD_NO_CACHE every page and resource is fetched from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Set as each navigation starts, so bridge calls from a page on another origin see
                // false.
                mAppPage = isAppPage(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The once-only guard in setUserVisibleHint closes only here, and it stays true
                // for all later navigations.
                isLoadSuccess = true;
            }
        });
        // Exposes every @JavascriptInterface method of this fragment to page scripts as
        // window._myAppBridge.
        mWv.addJavascriptInterface(this, "_myAppBridge");
        // The left button is hidden here and set to go back in web history; reportRouteInfo shows
        // it again on deeper pages.
        setLeftOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        mWv.loadUrl(getUrl());
    }

    public abstract String getUrl();

    /**
     * A null url counts as a foreign page.
     */
    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        return sameOrigin(page, getUrl()) || sameOrigin(page, ApiConfig.baseUrl);
    }

    /**
     * Origins match when scheme and host agree ignoring case and the ports are equal. getPort() is
     * -1 when no port is written, so a URL without a port and the same URL with :443 do not match.
     * A page with no scheme never matches.
     */
    public static boolean sameOrigin(Uri page, String other) {
        if (other == null || page.getScheme() == null) {
            return false;
        }
        Uri o = Uri.parse(other);
        String host = page.getHost();
        return page.getScheme().equalsIgnoreCase(o.getScheme())
                && (host == null ? o.getHost() == null : host.equalsIgnoreCase(o.getHost()))
                && page.getPort() == o.getPort();
    }

    public void back() {
        // At the first page of history this does nothing; leaving the screen is left to the host.
        if (mWv.canGoBack()) {
            mWv.goBack();
        }
    }

    /**
     * True when there is no web history to go back to, which reportRouteInfo treats as a top-level
     * route.
     */
    public boolean isBaseUrl() {
        return !mWv.canGoBack();
    }

    public void setLeftOnClickListener(View.OnClickListener onClickListener) {
        if (null != onClickListener) {
            // The listener is set, but the button stays hidden until reportRouteInfo sees a page
            // that is not a base route.
            mLeftLayout.setVisibility(View.INVISIBLE);
            mLeftLayout.setOnClickListener(onClickListener);
        }
    }

    public void setRightOnClickListener(View.OnClickListener onClickListener) {
        // A null listener is ignored, leaving the previous listener and mOnRightClick unchanged.
        if (null != onClickListener) {
            mOnRightClick = true;
            mRightLayout.setOnClickListener(onClickListener);
        }
    }

    @JavascriptInterface
    public void reportRouteInfo(String routeName, String title) {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "In RouteInfo:" + routeName + "/" + title);
        // setTitle posts to the UI thread itself, so it can be called here on the script thread.
        setTitle(title);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {//判断是否为基础路由
                // On a base route the host's bottom bar shows and the left button hides, and the
                // right button shows with the edit icon only if a right listener was set; deeper
                // routes reverse this.
                if (isBaseUrl()) {//显示底部菜单
                    ((MainActivity) mActivity).setBottomBarVisiable(true);
                    mLeftLayout.setVisibility(View.INVISIBLE);
                    if (mOnRightClick) {
                        mRightLayout.setVisibility(View.VISIBLE);
                        setRightIcon(R.mipmap.icon_edit);
                    }
                } else {
                    ((MainActivity) mActivity).setBottomBarVisiable(false);
                    mLeftLayout.setVisibility(View.VISIBLE);
                    if (mOnRightClick) {
                        mRightLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void setTitle(String title) {
        // Blank titles are ignored and keep the last one; "EMPTY" in any letter case clears the
        // title.
        if (!TimeUtils.isBlank(title)) {
            final String displayTitle = title.equalsIgnoreCase("EMPTY") ? "" : title;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvTitle.setText(displayTitle);
                }
            });
        }
    }

    @JavascriptInterface
    public void getOrderForWx(String orderId) {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "received pay req from Js:" + orderId);
        // orderId must parse as a decimal int; otherwise Integer.valueOf throws on the bridge
        // thread and no request is made.
        WxOrderApi.getOrderForWx(mActivity, Integer.valueOf(orderId), new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String result) {
                // A malformed response or a failed launch is logged and toasted.
                try {
                    // The install check comes after the order is fetched, so an order is requested
                    // even when the app is missing.
                    if (isWXAppInstall()) {
                        Log.i("xzAgoraEngine", result);
                        Gson gson = new Gson();
                        WXPayBillBean billDto = gson.fromJson(result, WXPayBillBean.class);
                        // A parse failure or a null data field throws into the catch below.
                        weChatPay(billDto.getData());
                    } else {
                        Toast.makeText(mActivity, "未安装微信客户端", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("xzAgoraEngine", "getOrder deserialization entity Fail", e);
                    Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                }
                Log.i("xzAgoraEngine", result);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed request is only logged; nothing is shown to the user or sent back to
                // the page.
                Log.i("xzAgoraEngine", "error");
            }
        });
    }

    public void weChatPay(WXPayBillBean.DataBean weChatBill) {
        // A fresh API object is created and registered for each payment.
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, WXEntryActivity.APP_ID);
        api.registerApp(WXEntryActivity.APP_ID);

        PayReq request = new PayReq();
        request.appId = WXEntryActivity.APP_ID;
        request.partnerId = weChatBill.getPartnerid();
        request.prepayId = weChatBill.getPrepayid();
        // The package value is a fixed literal; every other field comes from the server's bill.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = weChatBill.getNoncestr();
        // The timestamp is sent as its decimal text.
        request.timeStamp = weChatBill.getTimestamp() + "";
        request.sign = weChatBill.getSign();

        // The payment's outcome is not handled in this class.
        api.sendReq(request);
    }

    private boolean isWXAppInstall() {
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, WXEntryActivity.APP_ID);
        api.registerApp(WXEntryActivity.APP_ID);
        return api.isWXAppInstalled();
    }

    @JavascriptInterface
    public void getOrderForAliPay(String orderId) {
        if (!mAppPage) {
            return;
        }
        Log.i("xzAgoraEngine", "received pay req from Js:" + orderId);
        // orderId follows the same integer rule as in getOrderForWx, but no check for an installed
        // payment app comes first.
        AlipayOrderApi.getOrderForAlipay(mActivity, Integer.valueOf(orderId), new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String result) {
                try {
                    Log.i("xzAgoraEngine", result);
                    Gson gson = new Gson();
                    AliPayBillBean billDto = gson.fromJson(result, AliPayBillBean.class);
                    // alipay hands the order string to a new thread, so this callback returns at
                    // once.
                    alipay(billDto.getData());
                } catch (Exception e) {
                    Log.e("xzAgoraEngine", "getOrder deserialization entity Fail", e);
                    Toast.makeText(mActivity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                }
                Log.i("xzAgoraEngine", result);
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("xzAgoraEngine", "error");
            }
        });
    }

    @JavascriptInterface
    public void openConsult(String doctorId) {
        if (!mAppPage) {
            return;
        }
        ConsultOpener.openConsult(mActivity, doctorId);
    }

    /**
     * 支付宝支付业务
     */
    protected void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask.pay blocks until the payment flow ends, so it runs on its own thread.
                // true asks for a loading indicator, and the result string it returns is dropped.
                PayTask alipay = new PayTask(mActivity);
                alipay.pay(orderInfo, true);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @JavascriptInterface
    public void showShare(String url, final String title, final String content, String doctorId) {
        if (!mAppPage) {
            return;
        }
        // If decoding fails, the share link is the empty string.
        String decodeUrl = "";
        try {
            decodeUrl = URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            Log.e("Share:", "Url decode fail", e);
        }

        final String finalUrl = decodeUrl;
        // The doctor is fetched only to build the title: success gives title, a dash and the name,
        // and failure the plain title. In both cases the share button is shown.
        UserApi.getUserSimpleInfo(mActivity, 1, doctorId, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String result) {
                UserInfoBean userInfoBean = new Gson().fromJson(result, UserInfoBean.class);
                // Only the name of this bean is read afterwards.
                HomePageInfoBean.DataBean.RecommendDoctorsBean docter = new HomePageInfoBean.DataBean.RecommendDoctorsBean();
                docter.setDoctorId(String.valueOf(userInfoBean.getData().getId()));
                docter.setDoctorName(userInfoBean.getData().getName());
                docter.setHeadImage(userInfoBean.getData().getHeadImage());

                String doctorTitle = title + "—" + docter.getDoctorName();
                displayShare(true, finalUrl, doctorTitle, content);
            }

            @Override
            public void onError(VolleyError error) {
                displayShare(true, finalUrl, title, content);
            }
        });

    }

    public void displayShare(final boolean ifShowShare, final String url, final String title, final String content) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ifShowShare) {
                    // setRightOnClickListener also sets mOnRightClick. A later base-route
                    // reportRouteInfo therefore swaps the share icon for the edit icon while
                    // keeping this share listener.
                    setRightLayoutVisiable(true);
                    setRightIcon(R.mipmap.icon_share);
                    setRightOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The thumbnail is a fixed app image; url, title and content come from
                            // the page.
                            UMImage thumb = new UMImage(mActivity, R.mipmap.share_thumb);
                            UMWeb web = new UMWeb(url);
                            web.setTitle(title);//标题
                            web.setThumb(thumb);  //缩略图
                            web.setDescription(content);//描述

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


    public void setRightLayoutVisiable(boolean visiable) {
        mRightLayout.setVisibility(visiable ? View.VISIBLE : View.GONE);
    }

    public void setRightIcon(int iconRes) {
        // Negative ids are ignored.
        if (iconRes >= 0) {
            mIvRight.setImageResource(iconRes);
        }
    }

    @JavascriptInterface
    public void isTranslucentTitle(String isTranslucentTitle) {
        // Does nothing in the fragment, so it checks no origin.
        Log.i("xzAgoraEngine", "isTranslucentTitle invoked, do nothing in fragment");
    }

    @JavascriptInterface
    public void displayShare() {
        if (!mAppPage) {
            return;
        }
        // Hides the right button; its listener and mOnRightClick stay as they were.
        displayShare(false, "", "", "");
    }

    @JavascriptInterface
    public void setRightButton(final String label) {
        // Blank labels and calls from foreign pages are ignored.
        if (mAppPage && !TimeUtils.isBlank(label)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any accepted label shows the right button with whatever icon and listener it
                    // already had; only the one label compared below changes more.
                    setRightLayoutVisiable(true);
                    if ("个人中心".equals(label)) {
                        ((MainActivity) mActivity).setBottomBarVisiable(true);
                        mLeftLayout.setVisibility(View.INVISIBLE);
                        setRightOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Loads the edit route into this same web view rather than a new
                                // screen.
                                mWv.loadUrl(ApiConfig.baseUrl+"#/p-edit-information");
                            }
                        });
                        // Always true here, since setRightOnClickListener has just set it.
                        if (mOnRightClick) {
                            mRightLayout.setVisibility(View.VISIBLE);
                            setRightIcon(R.mipmap.icon_edit);
                        }
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void jumpToNewWeb(String weburl) {
        Log.i("recevie: ", weburl);
        // The url is logged before any check. Only hash routes starting with "#/" from the app's
        // own pages are opened, each as ApiConfig.baseUrl plus the route in a new web view screen.
        if (mAppPage && weburl.startsWith("#/")) {
            WebViewLauncher.openWebView(mActivity,ApiConfig.baseUrl+weburl);
        }
    }
}
