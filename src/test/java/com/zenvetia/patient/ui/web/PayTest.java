/*
 * Drives a pay page's bridge calls and the WeChat callback screen, then checks what each one
 * shows: a toast, the test server's request log, or the order string handed to PayTask. Each
 * bridge call goes through fromPage, which runs it on its own thread and returns once the main
 * looper has idled.
 */
package com.zenvetia.patient.ui.web;

import android.content.Intent;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.ui.activity.base.BaseWebViewActivity;
import com.zenvetia.patient.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends WebTestBase {

    @Test
    public void weChatPayFetchesTheOrderAndSaysWeChatIsNotInstalled() throws Exception {
        signIn();
        // The object registered as the page's bridge is the activity itself, so it casts to
        // BaseWebViewActivity.
        BaseWebViewActivity b = (BaseWebViewActivity) bridge(openPage(ApiConfig.baseUrl + "#/p-pay/3001").mWv);
        fromPage(() -> b.getOrderForWx("3001"));
        waitUntil(() -> "未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
        // The order is still fetched from the server even though WeChat is missing.
        assertTrue(server.requestLog().contains("POST /api/order/getOrderForWx.html"));
    }

    @Test
    public void aliPayHandsTheFetchedOrderToThePayClient() throws Exception {
        signIn();
        // PayTask.orders is static and outlives a test, so it is emptied before this test's order
        // can be added.
        PayTask.orders.clear();
        BaseWebViewActivity b = (BaseWebViewActivity) bridge(openPage(ApiConfig.baseUrl + "#/p-pay/3001").mWv);
        fromPage(() -> b.getOrderForAliPay("3001"));
        waitUntil(() -> !PayTask.orders.isEmpty());
        // The URL-encoded order must carry out_trade_no 3001, and a failure prints the whole
        // order.
        assertTrue(PayTask.orders.get(0), PayTask.orders.get(0).contains("out_trade_no%22%3A%223001%22"));
    }

    @Test
    public void weChatPayResultIsToasted() throws Exception {
        // what WeChat sends back to the app's callback screen after the user leaves the payment
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + WXEntryActivity.APP_ID;
        int sdkVersion = 0x27000D41;
        Intent intent = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType());
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        // The user cancel set above still shows the payment-failed toast.
        assertEquals("支付失败，请重试", ShadowToast.getTextOfLatestToast());
    }
}
