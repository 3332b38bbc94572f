/*
 * Shows an order received as the JSON string extra "data" and pays it through api/order/pay.do.
 * payType follows the radio group, and orderNum comes from the parsed order. Each press disables
 * the pay button; any failed or refused payment turns it back on. On code "0" the same data string
 * is passed on unchanged to PayFinishActivity and this screen closes.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.utils.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 订单付款：余额、支付宝、微信
 */
public class UserPayActivity extends Activity {
	/**
	 * Defaults to "{}", so without the extra the parse succeeds, every field shows empty and
	 * orderNum stays "".
	 */
	private String data = "{}";// 订单 JSON，付款成功后交给 PayFinishActivity
	private String orderNum = "";
	private String payType = "yue";// yue：余额，ali：支付宝，wechat：微信
	private Button payButton;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_pay);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPayActivity.this.finish();
			}
		});
		if (getIntent().hasExtra("data")) {
			data = getIntent().getStringExtra("data");
		}
		// If data is not valid JSON the exception is only printed; nothing is filled and orderNum
		// stays "", yet the pay button still sends a request.
		try {
			showOrder(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RadioGroup group = (RadioGroup) findViewById(R.id.pay_type);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.pay_ali_radio) {
					payType = "ali";
				} else if (checkedId == R.id.pay_wechat_radio) {
					payType = "wechat";
				} else {
					payType = "yue";
				}
			}
		});
		payButton = (Button) findViewById(R.id.pay_post_btn);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payButton.setEnabled(false);
				pay();
			}
		});
	}

	private void showOrder(JSONObject json) {
		orderNum = json.optString("orderNum");
		ImageView ico = (ImageView) findViewById(R.id.pay_ico_image);
		// The icon is looked up by name: serviceTypeId "3" looks for drawable "ico3".
		// getIdentifier returns 0 when no such drawable exists.
		ico.setImageResource(getResources().getIdentifier(
				"ico" + json.optString("serviceTypeId"), "drawable",
				getPackageName()));
		setText(R.id.pay_servicename_text, json.optString("serviceTypeName"));
		setText(R.id.pay_price_text, json.optString("price") + " 元");
		setText(R.id.pay_no_text, orderNum);
		setText(R.id.pay_time_text, json.optString("time"));
		setText(R.id.pay_valid_text, json.optString("orderTimed") + "天");
		setText(R.id.pay_name_text, json.optString("contactPerson"));
		setText(R.id.pay_tel_text, json.optString("tel"));
		setText(R.id.pay_add_text, json.optString("addr"));
		setText(R.id.pay_message_text, json.optString("message"));
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * 付款请求
	 */
	private void pay() {
		// Keeps the method actually sent, so the failure message below matches it even if the
		// radio changes while the request is pending.
		final String type = payType;
		mQueue = MyApp.getQueue(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderNum", orderNum);
		params.put("userId", MyApp.UserID);
		params.put("payType", type);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(MyApp.serverUrl
				+ "api/order/pay.do", new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						// On success, a returned balance (as after a balance payment) updates the
						// shared MyApp.balance before moving on. The button stays disabled because
						// this screen finishes.
						if (obj.optString("code").equals("0")) {
							JSONObject d = obj.optJSONObject("data");
							if (d != null && d.has("balance")) {
								MyApp.balance = d.optString("balance");
							}
							Intent intent = new Intent(UserPayActivity.this,
									PayFinishActivity.class);
							intent.putExtra("data", data);
							startActivity(intent);
							UserPayActivity.this.finish();
							return;
						}
						String msg = "支付未完成";
						// For balance payments the server's msg is shown, with "" or the literal
						// "null" replaced by 余额不足; Alipay and WeChat failures always show 支付未完成.
						if (type.equals("yue")) {
							msg = obj.optString("msg", "");
							if (msg.equals("") || msg.equals("null")) {
								msg = "余额不足";
							}
						}
						Toast.makeText(UserPayActivity.this, msg,
								Toast.LENGTH_SHORT).show();
						payButton.setEnabled(true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserPayActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
						payButton.setEnabled(true);
					}
				});
		mQueue.add(jsonRequest);
	}
}
