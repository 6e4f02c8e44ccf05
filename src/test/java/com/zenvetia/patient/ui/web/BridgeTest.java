/*
 * Robolectric tests of the methods a web page calls on its native bridge. Each test opens a page
 * through WebTestBase's openPage, or a main-screen tab through openTab, gets the bridge object for
 * that WebView and calls bridge methods inside fromPage. It then checks the title bar, right
 * button, bottom bar, started intents, toasts and the server's request log. Two tests first
 * navigate the WebView to another origin and check that bridge calls then change nothing, so every
 * check is tied to the origin of the loaded page.
 */
package com.zenvetia.patient.ui.web;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.zenvetia.patient.R;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AgoraStatusEnum;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.ChatActivity;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.base.BaseWebViewActivity;
import com.zenvetia.patient.ui.activity.base.CommonWebViewActivity;
import com.zenvetia.patient.ui.fragment.base.CommonWebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends WebTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pageSetsTheTitleBarAndQuizResultButtonAndCloses() throws Exception {
        signIn();
        // Routes are hash fragments appended to the base URL.
        CommonWebViewActivity page = openPage(ApiConfig.baseUrl + "#/m-test-all-title");
        BaseWebViewActivity b = (BaseWebViewActivity) bridge(page.mWv);
        View bar = page.getWindow().getDecorView();
        fromPage(() -> b.reportRouteInfo("m-test-all-title", "心理测验"));
        assertEquals("心理测验", text(bar, R.id.tv_top_bar_title));
        // The flag "1" makes the top bar's background transparent.
        fromPage(() -> b.isTranslucentTitle("1"));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) page.findViewById(R.id.topbar).getBackground()).getColor());

        fromPage(() -> b.setRightButton("测验结果"));
        assertEquals("测验结果", text(bar, R.id.tv_right));
        // With the 测验结果 label, the right button opens the #/m-result-all route in a new page.
        page.findViewById(R.id.layout_right).performClick();
        assertEquals(ApiConfig.baseUrl + "#/m-result-all", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        fromPage(b::closeWebView);
        assertTrue(page.isFinishing());
    }

    @Test
    public void shareTitleGainsTheDoctorsNameAndEachPlatformAnswersThroughUmeng() throws Exception {
        signIn();
        String link = ApiConfig.baseUrl + "#/d-introduce/20001/0";
        CommonWebViewActivity page = openPage(link);
        BaseWebViewActivity b = (BaseWebViewActivity) bridge(page.mWv);
        // The link goes in URL-encoded; the last argument is the doctor id whose name, looked up
        // for 20001, is appended to the share title after a dash.
        fromPage(() -> b.showShare(URLEncoder.encode(link, "utf-8"), "推荐医生", "擅长睡眠障碍", "20001"));
        ImageView icon = page.findViewById(R.id.iv_right);
        // The share icon is set asynchronously, so the test waits for it before checking its
        // resource.
        waitUntil(() -> icon.getDrawable() != null);
        assertEquals(R.mipmap.icon_share, shadowOf(icon.getDrawable()).getCreatedFromResId());
        String[] platforms = {"WEIXIN", "WEIXIN_CIRCLE", "QQ"};
        int[] buttons = {R.id.tv_wechat, R.id.tv_wechat_moment, R.id.tv_qq};
        for (int i = 0; i < 3; i++) {
            // Clearing lastMedia each round shows that this click, not an earlier one, built the
            // share.
            ShareAction.lastMedia = null;
            page.findViewById(R.id.layout_right).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("推荐医生—王建国", ShareAction.lastMedia.getTitle());
            // Each platform answers with a failure toast that names it.
            assertEquals("分享失败," + platforms[i] + " is not installed", ShadowToast.getTextOfLatestToast());
        }
        // displayShare hides the right button.
        fromPage(b::displayShare);
        assertEquals(View.GONE, page.findViewById(R.id.layout_right).getVisibility());
    }

    @Test
    public void openConsultOpensTheChatWithThatDoctor() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // openConsult needs signalling online, so the home screen is opened and its login awaited
        // first.
        waitUntil(() -> AgoraEngine.signalStatus == AgoraStatusEnum.ON_LINE);
        CommonWebViewActivity page = openPage(ApiConfig.baseUrl + "#/d-introduce/20002/0");
        BaseWebViewActivity b = (BaseWebViewActivity) bridge(page.mWv);
        fromPage(() -> b.openConsult("20002"));
        Intent[] chat = new Intent[1];
        waitUntil(() -> (chat[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals("陈静", chat[0].getStringExtra("name"));
        // After starting the chat, the profile page finishes itself.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPageFromAnotherOriginCannotPayOrCloseThePage() throws Exception {
        signIn();
        CommonWebViewActivity page = openPage(ApiConfig.baseUrl + "#/p-pay/3001");
        BaseWebViewActivity b = (BaseWebViewActivity) bridge(page.mWv);
        // The first page load completes before the WebView is sent to another origin; after that
        // the pay and close calls must neither finish the page nor reach the order endpoint.
        shadowOf(page.mWv).performSuccessfulPageLoadClientCallbacks();
        page.mWv.loadUrl("https://elsewhere.example/pay");
        ShadowLooper.idleMainLooper();
        fromPage(() -> {
            b.getOrderForAliPay("3001");
            b.closeWebView();
        });
        assertFalse(page.isFinishing());
        assertFalse(server.requestLog().contains("POST /api/order/getOrderForAlipay.html"));
    }

    @Test
    public void tabPageSetsTitleAndBottomBarOpensOnlyHashRoutesAndIgnoresOtherOrigins() throws Exception {
        WebView[] wv = new WebView[1];
        // openTab(1, wv) returns the main screen and puts the tab's WebView in wv[0].
        MainActivity main = openTab(1, wv);
        CommonWebViewFragment b = (CommonWebViewFragment) bridge(wv[0]);
        View root = main.mMessageFragment.getView();
        fromPage(() -> b.reportRouteInfo("p-message-diagnose", "诊断"));
        assertEquals("诊断", text(root, R.id.tv_top_bar_title));
        assertEquals(View.VISIBLE, main.mBottomBar.getVisibility());
        // The diagnose route kept the bottom bar visible; after two history entries are pushed,
        // reporting the detail route hides it.
        shadowOf(wv[0]).pushEntryToHistory(ApiConfig.baseUrl + "#/p-message-diagnose");
        shadowOf(wv[0]).pushEntryToHistory(ApiConfig.baseUrl + "#/p-message-detail/1");
        fromPage(() -> b.reportRouteInfo("p-message-detail", "详情"));
        assertEquals(View.GONE, main.mBottomBar.getVisibility());

        // A full URL from another origin opens nothing, while a relative hash route opens at the
        // base URL.
        fromPage(() -> b.jumpToNewWeb("https://elsewhere.example/#/x"));
        assertNull(shadowOf(main).getNextStartedActivity());
        fromPage(() -> b.jumpToNewWeb("#/p-doctor-list"));
        assertEquals(ApiConfig.baseUrl + "#/p-doctor-list", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        // Once the tab is on another origin, both calls are ignored: the title stays 详情 and no
        // page starts.
        wv[0].loadUrl("https://elsewhere.example/page");
        ShadowLooper.idleMainLooper();
        fromPage(() -> {
            b.reportRouteInfo("x", "别处");
            b.jumpToNewWeb("#/p-doctor-list");
        });
        assertEquals("详情", text(root, R.id.tv_top_bar_title));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void personalCentreLabelOnATabOpensTheEditPage() throws Exception {
        WebView[] wv = new WebView[1];
        MainActivity main = openTab(1, wv);
        CommonWebViewFragment b = (CommonWebViewFragment) bridge(wv[0]);
        // The 个人中心 label shows the edit icon, and its click loads the edit route in the same
        // WebView instead of starting a page.
        fromPage(() -> b.setRightButton("个人中心"));
        View root = main.mMessageFragment.getView();
        ImageView icon = root.findViewById(R.id.iv_right);
        assertEquals(R.mipmap.icon_edit, shadowOf(icon.getDrawable()).getCreatedFromResId());
        root.findViewById(R.id.layout_right).performClick();
        assertEquals(ApiConfig.baseUrl + "#/p-edit-information", shadowOf(wv[0]).getLastLoadedUrl());
    }
}
