/*
 * Shows a payment receipt by parsing the JSON string passed in the "data" extra and writing its
 * fields into labelled text views, with an icon drawable chosen by service type. The close button
 * only finishes the screen.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 付款成功界面
 */
public class PayFinishActivity extends Activity {

	private Button closeButton;
	private ImageView ico;
	private TextView nameTextView, noTextView, timeTextView, vTextView,
			conTextView, telTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_finish);
		ico = (ImageView) findViewById(R.id.pf_ico_image);
		nameTextView = (TextView) findViewById(R.id.pf_service_text);
		noTextView = (TextView) findViewById(R.id.pf_no_text);
		timeTextView = (TextView) findViewById(R.id.pf_time_text);
		vTextView = (TextView) findViewById(R.id.pf_valid_text);
		conTextView = (TextView) findViewById(R.id.pf_con_text);
		telTextView = (TextView) findViewById(R.id.pf_tel_text);
		Intent intent = getIntent();
		if (intent.hasExtra("data")) {
			try {
				JSONObject json = new JSONObject(intent.getStringExtra("data"));
				// The drawable is looked up by name, so serviceTypeId 3 resolves "ico3"; a name
				// with no matching drawable gives id 0.
				ico.setImageResource(getResources().getIdentifier(
						"ico" + json.getString("serviceTypeId"), "drawable",
						getPackageName()));
				noTextView.setText("订单号：" + json.getString("orderNum"));
				timeTextView.setText("下单日期" + json.getString("time"));
				conTextView.setText("联系人：" + json.getString("contactPerson"));
				nameTextView.setText(json.getString("serviceTypeName"));
				// orderTimed is shown as a number of days.
				vTextView.setText("有效期：" + json.getString("orderTimed") + "天");
				telTextView.setText("联系电话：" + json.getString("tel"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		closeButton = (Button) findViewById(R.id.pf_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PayFinishActivity.this.finish();
			}
		});
	}
}
