/*
 * Runs the final registration step for a phone number passed in through the launch intent. It
 * collects a password, its confirmation, a display name and an address with coordinates, and the
 * map screen can refine the address and coordinates. postReg() sends everything as JSON to the
 * server's registration endpoint. On a success code the activity hands the phone number and
 * password to LoginActivity and closes.
 */
package com.zalderia.ezj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.MapActivity;
import com.zalderia.ezj.R;
import com.zalderia.ezj.utils.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends Activity {

	private EditText pswEditText;
	private EditText vpswEditText;
	private EditText addreesEditText;
	private EditText nameEditText;
	private ImageButton locButton;
	private Button regButton;
	
	/**
	 * Taken from the launch intent and sent as both the account and the telephone number.
	 */
	private String phone;
	/**
	 * The coordinates are kept as strings. They start from MyApp.locData and are replaced by
	 * whatever the map screen returns.
	 */
	private String lng;
	private String lat;
	private RequestQueue mQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		
		ImageView back = (ImageView) this.findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		lng  = String.valueOf(MyApp.locData.longitude);
		lat  = String.valueOf(MyApp.locData.latitude) ;
		
		Intent intent = getIntent();
		// Views are looked up and listeners attached only when a phone extra is present. Without
		// it the layout shows but the buttons do nothing, and the map screen cannot be opened.
		if(intent.hasExtra("phone")){
			
			phone = intent.getStringExtra("phone");
			
			pswEditText = (EditText) findViewById(R.id.reg_psw_edit);
			vpswEditText = (EditText) findViewById(R.id.reg_vpsw_edit);
			addreesEditText = (EditText) findViewById(R.id.reg_adder_edit);
			
			addreesEditText.setText(MyApp.Address);
			
			nameEditText = (EditText) findViewById(R.id.reg_uname_edit);
			regButton = (Button) findViewById(R.id.reg_reg_btn);
			locButton = (ImageButton) findViewById(R.id.reg_loc_btn);
			
			regButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the trimmed texts are compared, so two empty fields match and still
					// reach postReg.
					if(pswEditText.getText().toString().trim().equals(vpswEditText.getText().toString().trim())){
						postReg();
					}else{
						Toast.makeText(RegActivity.this, "请确认密码", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			locButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegActivity.this,MapActivity.class);
					// MapActivity is started with type "0" and request code 1. Its reply is read
					// in onActivityResult.
					intent.putExtra("type", "0");
					startActivityForResult(intent, 1);
				}
			});
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are only printed. Any non-null result intent overwrites the
		// address and both coordinates, so if an extra is missing that value becomes null.
		System.err.println(String.valueOf(requestCode) + "   /   " + String.valueOf(resultCode));
		if(data != null){
			System.out.println("geo:" + data.getStringExtra("addr"));
			addreesEditText.setText(data.getStringExtra("addr"));
			lat = data.getStringExtra("lat");
			lng = data.getStringExtra("lng");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void postReg() {
		// Sends a POST with userType "1" and an empty avatar. The city comes from MyApp.cityName,
		// and the address is whatever the field holds at tap time, whether typed or returned by
		// the map.
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/user/reg.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("password", pswEditText.getText().toString().trim());
		map.put("userAvatar","");
		map.put("userType", "1");
		map.put("account", phone);
		map.put("utelPhone", phone);
		map.put("addr",addreesEditText.getText().toString().trim());
		map.put("lat", lat);
		map.put("lng", lng);
		map.put("uname", nameEditText.getText().toString().trim());
		map.put("regCity", MyApp.cityName);
		JSONObject jsonObject = new JSONObject(map);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println(response);
						try {
							if (response.getString("code").equals("0")) {
								// The password is read again from the field, so the login form
								// opens with exactly the values that were registered.
								Intent intent = new Intent(RegActivity.this,LoginActivity.class);
								intent.putExtra("usr", phone);
								intent.putExtra("psw", pswEditText.getText().toString().trim());
								startActivity(intent);
								finish();
							}else{
								// A non-zero code and an unparseable response show the same toast.
								// The screen stays open, and the register button is never
								// disabled, so each tap queues its own request.
								Toast.makeText(RegActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(RegActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.getMessage();
						Toast.makeText(RegActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jsonRequest);
	}
	
}
