/*
 * Receives callbacks from the WeChat Open SDK: onCreate passes the launching intent to the shared
 * API object, which calls back onReq or onResp. onResp closes the activity on errors and on
 * transactions beginning with "webpage". When the response carries the expected state, it forwards
 * a login code to ThirdLoginModule under "wechatlogin" and closes the activity.
 */
package com.dalretro.wxapi;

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
    private static final String APP_ID ="YOUR_WECHAT_APP_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resp);

        MainApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG,"req");
    }

   @Override
   public void onResp(BaseResp resp) {
       Log.d(TAG,""+resp);
        if( resp.errCode != BaseResp.ErrCode.ERR_OK ){
            finish();
        }
        else if( resp.transaction != null ){
            String transaction = resp.transaction ;
            // Only the first seven characters are compared, so any transaction starting with
            // "webpage" matches.
            if( transaction.substring(0,7).equals("webpage") )
            {
                finish();
            }
        }
        else {
            //下面判断是否为登陆回调
            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
            // Comparing from the constant side keeps a null state from throwing; only this state
            // is treated as a login reply.
            if( "com.dalretro.wechat".equals(sendResp.state )) {
                ThirdLoginModule.sendTransmission("wechatlogin", sendResp.code);
                this.finish();
            }
        }

   }
}
