/*
 * Sends a text message from the current user to the user named in the starting intent. The sender
 * id comes from MyApp.UserID, the recipient id from the "toId" extra, and the "toName" extra is
 * shown in the header. Tapping send with non-blank text posts a JSON body through the Volley queue
 * from MyApp. The screen closes when the server returns code "0".
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class SendMsgActivity extends Activity {

	private TextView nameTextView;
	private EditText msgEditText;
	private Button sendButton;
	
	/**
	 * Stays empty when the intent has no "toId" extra, and the message is then still sent with an
	 * empty recipient id.
	 */
	private String toId="";
	
	private RequestQueue mQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_msg);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendMsgActivity.this.finish();
			}
		});
		
		nameTextView=(TextView) findViewById(R.id.send_name_text);
		msgEditText=(EditText) findViewById(R.id.send_edit);
		sendButton=(Button) findViewById(R.id.send_btn);
		
		
		Intent intent=getIntent();
		if(intent.hasExtra("toId")){
			toId=intent.getStringExtra("toId");
			nameTextView.setText("to:"+intent.getStringExtra("toName"));
		}
		
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Blank or whitespace-only text shows a prompt instead of sending; the text is
				// trimmed again when the body is built.
				if(!msgEditText.getText().toString().trim().equals("")){
					sendMsg();
				}else{
					//提示内容不能为空
					Toast.makeText(SendMsgActivity.this, "请填写信息", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
	}

	private void sendMsg(){
		mQueue = MyApp.getQueue(SendMsgActivity.this);
		String url = MyApp.serverUrl + "api/msg/send.do";
		
		Map<String,String> map=new HashMap<>();
		map.put("toUserId", toId);
		map.put("sendUserId", MyApp.UserID);
		map.put("msgContent", msgEditText.getText().toString().trim());
		// The body holds the recipient, the sender and the trimmed text. JsonObjectRequest sends
		// it as POST because the body is not null.
		JSONObject jsonObject=new JSONObject(map);
		System.out.println(jsonObject);
		
		
		JsonObjectRequest jsonRequest=new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				System.out.println(obj);
				try {
					// getString turns the code into text, so a numeric 0 also counts as success. A
					// reply without "code" throws JSONException, which is only logged, and the
					// user sees no toast.
					if(obj.getString("code").equals("0")){
						Toast.makeText(SendMsgActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
						SendMsgActivity.this.finish();
					}else{
						Toast.makeText(SendMsgActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request only shows a toast; the typed text stays in the field so the
				// user can send again.
				Toast.makeText(SendMsgActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
			}
		});
		mQueue.add(jsonRequest);
	}
}
