/*
 * Shows one service demand, passed in as a JSON string under the "data" extra, and lets the
 * current user take it as the service provider. onCreate looks up the views through initView, then
 * fills them from the JSON and keeps the id, price and coordinates in fields. The location row
 * opens MapActivity with those coordinates, and the post button calls createOrder. On success the
 * activity returns result code 3, with the "point" position as the "id" extra, and closes.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ServiceDemandInfoActivity extends Activity {

	private TextView statusTextView;
	private TextView serviceTextView;
	private TextView priceTextView;
	private TextView timeTextView;
	private TextView validTextView;
	private TextView nameTextView;
	private TextView telTextView;
	private TextView addTextView;
	private TextView msgTextView;
	private ImageView ico;
	private Button ok;
	private LinearLayout locLayout;
	
	/**
	 * Position passed in by the caller, or -1 when the intent has none; it is sent back as the
	 * "id" extra after a successful order.
	 */
	private int point;
	private String demandId;
	private String price;
	
	/**
	 * These stay null until parsing reaches the lat and lng keys, and the map row does nothing
	 * while either one is null.
	 */
	private String lat;
	private String lng;
	
	private RequestQueue mQueue;
	
	private String fwsId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_demand_info);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ServiceDemandInfoActivity.this.finish();
			}
		});
		// initView must run before the JSON is read, because the parsing code writes into the
		// views it looks up.
		initView(savedInstanceState);
		//获取intent
		Intent intent=getIntent();
		point=intent.getIntExtra("point", -1);
		if(intent.hasExtra("data")){
			System.out.println(intent.getStringExtra("data"));
			try {
				// Keys are read in order, so a JSONException at any key leaves that field and
				// every later one unset, including lat and lng.
				JSONObject json=new JSONObject(intent.getStringExtra("data"));
				demandId=json.getString("id");
				price=json.getString("price");
				
				//根据状态提示
				switch (json.getInt("status")) {
				case 3:
					statusTextView.setText("已取消");
					statusTextView.setTextColor(Color.RED);
					break;
				case 5:
					statusTextView.setText("完成");
					statusTextView.setTextColor(Color.GREEN);
					break;
				default:
					statusTextView.setText("正常");
					statusTextView.setTextColor(Color.GREEN);
					break;
				}
				
				// The icon is found by resource name: serviceTypeId 2 looks up the drawable named
				// ico2. getIdentifier returns 0 when no drawable has that name.
				ico.setImageResource(getResources()//设置服务项目图标
					    .getIdentifier("ico"+json.getString("serviceTypeId"),
					        "drawable",getPackageName()));
				
				serviceTextView.setText(json.getString("serviceTypeName"));
				priceTextView.setText(json.getString("price")+" 元");
				timeTextView.setText(json.getString("pubTime"));
				// The time row and the validity row both show pubTime.
				validTextView.setText(json.getString("pubTime"));
				nameTextView.setText(json.getString("contactPerson"));
				String tel=json.getString("tel");
				// Hides the last four characters of the phone number, so an 11-digit number keeps
				// its first seven and ends in ****. A value shorter than four characters makes
				// substring throw StringIndexOutOfBoundsException, which the JSONException handler
				// does not catch.
				tel=tel.substring(0,tel.length()-4);
				tel+="****";
				telTextView.setText(tel);
				addTextView.setText(json.getString("addr"));
				msgTextView.setText(json.getString("message"));
				
				lat=json.getString("lat");
				lng=json.getString("lng");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	private void initView(Bundle savedInstanceState){
		statusTextView=(TextView) findViewById(R.id.smdi_status_text);
		serviceTextView=(TextView) findViewById(R.id.smdi_servicename_text);
		priceTextView=(TextView) findViewById(R.id.smdi_price_text);
		timeTextView=(TextView) findViewById(R.id.smdi_time_text);
		validTextView=(TextView) findViewById(R.id.smdi_valid_text);
		nameTextView=(TextView) findViewById(R.id.smdi_name_text);
		telTextView=(TextView) findViewById(R.id.smdi_tel_text);
		addTextView=(TextView) findViewById(R.id.smdi_add_text);
		msgTextView=(TextView) findViewById(R.id.smdi_message_text);
		ico=(ImageView) findViewById(R.id.smdi_ico_image);
		ok=(Button) findViewById(R.id.smdi_post_btn);
		locLayout=(LinearLayout) findViewById(R.id.smdi_loc_layout);
		
		locLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//地图跳转
				if(!(lat==null||lng==null)){
					Intent intent=new Intent(ServiceDemandInfoActivity.this, MapActivity.class);
					// MapActivity receives type "1" and the coordinates as the strings read from
					// the JSON.
					intent.putExtra("type", "1");
					intent.putExtra("lat", lat);
					intent.putExtra("lng", lng);
					startActivity(intent);
				}
				
			}
		});
		
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//调用订单接口
				createOrder();
			}
		});
	}
	
	private void createOrder(){
		mQueue = MyApp.getQueue(ServiceDemandInfoActivity.this);
		// The demand id goes both into the URL path and into the body, together with the current
		// user's id as fwsId. Without a "data" extra, demandId is null and the URL contains
		// "null".
		String url = MyApp.serverUrl + "api/order/fw/"+demandId+".do";
		
		Map<String,String> map=new HashMap<>();
		map.put("id", demandId);
		map.put("fwsId", MyApp.UserID);//服务商id
		JSONObject jsonObject=new JSONObject(map);
		
		
		JsonObjectRequest jsonRequest=new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				System.out.println(obj);
				try {
					if(obj.getString("code").equals("0")){
						Toast.makeText(ServiceDemandInfoActivity.this, "抢单成功，请尽快上门服务", Toast.LENGTH_SHORT).show();
						//把位置返回给调用方
						Intent intent=new Intent();
						intent.putExtra("id", point);
						// The caller receives result code 3 with the point position as the "id"
						// extra, and finishing closes the screen so the same demand cannot be
						// taken again from here.
						ServiceDemandInfoActivity.this.setResult(3, intent);
						ServiceDemandInfoActivity.this.finish();
					}else{
						Toast.makeText(ServiceDemandInfoActivity.this, "抢单失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request only shows a toast and the screen stays open, so the user can
				// press the button again.
				Toast.makeText(ServiceDemandInfoActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
			}
		});
		mQueue.add(jsonRequest);
		
	}
}
