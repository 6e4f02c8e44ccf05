package com.zenvetia.patient.ui.web;

import android.content.Intent;
import android.webkit.WebView;

import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.R;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** What the web-page tests share: a signed-in tab or page, its bridge object and a page's call into it. */
public abstract class WebTestBase extends AppTestBase {

    /** Signs in, opens MainActivity and taps tab TAB (1 diagnosis, 3 personal); its web view goes to WEBVIEW[0]. */
    protected MainActivity openTab(int tab, WebView[] webView) throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView[0] = (tab == 1 ? main.mMessageFragment : main.mMoreFragment).getView().findViewById(R.id.webview);
        // pages load: the web view client hears onPageStarted / onPageFinished
        shadowOf(webView[0]).performSuccessfulPageLoadClientCallbacks();
        main.mBottomBar.getChildAt(tab).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Opens a web page as WebViewLauncher.openWebView does; the web view client hears it start. */
    protected static CommonWebViewActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity.class).putExtra("url", url);
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
        shadowOf(page.mWv).getWebViewClient().onPageStarted(page.mWv, url, null);
        return page;
    }

    /** The object the app added to WEBVIEW as "_myAppBridge". */
    protected static Object bridge(WebView webView) {
        return shadowOf(webView).getJavascriptInterface("_myAppBridge");
    }

    /** A page's script calling into the bridge. */
    protected interface PageCall {
        void call() throws Exception;
    }

    /** Makes a page's call into the bridge on a bridge thread of its own, as a WebView does, then lets the UI thread run. */
    protected static void fromPage(PageCall call) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                call.call();
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        t.start();
        t.join(10000);
        if (failure[0] != null) {
            throw new AssertionError("bridge call failed", failure[0]);
        }
        ShadowLooper.idleMainLooper();
    }
}
