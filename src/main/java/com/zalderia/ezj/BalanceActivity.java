/*
 * Lets the account top up or withdraw its balance, depending on MyApp.UserType. It shows the
 * cached MyApp.balance and never fetches it on open. onCreate fixes isCash once, and the single
 * button then calls either recharge or cash. Both check the amount and pass it to post. post
 * disables the button until Volley answers, and on code "0" writes the returned balance into the
 * shared MyApp.balance, so other screens that read that field see the new value.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;

/**
 * @description 余额：用户充值，服务商提现
 */
public class BalanceActivity extends Activity {
	private TextView balanceTextView;
	private EditText priceEditText;// 充值金额
	private EditText aliacEditText;// 提现支付宝账号
	private EditText cashEditText;// 提现金额
	private RadioGroup payGroup;
	private Button button;
	private RequestQueue mQueue;
	private boolean isCash;// 服务商：提现

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BalanceActivity.this.finish();
			}
		});
		balanceTextView = (TextView) findViewById(R.id.balance_text);
		balanceTextView.setText(MyApp.balance);
		priceEditText = (EditText) findViewById(R.id.balance_price_edit);
		payGroup = (RadioGroup) findViewById(R.id.balance_pay_type);
		aliacEditText = (EditText) findViewById(R.id.cash_aliac_edit);
		cashEditText = (EditText) findViewById(R.id.cash_price_text);
		button = (Button) findViewById(R.id.balance_btn);
		// Type "2" hides the recharge amount and pay-type choice and shows the withdrawal layout,
		// prefilled with MyApp.alipay and MyApp.UserName; isCash then routes every button press to
		// cash().
		isCash = MyApp.UserType.equals("2");
		if (isCash) {
			priceEditText.setVisibility(View.GONE);
			payGroup.setVisibility(View.GONE);
			findViewById(R.id.cash_layout).setVisibility(View.VISIBLE);
			aliacEditText.setText(MyApp.alipay);
			((TextView) findViewById(R.id.cash_aliname_text))
					.setText(MyApp.UserName);
			button.setText("提   现");
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCash) {
					cash();
				} else {
					recharge();
				}
			}
		});
	}

	/**
	 * Trims and parses, turning any unparsable text into 0 so the callers' "<= 0" checks reject
	 * it: "12.5 " gives 12.5, while "" and "abc" give 0.
	 */
	private double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 用户充值
	 */
	private void recharge() {
		String amount = priceEditText.getText().toString().trim();
		// Only the parsed value is checked; the trimmed text itself is sent as amount, so "010"
		// passes as 10 but goes out as "010".
		if (toDouble(amount) <= 0) {
			Toast.makeText(this, "请输入充值金额", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", MyApp.UserID);
		params.put("amount", amount);
		// Only the WeChat radio maps to "wechat"; any other checked id, including -1 when nothing
		// is checked, sends "ali".
		params.put("payType", payGroup.getCheckedRadioButtonId()
				== R.id.balance_wechat_radio ? "wechat" : "ali");
		post("api/user/recharge.do", params, "充值成功", "充值未完成");
	}

	/**
	 * 服务商提现
	 */
	private void cash() {
		String amount = cashEditText.getText().toString().trim();
		if (toDouble(amount) <= 0) {
			Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
			return;
		}
		// Compares against the cached MyApp.balance string; if that does not parse it counts as 0,
		// so every positive amount is refused as over balance.
		if (toDouble(amount) > toDouble(MyApp.balance)) {
			Toast.makeText(this, "余额不足", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", MyApp.UserID);
		params.put("alipay", aliacEditText.getText().toString().trim());
		params.put("amount", amount);
		post("api/user/cash.do", params, "提现成功", "提现失败");
	}

	/**
	 * code 为 "0" 时用返回的 data.balance 更新余额，否则余额不变
	 */
	private void post(String path, Map<String, String> params,
			final String okMsg, final String failMsg) {
		// Blocks a second submit while a request is pending; both the success and the error
		// listener turn the button back on.
		button.setEnabled(false);
		mQueue = MyApp.getQueue(this);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(MyApp.serverUrl
				+ path, new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						button.setEnabled(true);
						// optString gives "" when code is missing, so a reply without it takes the
						// failure branch and shows failMsg.
						if (obj.optString("code").equals("0")) {
							JSONObject d = obj.optJSONObject("data");
							// A successful reply without data.balance leaves both MyApp.balance
							// and the shown value as they were.
							if (d != null && d.has("balance")) {
								MyApp.balance = d.optString("balance");
								balanceTextView.setText(MyApp.balance);
							}
							// Both amount fields are cleared because only one of them is visible
							// in either mode.
							priceEditText.setText("");
							cashEditText.setText("");
							Toast.makeText(BalanceActivity.this, okMsg,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(BalanceActivity.this, failMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						button.setEnabled(true);
						Toast.makeText(BalanceActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jsonRequest);
	}
}
