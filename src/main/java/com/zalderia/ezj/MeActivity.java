/*
 * Shows the signed-in user's profile from the static session fields in MyApp and lets the user
 * change the name, phone, address and, for UserType "2", the payment account. Each of these rows
 * opens the same one-field dialog, and OK only rewrites the on-screen text and reveals the save
 * link. Tapping save posts every field to the server with Volley, and only a "0" reply code copies
 * the text back into MyApp. Logout clears MyApp, blanks row 1 of the local userinfo and
 * LoginStatus tables and closes the screen. Password changes are passed to ChangePSWActivity.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves the edit rows, the save link and the logout button, and it picks the
 * action by view id.
 */
public class MeActivity extends Activity implements OnClickListener{
	private LinearLayout nameLayout,phoneLayout,addrLayout,payLayout,pswLayout,statusLayout;
	private TextView accTextView,nameTextView,telTextView,addTextView,statusTextView,payTextView,saveTextView;
	private Button logoutButton;
	/**
	 * A new dialog is built on every edit-row tap. The OK handlers read this field and editText,
	 * so they always act on the dialog that was opened last.
	 */
	private Dialog mDialog;//弹框
	private EditText editText;//弹框编辑
	private RequestQueue mQueue;//网络请求
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		
		ImageView back=(ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//初始化控件
		nameLayout=(LinearLayout) findViewById(R.id.me_name_layout);
		phoneLayout=(LinearLayout) findViewById(R.id.me_tel_layout);
		addrLayout=(LinearLayout) findViewById(R.id.me_adder_layout);
		pswLayout=(LinearLayout) findViewById(R.id.me_psw_layout);
		statusLayout=(LinearLayout) findViewById(R.id.me_status_layout);
		// The status and payment rows start hidden and are shown below only for UserType "2".
		statusLayout.setVisibility(View.GONE);
		payLayout=(LinearLayout) findViewById(R.id.me_pay_layout);
		payLayout.setVisibility(View.GONE);
		logoutButton=(Button) findViewById(R.id.me_logout_btn);
		//设置点击事件
		nameLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		addrLayout.setOnClickListener(this);
		pswLayout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		payLayout.setOnClickListener(this);
		//textview
		accTextView=(TextView) findViewById(R.id.me_acc_text);
		nameTextView=(TextView) findViewById(R.id.me_name_text);
		telTextView=(TextView) findViewById(R.id.me_tel_text);
		addTextView=(TextView) findViewById(R.id.me_add_text);
		statusTextView=(TextView) findViewById(R.id.me_status_text);
		saveTextView=(TextView) findViewById(R.id.me_save_text);
		payTextView=(TextView) findViewById(R.id.me_pay_text);
		saveTextView.setOnClickListener(this);
		//set up ui
		accTextView.setText(MyApp.User);
		nameTextView.setText(MyApp.UserName);
		// UserJson must hold "utelPhone", "addr" and "regStatus". If a key is missing, getString
		// throws, and the catch below skips every later step. For example, with no "utelPhone" the
		// address and the type-2 rows are never filled.
		JSONObject jsonObject=MyApp.UserJson;
		try {
			telTextView.setText(jsonObject.getString("utelPhone"));
			addTextView.setText(jsonObject.getString("addr"));
			if (MyApp.UserType.equals("2")) {
				statusLayout.setVisibility(View.VISIBLE);
				payLayout.setVisibility(View.VISIBLE);
				payTextView.setText(MyApp.alipay);
				// A regStatus of "0" shows the approved text in green. Any other value shows the
				// under-review text in red.
				if (!jsonObject.getString("regStatus").equals("0")) {
					statusTextView.setText("正在审核");
					statusTextView.setTextColor(Color.RED);
				}else {
					statusTextView.setText("审核通过");
					statusTextView.setTextColor(Color.GREEN);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The save link stays hidden until an OK in one of the edit dialogs changes a field.
		saveTextView.setVisibility(View.GONE);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_name_layout://昵称
			// All four edit cases repeat this dialog setup. They differ only in the TextView that
			// OK writes to.
			mDialog=new Dialog(this, R.style.MyDialog);
			mDialog.setContentView(R.layout.alert_set);
			mDialog.setCanceledOnTouchOutside(true);//设置点击弹框外部时关闭
			//初始化弹框控件
			editText=(EditText) mDialog.findViewById(R.id.dialog_edit);
			Button okButton=(Button) mDialog.findViewById(R.id.dialog_ok);
			Button cancelButton=(Button) mDialog.findViewById(R.id.dialog_cannel);
			okButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Blank or whitespace-only input closes the dialog and leaves the field
					// unchanged. Other input is shown untrimmed, so " Li " keeps its spaces.
					if (!editText.getText().toString().trim().equals("")) {//如果编辑框内容不为空
						//将弹框内容显示在此处
						nameTextView.setText(editText.getText().toString());
						saveTextView.setVisibility(View.VISIBLE);
					}
					mDialog.dismiss();
				}
			});
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
			break;
		case R.id.me_tel_layout://电话
			mDialog=new Dialog(this, R.style.MyDialog);
			mDialog.setContentView(R.layout.alert_set);
			mDialog.setCanceledOnTouchOutside(true);//设置点击弹框外部时关闭
			//初始化弹框控件
			editText=(EditText) mDialog.findViewById(R.id.dialog_edit);
			Button okButton1=(Button) mDialog.findViewById(R.id.dialog_ok);
			Button cancelButton1=(Button) mDialog.findViewById(R.id.dialog_cannel);
			okButton1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!editText.getText().toString().trim().equals("")) {//如果编辑框内容不为空
						//将弹框内容显示在此处
						telTextView.setText(editText.getText().toString());
						saveTextView.setVisibility(View.VISIBLE);
					}
					mDialog.dismiss();
				}
			});
			cancelButton1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
			break;
		case R.id.me_adder_layout:
			mDialog=new Dialog(this, R.style.MyDialog);
			mDialog.setContentView(R.layout.alert_set);
			mDialog.setCanceledOnTouchOutside(true);//设置点击弹框外部时关闭
			//初始化弹框控件
			editText=(EditText) mDialog.findViewById(R.id.dialog_edit);
			Button okButton2=(Button) mDialog.findViewById(R.id.dialog_ok);
			Button cancelButton2=(Button) mDialog.findViewById(R.id.dialog_cannel);
			okButton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!editText.getText().toString().trim().equals("")) {//如果编辑框内容不为空
						//将弹框内容显示在此处
						addTextView.setText(editText.getText().toString());
						saveTextView.setVisibility(View.VISIBLE);
					}
					mDialog.dismiss();
				}
			});
			cancelButton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
			break;
		// This row can only be tapped for UserType "2", because onCreate keeps it hidden
		// otherwise.
		case R.id.me_pay_layout:
			mDialog=new Dialog(this, R.style.MyDialog);
			mDialog.setContentView(R.layout.alert_set);
			mDialog.setCanceledOnTouchOutside(true);//设置点击弹框外部时关闭
			//初始化弹框控件
			editText=(EditText) mDialog.findViewById(R.id.dialog_edit);
			Button okButton3=(Button) mDialog.findViewById(R.id.dialog_ok);
			Button cancelButton3=(Button) mDialog.findViewById(R.id.dialog_cannel);
			okButton3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!editText.getText().toString().trim().equals("")) {//如果编辑框内容不为空
						//将弹框内容显示在此处
						payTextView.setText(editText.getText().toString());
						saveTextView.setVisibility(View.VISIBLE);
					}
					mDialog.dismiss();
				}
			});
			cancelButton3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
			break;
		case R.id.me_psw_layout:
			Intent intent=new Intent(MeActivity.this, ChangePSWActivity.class);
			startActivity(intent);
			break;
		case R.id.me_save_text:
			// Sends the current text of every field, including fields the user did not edit.
			updata();
			break;
		case R.id.me_logout_btn:
			//清空登录状态数据
			MyApp.LoginStatus="0";
			MyApp.User="";
			MyApp.UserID="";
			MyApp.UserName="";
			MyApp.UserType="0";
			MyApp.UserAvatar="";
			MyApp.UserJson=null;
			//获取数据库连接，更改本地数据库信息
			DatabaseHelper database=new DatabaseHelper(this);
			SQLiteDatabase db=database.getWritableDatabase();
			ContentValues cv=new ContentValues();
			cv.put("password", "");
			cv.put("UserID", "");
			cv.put("UserType", "");
			cv.put("UserName", "");
			cv.put("UserAvatar", "");
			cv.put("User", "");
			cv.put("alipay", "");
			cv.put("UserTel", "");
			cv.put("UserJson", "");
			// Only the row with id 1 is touched, so the local store holds a single saved login.
			// That row's stored password and profile columns are blanked.
			db.update("userinfo", cv, "id=?", new String[]{"1"});//更新本地数据库
			ContentValues cv1=new ContentValues();
			cv1.put("status", "0");//更新登陆状态信息
			// Status "0" in LoginStatus row 1 records that no one is logged in.
			db.update("LoginStatus", cv1, "id=?", new String[]{"1"});//更新本地数据库
			database.close();
			db.close();
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 
	 * 更新用户信息
	 * 
	 */
	private void updata(){
		System.out.println("updata");
		// The queue comes from MyApp with the application context, so it is not tied to this
		// activity.
		mQueue=MyApp.getQueue(getApplicationContext());
		String url=MyApp.serverUrl+"api/user/update.do";
		// The request body is built from this map. "alipay" is added only for UserType "2". Volley
		// sends a JsonObjectRequest with a non-null body as a POST.
		Map<String, String> map=new HashMap<String, String>();
		map.put("account", MyApp.User);
		map.put("addr", addTextView.getText().toString());
		map.put("uname", nameTextView.getText().toString());
		map.put("utelPhone", telTextView.getText().toString());
		if (MyApp.UserType.equals("2")) {
			map.put("alipay", payTextView.getText().toString());
		}
		JSONObject jsonObject=new JSONObject(map);
		JsonObjectRequest jsonRequest=new JsonObjectRequest(url, jsonObject, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				System.out.println(obj);
				try {
					// Only code "0" counts as success. It copies the name, payment, phone and address
					// text into MyApp and closes the screen. Any other code leaves the screen open
					// with the edits shown but not stored in MyApp.
					if (obj.getString("code").equals("0")) {
						MyApp.UserName=nameTextView.getText().toString();
						MyApp.alipay=payTextView.getText().toString();
						MyApp.UserJson.put("utelPhone", telTextView.getText().toString());
						MyApp.UserJson.put("addr", addTextView.getText().toString());
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure the edits stay on screen and the save link stays visible,
				// so save can be tapped again.
				Toast.makeText(MeActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
			}
		});
		mQueue.add(jsonRequest);
	}
}
