/*
 * Receives WeChat SDK callbacks. onCreate hands the launching intent to the shared wxApi, which
 * then calls back onReq or onResp. onResp closes the activity on an error or on a transaction
 * starting with "webpage". An authorization response with the expected state passes its code to
 * ThirdLoginModule under "wechatlogin" and then closes.
 */
package com.dalretro.jd.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.reactModule.ThirdLoginModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resp);

        // MainApplication.wxApi must already be set when WeChat launches this activity.
        MainApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "req");

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "resp");

        if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
        } else if (baseResp.transaction != null) {
            if (baseResp.transaction.substring(0, 7).equals("webpage")) {
                finish();
            }
        } else {
            //微信授权登录返回的信息
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;

            // Only a response carrying this exact state forwards its code and finishes; any other
            // state leaves the activity open.
            if ("com.dalretro.jd.wechat".equals(authResp.state)) {
                ThirdLoginModule.sendTransmission("wechatlogin", authResp.code);
                finish();
            }
        }
    }
}
