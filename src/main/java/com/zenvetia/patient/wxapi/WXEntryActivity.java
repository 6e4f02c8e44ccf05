/*
 * Receives WeChat callbacks. onCreate and onNewIntent hand each incoming intent to an IWXAPI built
 * with APP_ID, which then calls onReq or onResp on this activity. Requests get no handling.
 * Payment responses show a toast, either reporting success or asking the user to retry.
 */
package com.zenvetia.patient.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.L;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity implements IWXAPIEventHandler {

    //    微信开发平台应用id
    public static String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI wxApi;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The false argument turns off the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // Failures while handling the launch intent are printed and swallowed, so onCreate still
        // completes.
        try {
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

        // Every request type reaches default and returns.
        switch (req.getType()) {
            default:
                return;
        }

    }

    @Override
    public void onResp(BaseResp baseResp) {
        L.i("微信支付回调>>resp>>" + baseResp.errCode);
        // Only payment responses show a toast. Every other response type is just logged above.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {//支付结果回调
            // Any code but ERR_OK shows the retry message.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "支付失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
