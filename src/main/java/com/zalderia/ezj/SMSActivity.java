/*
 * Lets a user request an SMS verification code for a phone number and then submit that code; when
 * the check succeeds, it opens RegActivity with the number and closes. The phone button checks the
 * number with Tools.isMobileNO, sends post(1) and starts a one-second countdown on the shared
 * handler. The code button sends post(0). Both requests go through the Volley queue from MyApp. A
 * reply other than "true" is parsed as JSON, and an alert dialog appears when its code is not "0".
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalderia.ezj.ui.RegActivity;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends Activity {

	private EditText iphoneEdit=null;
	private EditText vsmsEdit=null;
	private Button phoneButton=null;
	private Button smsButton=null;
	
	private RequestQueue mQueue;
	
	/**
	 * Seconds elapsed in the resend countdown; it goes back to 0 when the countdown ends, so the
	 * next click starts again from 1.
	 */
	int time=0;
	
	Handler handler=new Handler();
	/**
	 * Holds the current countdown task so onDestroy can remove it; it stays null until the phone
	 * button first passes the number check.
	 */
	Runnable runnable;
						
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		ImageView back=(ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		iphoneEdit=(EditText) findViewById(R.id.sms_phone_edit);
		vsmsEdit=(EditText) findViewById(R.id.sms_vsms_edit);
		phoneButton=(Button) findViewById(R.id.sms_phone_btn);
		smsButton=(Button) findViewById(R.id.sms_vsms_btn);
		
		
		
		phoneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					//判断手机号码合法性,发送验证码
				if(Tools.isMobileNO(iphoneEdit.getText().toString().trim())){
					
					post(1);
					
					// Disabling the button keeps a second click from starting another request and
					// another countdown while one is running.
					phoneButton.setEnabled(false);
					runnable=new Runnable() {
						
						@Override
						public void run() {
							// Each tick adds one second, and the first tick runs one second after
							// the click and shows "(1)". On the tick where time reaches 31, the
							// count resets, the button returns as a resend button and no further
							// tick is posted, so the wait lasts about 31 seconds.
							time++;
							phoneButton.setText("发送中("+time+")");
							if(time>30){
								time=0;
								phoneButton.setEnabled(true);
								phoneButton.setText("再次发送");
								handler.removeCallbacks(runnable);
							}else{
								
								handler.postDelayed(this , 1000);
							}
							System.out.println(time);
						}
					};
					handler.postDelayed(runnable, 1000);
					
				}else {
					//提示手机号码不正确
					Toast.makeText(SMSActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
				}
			}
			
			
			
		});
		smsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty or all-space code is ignored without a message. The number field is not
				// checked again, so the code is sent with whatever number the field holds now.
				if(!vsmsEdit.getText().toString().trim().equals("")){
					post(0);
				}
			}
		});
		

	}
	
	/**
	 * flag 1 requests an SMS code for the entered number, and flag 0 checks the entered code.
	 */
	private void post( final int flag){
		mQueue = MyApp.getQueue(SMSActivity.this);
		String url = "";
		if(flag==1){
			url= MyApp.serverUrl + "api/user/sms/"
					+iphoneEdit.getText().toString().trim() +".do";
		}else{
			// The code is appended directly after the phone number, with no separator between them
			// in the path.
			url = MyApp.serverUrl + "api/user/vc/"
					+ iphoneEdit.getText().toString().trim()
					+ vsmsEdit.getText().toString().trim()
					+".do";
		}
		StringRequest postRequest = new StringRequest(Method.POST, url,
		        new Response.Listener<String>() {
		            @Override
		            public void onResponse(String response) {
		                //判断下发情况
		            	if(response.equals("true")){
		            		if(flag==0){
			            		Intent intent=new Intent(SMSActivity.this,RegActivity.class);
			            		intent.putExtra("phone", iphoneEdit.getText().toString().trim());
			            		startActivity(intent);
			            		finish();
		            		}
		            		
		            	}
		            	else{
		            		try {
								JSONObject json=new JSONObject(response);
								// json.get returns the raw value, so only a string "0" counts as
								// success and any other value, including a number, opens the
								// dialog; a reply without "code" throws JSONException, which is
								// only logged.
								if(!json.get("code").equals("0")){
								
									LinearLayout alertLayout = (LinearLayout) LayoutInflater.from(SMSActivity.this).inflate(R.layout.alert_dialog, null);
									final Dialog dialog = new AlertDialog.Builder(SMSActivity.this).create();
									dialog.setCancelable(false);
									dialog.show();
									// The custom layout is set after show() because AlertDialog
									// builds its default content when it is first shown. The
									// dialog cannot be cancelled, so the OK button is the only way
									// to close it.
									dialog.getWindow().setContentView(alertLayout);
							         // 设置提示框“确定”按钮的监听
							        Button btnOK = (Button) alertLayout.findViewById(R.id.dialog_ok);
							        btnOK.setOnClickListener(new OnClickListener() {
							            @Override
							            public void onClick(View v) {
							                dialog.dismiss(); // 对话框隐藏
							            }
							        });
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
		            		
		            	}
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Tools.hideLoading();
		            	System.out.println("err:" + error.getMessage());
		            	Toast.makeText(SMSActivity.this, "验证码失败，服务器异常", Toast.LENGTH_SHORT).show();
		            }
		        });
		// 20-second timeout with one retry. The multiplier of 1 doubles the retry to 40 seconds.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));  
		//把请求加入请求队列
		mQueue.add(postRequest);
	}
	
	
	@Override
	protected void onDestroy() {
		//移除尚未执行的倒计时任务
		handler.removeCallbacks(runnable); 
		super.onDestroy();
	}
	
	
}
