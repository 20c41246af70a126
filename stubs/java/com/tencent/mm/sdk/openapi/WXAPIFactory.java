/*
 * Stand-in for the WeChat SDK's WXAPIFactory: no WeChat here. handleIntent() answers every intent
 * with a payment response (type ConstantsAPI.COMMAND_PAY_BY_WX) whose errCode is -2 (user cancelled),
 * or 0 (paid) once a test has called setPaidForTest(true).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    private static volatile boolean paid = false;

    /** Only tests call this. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return ConstantsAPI.COMMAND_PAY_BY_WX;
                    }
                };
                resp.errCode = paid ? 0 : -2;
                handler.onResp(resp);
                return true;
            }
        };
    }
}
