/*
 * Lets a user recover a password in two steps over HTTP. The phone button checks the number, asks
 * the server to send a verification code, and locks itself behind a 30-second countdown. The code
 * button sends the phone number and the entered code to reset the password. Both buttons go
 * through post(flag), which builds the URL from the current text of both fields, so the phone
 * field must still hold the number when the code is submitted. The shared handler and runnable
 * drive the countdown, and onDestroy removes any pending tick.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class PSWActivity extends Activity {

	private EditText iphoneEdit, vsmsEdit;
	private Button phoneButton, smsButton;
	private RequestQueue mQueue;
	/**
	 * Seconds counted in the current countdown; it goes back to 0 once it passes 30, so the next
	 * send starts over.
	 */
	int time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psw);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PSWActivity.this.finish();
			}
		});
		iphoneEdit = (EditText) findViewById(R.id.psw_phone_edit);
		vsmsEdit = (EditText) findViewById(R.id.psw_vsms_edit);
		phoneButton = (Button) findViewById(R.id.psw_phone_btn);
		smsButton = (Button) findViewById(R.id.psw_vsms_btn);

		phoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tools.isMobileNO(iphoneEdit.getText().toString().trim())) {
					post(1);
					// Disabled before the countdown starts, so a second tap cannot queue another
					// send and a second runnable while one is running.
					phoneButton.setEnabled(false);
					runnable = new Runnable() {

						@Override
						public void run() {
							time++;
							phoneButton.setText("发送中(" + time + ")");
							// The first tick runs a second after the tap and sets time to 1, so
							// the button unlocks on tick 31, about 31 seconds later.
							if (time > 30) {
								time = 0;
								phoneButton.setEnabled(true);
								phoneButton.setText("再次发送");
								handler.removeCallbacks(runnable);
							} else {
								// The runnable reposts itself each second; the countdown ends only
								// when it stops reposting, and the removeCallbacks above just
								// clears anything still queued.
								handler.postDelayed(this, 1000);
							}
							System.out.println(time);
						}
					};
					handler.postDelayed(runnable, 1000);
					
				} else {
					Toast.makeText(PSWActivity.this, "手机号码不正确", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		smsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a non-blank code triggers the reset; a blank one is ignored with no
				// message.
				if (!vsmsEdit.getText().toString().trim().equals("")) {
					post(0);
				}
			}
		});
	}

	Handler handler = new Handler();
	Runnable runnable;

	@Override
	protected void onDestroy() {
		// Drops the pending countdown tick so it does not touch the button after the activity is
		// gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void post(final int flag) {
		mQueue = MyApp.getQueue(this);
		String url = "";
		// flag 1 asks for a code for the phone number; any other value asks for a reset, with
		// phone and code joined by a comma in the path, so phone P and code C give
		// ".../api/user/mmzh/P,C.do".
		if (flag == 1) {
			url = MyApp.serverUrl + "api/user/sendCode/"
					+ iphoneEdit.getText().toString().trim() + ".do";
		} else {
			url = MyApp.serverUrl + "api/user/mmzh/"
					+ iphoneEdit.getText().toString().trim() + ","
					+ vsmsEdit.getText().toString().trim() + ".do";
		}

		System.out.println(url);
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println(response);
						// A bare "true" body falls through with no feedback; every other body must
						// parse as JSON.
						if (response.equals("true")) {

						} else {
							try {
								JSONObject json = new JSONObject(response);
								// get returns the raw value, so this matches only when code is the
								// string "0". A successful code request shows nothing, because the
								// countdown already shows progress.
								if (json.get("code").equals("0")) {
									if (flag == 0) {
										Toast.makeText(PSWActivity.this,
												"新密码已经发送至手机",
												Toast.LENGTH_SHORT).show();
										finish();
									}

								} else {
									if (flag == 1) {
										LinearLayout alertLayout = (LinearLayout) LayoutInflater
												.from(PSWActivity.this)
												.inflate(R.layout.alert_dialog,
														null);
										final Dialog dialog = new AlertDialog.Builder(
												PSWActivity.this).create();
										dialog.setCancelable(false);
										// The custom layout is set after show() because an
										// AlertDialog builds its own content when first shown,
										// which would replace a view set earlier. The dialog can't
										// be cancelled, so only the OK button closes it.
										dialog.show();
										dialog.getWindow().setContentView(
												alertLayout);
							((TextView) alertLayout.findViewById(R.id.dialog_text))
													.setText("账号不存在");
										Button btnOK = (Button) alertLayout
												.findViewById(R.id.dialog_ok);
										btnOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
									} else {

										LinearLayout alertLayout = (LinearLayout) LayoutInflater
												.from(PSWActivity.this)
												.inflate(R.layout.alert_dialog,
														null);
										final Dialog dialog = new AlertDialog.Builder(
												PSWActivity.this).create();
										dialog.setCancelable(false);
										dialog.show();
										dialog.getWindow().setContentView(
												alertLayout);
								((TextView) alertLayout.findViewById(R.id.dialog_text))
										.setText("重置失败");
										Button btnOK = (Button) alertLayout
												.findViewById(R.id.dialog_ok);
										btnOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
									}
								}
							} catch (JSONException e) {
								// Reached when the body is neither "true" nor JSON with a code
								// field.
								e.printStackTrace();
								Toast.makeText(PSWActivity.this, "验证码失败，服务器异常",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Tools.hideLoading();
						System.out.println("err:" + error.getMessage());
						Toast.makeText(PSWActivity.this, "验证码失败，服务器异常",
								Toast.LENGTH_SHORT).show();
					}
				});
		// Allows 20 seconds per attempt, with Volley's default retry count and backoff multiplier.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(postRequest);
	}

}
