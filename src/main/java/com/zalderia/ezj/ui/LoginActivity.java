/*
 * Runs the login screen: it takes an account and password, posts them as JSON to the server's
 * login endpoint through a Volley queue, and on a success code copies the returned user profile
 * into static fields on MyApp and into the local SQLite tables before closing. onCreate wires
 * every view and listener, and the submit button calls login(). The activity can be opened
 * prefilled with credentials from registration, and it links on to password recovery and SMS
 * registration.
 */
package com.zalderia.ezj.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.PSWActivity;
import com.zalderia.ezj.R;
import com.zalderia.ezj.SMSActivity;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{

	/**
	 * Views are looked up once in onCreate and then read by the click handlers and by the
	 * asynchronous login callbacks.
	 */
	private EditText usrEdit;
	private EditText pswEdit;
	private Button okButton;
	private TextView regText;
	
	private TextView pswText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		ImageView back = (ImageView) this.findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		usrEdit = (EditText)findViewById(R.id.login_user_edit);
		pswEdit = (EditText)findViewById(R.id.login_psw_edit);
		okButton = (Button)findViewById(R.id.login_btn);
		regText = (TextView)findViewById(R.id.login_text);
		
		pswText = (TextView) findViewById(R.id.login_psw);
		
		pswText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, PSWActivity.class);
				startActivity(intent);
			}
		});
				
		Intent intent = getIntent();
		// Both extras must be present. RegActivity sends them after a successful registration, so
		// the form opens already filled.
		if( intent.hasExtra("usr") && intent.hasExtra("psw") ){
			usrEdit.setText(intent.getStringExtra("usr"));
			pswEdit.setText(intent.getStringExtra("psw"));
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both fields are trimmed first, so input made only of spaces counts as empty and
				// no request is sent.
				if(usrEdit.getText().toString().trim().equals("") || pswEdit.getText().toString().trim().equals("") )
				{
					Toast.makeText(LoginActivity.this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
				}else
				{
					// Disabling the button before the request blocks repeated taps. Each failure
					// path in login() turns it back on, and success finishes the activity instead.
					okButton.setEnabled(false);
					login();
				}
			}
		});
		
		regText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,SMSActivity.class);
				startActivity(intent);
				// The login screen is closed here, so backing out of SMS registration does not
				// return to it.
				finish();
			}
		});
		
		
	}
	
	private RequestQueue mQueue;
	/**
	 * Builds the JSON body from the trimmed account and password and queues a JsonObjectRequest.
	 * Because the body is non-null, Volley sends it as a POST, and both listeners run on the main
	 * thread.
	 */
	private void login(){
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/user/login.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("account", usrEdit.getText().toString().trim());
		map.put("password", pswEdit.getText().toString().trim());
		JSONObject jsonObject = new JSONObject(map);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(url,jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
		            public void onResponse(JSONObject response) {
		                System.out.println(response);
		                try {
							// Only the code "0" counts as success. Any other code is reported as a
							// wrong account or password.
							if(response.getString("code").equals("0")){
								JSONObject obj = new JSONObject();
								obj = response.getJSONObject("data");

								// The login flag is set before the profile keys are read. If a
								// later getString throws for a missing key, the catch shows the
								// data-error toast, but the fields assigned up to that point stay
								// set.
								MyApp.LoginStatus = "1";
								MyApp.UserID = obj.getString("id");
								MyApp.UserType = obj.getString("userType");
								MyApp.UserName = obj.getString("uname");
								MyApp.UserAvatar = obj.getString("userAvatar");
								MyApp.User = obj.getString("account");
								MyApp.alipay = obj.getString("alipay");
								MyApp.UserTel = obj.getString("utelPhone");
								MyApp.balance = obj.getString("balance");
								MyApp.UserJson = obj;
								
//								更新本地数据
								DatabaseHelper database = new DatabaseHelper(LoginActivity.this);
								SQLiteDatabase db = database.getWritableDatabase();
								ContentValues cv = new ContentValues();
								cv.put("password", "");
								cv.put("UserID", obj.getString("id"));
								cv.put("UserType", obj.getString("userType"));
								cv.put("UserName", obj.getString("uname"));
								cv.put("UserAvatar", obj.getString("userAvatar"));
								cv.put("User", obj.getString("account"));
								cv.put("alipay", obj.getString("alipay"));
								cv.put("UserTel", obj.getString("utelPhone"));
								cv.put("UserJson", obj.toString());
								db.update("userinfo", cv, "id=?", new String[]{"1"});
								
								ContentValues cv1 = new ContentValues();
								// Marks row id 1 of LoginStatus as logged in, to match
								// MyApp.LoginStatus.
								cv1.put("status", "1");
								db.update("LoginStatus", cv1, "id=?", new String[]{"1"});
								database.close();
								db.close();
								finish();
							}else{
								Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_SHORT).show();
								okButton.setEnabled(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LoginActivity.this, "数据错误，请重试", Toast.LENGTH_SHORT).show();
							okButton.setEnabled(true);
						}
		            }
				},new Response.ErrorListener(){
					@Override
		            public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures are not logged. The user only sees the toast, and the
				// button is enabled again for a retry.
				error.getMessage();
				Toast.makeText(LoginActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
				okButton.setEnabled(true);
		           }
		       });
	     mQueue.add(jsonRequest);
	}
}
