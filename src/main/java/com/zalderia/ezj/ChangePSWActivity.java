/*
 * Checks that the new password was typed twice alike, then posts it to api/user/update.do with
 * MyApp.User as the account. A reply with code "0" closes the screen; any other code only shows a
 * toast.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
 * Changes the logged-in user's password: both entries must be equal and non-empty, then the new
 * password is sent with MyApp.User as the account.
 */
public class ChangePSWActivity extends Activity {

	private EditText newEditText, vEditText;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_psw);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		newEditText = (EditText) findViewById(R.id.cp_newpsw_edit);
		vEditText = (EditText) findViewById(R.id.cp_vpsw_edit);
		Button okButton = (Button) findViewById(R.id.cp_btn);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both entries are trimmed before comparing, so surrounding spaces are dropped and
				// an input of only spaces counts as empty.
				String psw = newEditText.getText().toString().trim();
				if (psw.equals("")) {
					Toast.makeText(ChangePSWActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				} else if (!psw.equals(vEditText.getText().toString().trim())) {
					Toast.makeText(ChangePSWActivity.this, "请确认密码", Toast.LENGTH_SHORT).show();
				} else {
					update(psw);
				}
			}
		});
	}

	private void update(String psw) {
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/user/update.do";
		Map<String, String> map = new HashMap<String, String>();
		// The account sent is MyApp.User, not MyApp.UserID as other screens send.
		map.put("account", MyApp.User);
		map.put("password", psw);
		JSONObject jsonObject = new JSONObject(map);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						System.out.println(obj);
						try {
							// getString throws JSONException when "code" is absent; the catch
							// below only prints it, so no toast appears and the screen stays open.
							if (obj.getString("code").equals("0")) {
								Toast.makeText(ChangePSWActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(ChangePSWActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error nothing is shown and the screen stays open, so the
						// user can press the button again.
						error.getMessage();
					}
				});
		mQueue.add(jsonRequest);
	}
}
