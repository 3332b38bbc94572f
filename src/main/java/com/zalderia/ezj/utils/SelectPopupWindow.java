/*
 * A full-screen picker activity that shows up to nine service types from a JSON string passed in
 * the intent and returns the chosen one to the caller. onCreate fills list from the data array in
 * listType and writes each entry's serviceName into the nine labels. Icon taps then show the
 * matching desc and set selId, and the OK image returns that entry's id, name and price. Back, an
 * unhandled touch and OK all close with result code 1 when the Type extra is "1" and 0 otherwise,
 * and every close goes through finish for the exit animation.
 */
package com.zalderia.ezj.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.ezj.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPopupWindow extends Activity implements View.OnClickListener{
	private LinearLayout layout;
	private ImageView ico1;
	private ImageView ico2;
	private ImageView ico3;
	private ImageView ico4;
	private ImageView ico5;
	private ImageView ico6;
	private ImageView ico7;
	private ImageView ico8;
	private ImageView ico9;
	private ImageView ok;
	
	private TextView t1;
	private TextView t2;
	private TextView t3;
	private TextView t4;
	private TextView t5;
	private TextView t6;
	private TextView t7;
	private TextView t8;
	private TextView t9;
	private TextView cityName;
	
	private TextView des;
	
	/**
	 * selId starts at 0, so OK without any icon tap returns the first entry.
	 */
	private int selId = 0;
	@SuppressWarnings("rawtypes")
	private List<Map<String, String>> list =new ArrayList();
	/**
	 * Only "1" changes anything: it selects result code 1, and any other value gives code 0.
	 */
	private String typeId = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_selectii);
		// 获取布局控件
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		// With the window filling the screen, any touch on it that no view consumes reaches
		// onTouchEvent, which closes the picker.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		ico1=(ImageView)this.findViewById(R.id.imageView1);
		ico2=(ImageView)this.findViewById(R.id.imageView2);
		ico3=(ImageView)this.findViewById(R.id.imageView3);
		ico4=(ImageView)this.findViewById(R.id.imageView4);
		ico5=(ImageView)this.findViewById(R.id.imageView5);
		ico6=(ImageView)this.findViewById(R.id.imageView6);
		ico7=(ImageView)this.findViewById(R.id.imageView7);
		ico8=(ImageView)this.findViewById(R.id.imageView8);
		ico9=(ImageView)this.findViewById(R.id.imageView9);
		ok=(ImageView)this.findViewById(R.id.imageView10);
		t1=(TextView)this.findViewById(R.id.textView2);
		t2=(TextView)this.findViewById(R.id.textView3);
		t3=(TextView)this.findViewById(R.id.textView4);
		t4=(TextView)this.findViewById(R.id.textView5);
		t5=(TextView)this.findViewById(R.id.textView6);
		t6=(TextView)this.findViewById(R.id.textView7);
		t7=(TextView)this.findViewById(R.id.textView8);
		t8=(TextView)this.findViewById(R.id.textView10);
		t9=(TextView)this.findViewById(R.id.textView11);
		
		
		ico1.setOnClickListener(this);
		ico2.setOnClickListener(this);
		ico3.setOnClickListener(this);
		ico4.setOnClickListener(this);
		ico5.setOnClickListener(this);
		ico6.setOnClickListener(this);
		ico7.setOnClickListener(this);
		ico8.setOnClickListener(this);
		ico9.setOnClickListener(this);
		ok.setOnClickListener(this);
		cityName=(TextView)this.findViewById(R.id.textView1);
		// The city is read once at creation, so a later change to MyApp.cityName does not update
		// this label.
		cityName.setText("当前城市："+MyApp.cityName);
		des=(TextView)this.findViewById(R.id.textView9);
		
		  Intent intent = getIntent();  
		  // Without the Type extra, typeId stays "0", giving result code 0 on every close.
		  if (intent.hasExtra("Type")) {
			  typeId = intent.getStringExtra("Type");
			  System.out.println("get typeId"+typeId);
		  } 
		// A caller that has no type list yet passes null, which counts as no extra.
		try{
			if(intent.getStringExtra("listType") != null){
				// listType must be a JSON object with a data array. Each element needs all five
				// fields, or getString throws JSONException and parsing stops with the entries
				// read so far.
				JSONObject jsonObj = new JSONObject(intent.getStringExtra("listType"));
				
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					Map<String,String> map=new HashMap<String,String>();
					map.put("serviceTypeId", object.getString("serviceTypeId"));
					map.put("serviceName", object.getString("serviceName"));
					map.put("desc", object.getString("desc"));
					map.put("price", object.getString("price"));
					map.put("cityName", object.getString("cityName"));
					list.add(map);
				}
				
					// The labels are filled by position and need at least nine entries here. A
					// tenth or later entry is kept in list but is never shown or selectable.
					t1.setText(list.get(0).get("serviceName"));
					t2.setText(list.get(1).get("serviceName"));
					t3.setText(list.get(2).get("serviceName"));
					t4.setText(list.get(3).get("serviceName"));
					t5.setText(list.get(4).get("serviceName"));
					t6.setText(list.get(5).get("serviceName"));
					t7.setText(list.get(6).get("serviceName"));
					t8.setText(list.get(7).get("serviceName"));
					t9.setText(list.get(8).get("serviceName"));
				}
				}catch (JSONException e) {
				e.printStackTrace();
			} 	
	}
	
	/**
	 * The back key closes the picker with the type's code and no choice. The code is set before
	 * the close, as finish hands the result over.
	 */
	@Override
	public void onBackPressed() {
	     Intent data=new Intent();
	     System.out.println(" onBackPressed typeId:"+typeId);
	     if(typeId.equals("1")){
	    	System.out.println("123");
	    	setResult(1,data); 
	     }else{
	    	setResult(0,data);
	     }
		super.onBackPressed();
	}

	/**
	 * Called for touches that no view in the window handled. The first such event, even a press,
	 * closes the picker with the type's code and no choice, the same result as back.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		Intent data=new Intent();
		System.out.println(" onTouchEvent typeId:"+typeId);
		if(typeId.equals("1")){
			 System.out.println("123");
		     setResult(1,data); 
		     }else{
		     setResult(0,data);
		     }
		finish();
		return true;
	}

	// 调用这个方法修改出现的动画效果
	public void finish() {
		// Every close, whether from back, touch or OK, passes through here, so the transition is
		// set in one place. It comes right after super.finish so that it applies to this close.
		super.finish();
		overridePendingTransition(R.anim.push_bottom_out, 0);
	}
	  
	@Override
	public void onClick(View v) {
		// An icon tap only shows that slot's description and records its index. Nothing is
		// returned until OK (imageView10). A slot the list has no entry for does nothing.
		if (Arrays.asList(ico1, ico2, ico3, ico4, ico5, ico6, ico7, ico8, ico9).indexOf(v) >= list.size()) return;
		// For example, with five entries, tapping imageView7 gives index 6 >= 5 and the guard
		// above returns early. The OK image is not in that list, so indexOf gives -1 and it always
		// passes.
		switch (v.getId()) {
		case R.id.imageView1:
			des.setText(list.get(0).get("desc"));
			selId=0;
			break;
		case R.id.imageView2:
			des.setText(list.get(1).get("desc"));
			selId=1;
			break;
		case R.id.imageView3:
			des.setText(list.get(2).get("desc"));
			selId=2;
			break;
		case R.id.imageView4:
			des.setText(list.get(3).get("desc"));
			selId=3;
			break;
		case R.id.imageView5:
			des.setText(list.get(4).get("desc"));
			selId=4;
			break;
		case R.id.imageView6:
			des.setText(list.get(5).get("desc"));
			selId=5;
			break;
		case R.id.imageView7:
			des.setText(list.get(6).get("desc"));
			selId=6;
			break;
		case R.id.imageView8:
			des.setText(list.get(7).get("desc"));
			selId=7;
			break;
		case R.id.imageView9:
			des.setText(list.get(8).get("desc"));
			selId=8;
			break;
		case R.id.imageView10:
		     Intent data=new Intent();
			 // Returns the last tapped slot: serviceTypeId as "sel", plus serviceName and price.
			 // With an empty list there is none, and only the code is returned.
			 if (selId < list.size()) {
				 data.putExtra("sel",list.get(selId).get("serviceTypeId"));
				 data.putExtra("serviceName",list.get(selId).get("serviceName"));
				 data.putExtra("price",list.get(selId).get("price"));
			 }
			 System.out.println("select typeId"+typeId);
		     // Code 0 equals Activity.RESULT_CANCELED, so a caller must look for the sel extra to
		     // tell a choice from a cancel.
		     if(typeId.equals("1")){
		    	 System.out.println("123");
		    	 setResult(1,data); 
		     }else{
		     setResult(0,data);
		     }
			finish();
			break;
		}
	}

}
