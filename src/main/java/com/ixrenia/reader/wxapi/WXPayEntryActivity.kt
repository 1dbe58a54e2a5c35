package com.ixrenia.reader.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ixrenia.reader.config.Config
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat opens this activity with the pay result. The result is handed on to PayPlugin's receiver
 * as a "PAY_BY_WX_ACTION" broadcast with the errCode, to this app only.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Config.WX_APP_ID)
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls see the newest result, not the intent that created the activity.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are ignored; only responses are handled.
     */
    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        // A response of any other type leaves the activity open.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // setPackage keeps the broadcast inside this app, so other apps never receive the
            // errCode.
            sendBroadcast(Intent("PAY_BY_WX_ACTION").putExtra("errCode", resp.errCode).setPackage(packageName))
            finish()
        }
    }
}
