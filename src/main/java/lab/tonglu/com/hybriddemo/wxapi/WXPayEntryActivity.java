/*
 * Receives WeChat Pay results: the activity passes its launch intent, and any later one, to the
 * WeChat API, which calls back onResp. A successful pay response triggers a server call to mark
 * the stored order as paid, and on business success BaseActivity opens at the callback URL.
 * Failures show a toast, and the activity finishes once a pay result is handled.
 */
package lab.tonglu.com.hybriddemo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import lab.tonglu.com.hybriddemo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements
	IWXAPIEventHandler {
	
	/**
	 * Created in onCreate; onNewIntent relies on it already existing.
	 */
	private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Makes later getIntent() calls return this intent instead of the original launch intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXPayEntry", "onPayFinish, errCode = " + resp.errCode);
		Log.d("WXPayEntry", "openId = " + resp.openId + " ; transaction = " + resp.transaction);
		
		// Only payment responses are handled; other response types leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// An errCode of 0 is success; any other code ends here with a failure toast.
			if (resp.errCode == 0) {
				// The client result is not taken as final: the order is confirmed with the server
				// before success is shown.
				UpdateOrderDataToService();
			} else {
				Toast.makeText(WXPayEntryActivity.this, "微信支付失败！", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	
	/** 查询服务器，更新订单支付结果 */
	private void UpdateOrderDataToService() {
		
		String subUrl = "FMainOrderInfo/OrderWechatPaid";
		// Adds the user id and the order id kept in AppInfo to the common request parameters.
		Map<String, Object> params = AppInfo.getCommonParams();
		String userId = MyApplication.getInstance().getSpUtil().getUserId();
		params.put("UserId", userId);
		params.put("MainOrderId", AppInfo.orderId);
				
		NetManager.Instance().JSONRequestData(WXPayEntryActivity.this, subUrl, params, new NetManager.ResultCallback() {
			
			@Override
			public void resultData(String jsonStr) {
				
				// A null body is treated as a failed update, and a toast asks the user to contact
				// support.
				if (jsonStr != null) {
					
					try {
						// A body lacking IsBizSuccess or BizErrorMsg throws JSONException, which
						// is only printed; the activity still finishes below.
						JSONObject result = new JSONObject(jsonStr);
						boolean isBizSuccess = result.getBoolean("IsBizSuccess");
		
						if (isBizSuccess) {
							Toast.makeText(WXPayEntryActivity.this, "微信支付成功！", Toast.LENGTH_SHORT).show();
							
							Intent intent = new Intent();
							intent.putExtra("url", AppInfo.callbackUrl);
							intent.setClass(WXPayEntryActivity.this, BaseActivity.class);
							startActivityForResult(intent, 2);
						} else {
							Toast.makeText(WXPayEntryActivity.this, result.getString("BizErrorMsg"), Toast.LENGTH_SHORT).show();
							System.out.println(result.getString("BizErrorMsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else {
					Toast.makeText(WXPayEntryActivity.this, "更新支付结果失败，请联系客服！", Toast.LENGTH_SHORT).show();
				}
				
				// Runs on every outcome of the server call, whether it succeeded, failed or could
				// not be parsed.
				finish();
			}
		});
	}
}
