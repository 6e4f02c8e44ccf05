/*
 * Checks that pages and the web tabs load their URLs with the signed-in session cookie. It also
 * checks that the title bar's back button steps through page history before it closes the page,
 * and that the personal tab loads only once it is first shown.
 */
package com.zenvetia.patient.ui.web;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends WebTestBase {

    /** The web view's cookie store holds this sign-in's session for URL. */
    private static void assertSessionCookie(String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        // The cookie store gives back name=value, while the saved session may carry more. For
        // JSESSIONID=abc; Domain=.example.org the store holds JSESSIONID=abc, which is a prefix of
        // it.
        assertTrue(cookie, cookie.startsWith("JSESSIONID=") && AppContext.sessionId.startsWith(cookie));
    }

    @Test
    public void pageLoadsWithTheSessionCookieAndBackStepsBackThenCloses() throws Exception {
        signIn();
        String url = ApiConfig.baseUrl + "#/d-introduce/20001/0";
        CommonWebViewActivity page = openPage(url);
        ShadowWebView web = shadowOf(page.mWv);
        assertEquals(url, web.getLastLoadedUrl());
        assertSessionCookie(url);

        web.pushEntryToHistory(url);
        // Two history entries let the first back tap step back instead of closing the page.
        web.pushEntryToHistory(ApiConfig.baseUrl + "#/d-comments/20001");
        page.findViewById(R.id.layout_left).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // With one step already taken back, the second tap finishes the page.
        page.findViewById(R.id.layout_left).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void diagnosisAndPersonalTabsLoadTheirPagesWhenFirstShown() throws Exception {
        WebView[] diagnosis = new WebView[1];
        MainActivity main = openTab(1, diagnosis);
        String url = ApiConfig.baseUrl + "#/p-message-diagnose";
        assertEquals(url, shadowOf(diagnosis[0]).getLastLoadedUrl());
        assertSessionCookie(url);

        WebView personal = main.mMoreFragment.getView().findViewById(R.id.webview);
        // The tab has not been shown yet, so nothing has loaded.
        assertNull(shadowOf(personal).getLastLoadedUrl());
        main.mBottomBar.getChildAt(3).performClick();
        // Idles the main looper so the work the tab click posted runs before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(ApiConfig.baseUrl + "#/p-information", shadowOf(personal).getLastLoadedUrl());
    }
}
